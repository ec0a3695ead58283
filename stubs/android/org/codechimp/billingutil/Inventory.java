package org.codechimp.billingutil;

/**
 * Stand-in for the billing helper's inventory: the stand-in store sells nothing, so it holds no
 * purchase.
 */
public class Inventory {

    public boolean hasPurchase(String sku) {
        // Always false, unlike the billing helper's inventory, which checks its recorded
        // purchases.
        return false;
    }
}
