package com.google.android.gms.ads;

/**
 * Stand-in for the ad library's ad request, which is not served here. It carries nothing.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            // Carries no targeting, unlike the library's.
            return new AdRequest();
        }
    }
}
