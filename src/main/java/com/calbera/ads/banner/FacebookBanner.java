/*
 * Shows a 250-dp-tall Facebook Audience Network banner at once, without waiting for consent. The
 * placement id is read from resources once and cached in a static field. An error sets
 * failedToLoadBefore, which BannerAdView reads to skip Facebook on later loads, then reports
 * onAdError and destroys the view. A click also destroys it, and pause and resume do nothing.
 */
package com.calbera.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.calbera.utils.Logger;
import com.calbera.utils.CalberaUtils;

class FacebookBanner extends Banner {

    private AdView facebookAdView;
    private static String placementId;
    /**
     * Package-visible for BannerAdView; it is set on the first error and never cleared in this
     * code.
     */
    static boolean failedToLoadBefore;

    @Override
    void destroy() {
        if (facebookAdView != null) {
            facebookAdView.destroy();
            facebookAdView = null;
        }
        super.destroy();
    }

    @Override
    void loadAd(final Activity activity, final ViewGroup view, final LoadAdListener listener) {
        if (view == null) {
            Logger.warn("FacebookBanner.loadAd: View can not be NULL");
            return;
        }
        if (placementId == null) {
            placementId = CalberaUtils.getStringFromResources(view.getContext(), "facebook_banner");
        }
        if (placementId == null) {
            Logger.error("ERROR: can not find FACEBOOK Banner placement id in resources!");
            return;
        }

        facebookAdView = new AdView(view.getContext(), placementId, AdSize.RECTANGLE_HEIGHT_250);
        // Attached before loading, so a missing placement id leaves nothing in the container.
        view.addView(facebookAdView);

        facebookAdView.loadAd(facebookAdView.buildLoadAdConfig().withAdListener(new AdListener() {

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                if (adError != null) {
                    Logger.warn("ERROR Loading Facebook Banner, error code: " + adError.getErrorCode() + ", message: " + adError.getErrorMessage());
                }
                // Set before the listener runs, so the fallback it triggers happens with the flag
                // already recorded.
                FacebookBanner.failedToLoadBefore = true;

                if (listener != null) {
                    listener.onAdError();
                }

                destroy();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Destroys the ad view but does not remove it from the container.
                destroy();
            }
        }).build());
    }

    @Override
    void pause() {
    }

    @Override
    void resume() {
    }
}
