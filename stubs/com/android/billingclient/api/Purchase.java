// Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing). Only
// BillingClient.recordPurchaseForTest makes one.
package com.android.billingclient.api;

public final class Purchase {
    private static final int PURCHASED = 1;

    private final String sku;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Fixed PURCHASED here; the library can also report PENDING or UNSPECIFIED.
     */
    public int getPurchaseState() {
        return PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
