// Stand-in for Google Play Billing's PurchaseHistoryRecord (com.android.billingclient:billing).
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
    private final String sku;

    PurchaseHistoryRecord(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
