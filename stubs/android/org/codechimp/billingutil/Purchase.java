package org.codechimp.billingutil;

/**
 * Stand-in for the billing helper's purchase: the product bought.
 */
public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
