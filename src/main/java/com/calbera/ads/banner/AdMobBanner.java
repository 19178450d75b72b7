/*
 * Shows a medium-rectangle AdMob banner in a given container once consent is known. The ad unit id
 * is read from resources once and kept in a static field shared by all instances. The AdView is
 * built, added and loaded only inside the GdprHelper callback, so admobAdView stays null, and
 * pause and resume do nothing, until consent arrives. A failed load reports onAdError and destroys
 * the view; leaving the application also destroys it.
 */
package com.calbera.ads.banner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.calbera.ads.GdprHelper;
import com.calbera.utils.Logger;
import com.calbera.utils.CalberaUtils;

class AdMobBanner extends Banner {

    private AdView admobAdView;
    /**
     * A failed lookup leaves this null, so the next loadAd retries it.
     */
    private static String adUnitId;

    @Override
    void destroy() {
        // GONE collapses the slot; the view itself stays in its parent until the parent removes
        // it.
        if (admobAdView != null) {
            admobAdView.setVisibility(View.GONE);
            admobAdView.destroy();
            admobAdView = null;
        }
        super.destroy();
    }

    @Override
    void loadAd(final Activity activity, final ViewGroup view, final LoadAdListener listener) {
        if (view == null) {
            Logger.warn("AdMobBanner.loadAd: View can not be NULL");
            return;
        }
        if (adUnitId == null) {
            adUnitId = CalberaUtils.getStringFromResources(view.getContext(), "admob_banner");
        }
        if (adUnitId == null) {
            Logger.error("ERROR: can not find ADMOB Banner ad unit id in resources!");
            return;
        }

        GdprHelper.withListener(isNpa -> {

            AdRequest.Builder builder = new AdRequest.Builder();
            // Non-personalised consent adds the npa=1 network extra to the request.
            if (isNpa) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            admobAdView = new AdView(view.getContext());
            admobAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            admobAdView.setAdUnitId(adUnitId);

            admobAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    if (loadAdError != null) {
                        Logger.warn("ERROR Loading ADMOB Banner, error code: " + loadAdError.getCode() + ", message: " + loadAdError.getMessage());
                    }
                    if (listener != null) {
                        listener.onAdError();
                    }

                    // BannerAdView's onAdError has usually destroyed this banner already; the null
                    // check in destroy makes the repeat call a no-op.
                    destroy();
                }

                @Override
                public void onAdLeftApplication() {
                    destroy();
                }
            });

            view.addView(admobAdView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The view is attached before loading, so a loaded ad appears without a further step.
            admobAdView.loadAd(builder.build());

        }).initialise(view.getContext());

    }

    @Override
     void pause() {
        if (admobAdView != null) {
            admobAdView.pause();
        }
    }

    @Override
     void resume() {
        if (admobAdView != null) {
            admobAdView.resume();
        }
    }
}
