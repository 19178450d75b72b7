// Stand-in for Google Play Billing (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Always reports PURCHASED and not acknowledged, with a token built from the SKU, unlike real
 * purchase data.
 */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return false;
    }

    public String getPurchaseToken() {
        return "token-" + sku;
    }
}
