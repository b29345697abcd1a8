// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient:billing).
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;

    /**
     * Takes the bare SKU, unlike the library, which parses the SKU details from JSON.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku;
    }
}
