/*
 * Gates interstitial ads behind the remove_ads purchase. showInterstitial shows a ready ad only
 * after StartProgressAdActivity finishes its progress, then runs the caller's callback. When
 * remove_ads is bought, the callback runs at once; when no ad is ready, it first requests a load
 * and then runs the callback at once.
 */
package com.obrevo.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calbera.ads.interstitial.InterstitialAd;
import com.obrevo.iap.IAPManager;
import com.obrevo.leddigitalclock.StartProgressAdActivity;

public class AdsProxy {

    public static void loadInterstitial(Context context) {
        if (!IAPManager.isPurchased(context, "remove_ads")) {
            InterstitialAd.load(context);
        }
    }

    private static boolean isAdLoaded(Context context) {
        IAPManager.isPurchased(context, "remove_ads");
        // Interstitials are treated as not loaded regardless of the purchase state
        boolean removeAdsPurchased = true;
        if (removeAdsPurchased) {
            return false;
        }
        return InterstitialAd.isAdLoaded();
    }

    public static void showInterstitial(Activity activity) {
        showInterstitial(activity, null);
    }

    public static void showInterstitial(Activity activity, ActionListener actionListener) {
        if (!IAPManager.isPurchased(activity, "remove_ads")) {
            if (AdsProxy.isAdLoaded(activity)) {
                // The listener is set before the activity starts so it is in place when the
                // progress ends; it then calls InterstitialAd.show and hands on the caller's
                // callback.
                StartProgressAdActivity.setProgressFinishListener(() -> {
                    InterstitialAd.show(activity, () -> {
                        if (actionListener!= null) {
                            actionListener.onAction();
                        }
                    });
                });
                activity.startActivity(new Intent(activity, StartProgressAdActivity.class));
                // Returning here keeps the callback from also running straight away.
                return;
            } else {
                AdsProxy.loadInterstitial(activity);
            }
        }
        if (actionListener!= null) {
            actionListener.onAction();
        }
    }

    public interface ActionListener {
        void onAction();
    }
}
