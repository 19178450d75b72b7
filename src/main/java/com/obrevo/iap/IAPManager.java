/*
 * Wraps a Play Billing client for one in-app product id. The constructor connects at once and,
 * when setup succeeds, queries existing purchases and passes them to onPurchasesUpdated, the same
 * method that receives the result of launchBillingFlow. That method acknowledges a matching
 * unacknowledged purchase, stores the sku as true in the private "iap" preferences, and reports
 * the outcome to the listener; isPurchased only reads that flag. Call onDestroy last: it drops the
 * listener and nulls the client, and every callback checks the client before using it.
 */
package com.obrevo.iap;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * Buys one in-app product through Google Play Billing. A purchase, made now or found when the
 * connection starts, is acknowledged and remembered in the "iap" preferences, so isPurchased
 * answers without a connection from then on.
 */
public class IAPManager implements PurchasesUpdatedListener {

    /**
     * Called once for each onPurchasesUpdated call, with true only when the result held a
     * PURCHASED entry for this sku.
     */
    public interface PurchaseListener {
        void onResult(boolean isSuccess);
    }

    private static final String PREFERENCES = "iap";

    private final Activity activity;
    private final String sku;
    /**
     * Not final because onDestroy clears it, so results that arrive later reach no listener.
     */
    private PurchaseListener listener;
    /**
     * Null after onDestroy; each asynchronous callback checks it again because billing results can
     * arrive after the connection has ended.
     */
    private BillingClient billingClient;

    public IAPManager(Activity activity, String sku, PurchaseListener listener) {
        this.activity = activity;
        this.sku = sku;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On any setup code other than OK, nothing is queried and the listener is not
                // called.
                if (billingClient != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Existing INAPP purchases take the same path as a new one, so a purchase that
                    // was never acknowledged or recorded here is acknowledged and stored now.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, IAPManager.this::onPurchasesUpdated);
                }
            }

            // Nothing reconnects here; a later purchase() uses the client as it is.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public static boolean isPurchased(Context context, String sku) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(sku, false);
    }

    public void purchase() {
        if (billingClient == null) {
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetails) -> {
            if (billingClient == null) {
                return;
            }
            // Only one sku was requested, so the first details entry is the one to buy.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetails != null && !skuDetails.isEmpty()) {
                billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(0)).build());
            } else {
                // A failed or empty details lookup counts as a failed purchase: with null
                // purchases the listener gets false.
                onPurchasesUpdated(billingResult, null);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        boolean purchased = false;
        // A cancel or an error gives false. Example: OK with a PENDING purchase of this sku leaves
        // purchased false, and nothing is stored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // A purchase can list several skus; it counts when any one of them is this sku.
                if (purchase.getSkus().contains(sku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased = true;
                    // Play refunds a purchase that is not acknowledged within three days.
                    if (!purchase.isAcknowledged() && billingClient != null) {
                        // The acknowledgement result is ignored; an acknowledgement that fails is
                        // sent again on the next query, because isAcknowledged is still false
                        // then.
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> { });
                    }
                }
            }
        }
        if (purchased) {
            // Only true is ever written here; no path in this class sets the flag back to false.
            activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(sku, true).apply();
        }
        if (listener != null) {
            listener.onResult(purchased);
        }
    }

    public void onDestroy() {
        listener = null;
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }
}
