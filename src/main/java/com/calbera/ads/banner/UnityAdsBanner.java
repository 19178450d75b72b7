/*
 * Shows a 320×50 Unity Ads banner after consent is settled. The constructor resolves the game id
 * and placement id into static fields shared by all instances. Inside the GdprHelper callback,
 * loadAd writes the consent into Unity metadata, initialises the SDK, builds the BannerView, adds
 * it to the container and loads it. A failure reports onAdError and then destroys; a click
 * destroys. Leaving the application does nothing.
 */
package com.calbera.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;
import com.calbera.ads.GdprHelper;
import com.calbera.utils.Logger;
import com.calbera.utils.CalberaUtils;

class UnityAdsBanner extends Banner {

    private BannerView bannerView;
    private static String gameId;
    private static String placementId;

    UnityAdsBanner(Context context) {
        if (gameId == null) {
            gameId = CalberaUtils.getStringFromResources(context, "unityads_gameid");
        }
        // A missing game id returns before the placement lookup, so placementId stays null and
        // loadAd later exits silently.
        if (gameId == null) {
            Logger.warn("UnityAds.initialize : Game ID can not be NULL");
            return;
        }

        if (placementId == null) {
            placementId = CalberaUtils.getStringFromResources(context, "unityads_banner");
        }
        if (placementId == null) {
            Logger.error("ERROR: can not find UNITY ADS Banner placement id in resources!");
        }
    }


    @Override
    void destroy() {
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
        super.destroy();
    }

    @Override
    void loadAd(final Activity activity, final ViewGroup view, final LoadAdListener listener) {
        if (view == null) {
            Logger.warn("UnityAdsBanner.loadAd: View can not be NULL");
            return;
        }
        // Returns without calling the listener, so the caller gets neither success nor error and
        // its fallback chain stops here.
        if (placementId == null) {
            return;
        }

        GdprHelper.withListener(npa -> {

            // Set GDPR compliance consent
            final MetaData gdprMetaData = new MetaData(view.getContext());
            // npa is true only for NON_PERSONALIZED, so PERSONALIZED and UNKNOWN both write
            // consent true.
            gdprMetaData.set("gdpr.consent", !npa);
            // Committed before UnityAds.initialize, which is called on every load.
            gdprMetaData.commit();

            // Initialize Unity Ads:
            final boolean testMode = false;
            final boolean enablePerPlacementLoad = true;
            UnityAds.initialize(view.getContext(), gameId, testMode, enablePerPlacementLoad);

            // Built from the activity rather than the container's context.
            bannerView = new BannerView(activity, placementId, new UnityBannerSize(320, 50));
            // Set the listener for banner lifecycle events:
            bannerView.setListener(new BannerView.IListener() {
                        @Override
                        public void onBannerLoaded(BannerView bannerAdView) {
                            if (listener != null) {
                                listener.onAdLoaded();
                            }
                        }

                        @Override
                        public void onBannerClick(BannerView bannerAdView) {
                            destroy();
                        }

                        @Override
                        public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
                            if (errorInfo != null) {
                                Logger.warn("ERROR Loading UNITY Banner, error code: " + errorInfo.errorCode + ", message: " + errorInfo.errorMessage);
                            }

                            if (listener != null) {
                                listener.onAdError();
                            }

                            // As in AdMobBanner, BannerAdView has usually destroyed this banner
                            // already, and the null check makes this call harmless.
                            destroy();
                        }

                        @Override
                        public void onBannerLeftApplication(BannerView bannerAdView) {

                        }
                    }
            );

            // Add the BannerView to the layout:
            view.addView(bannerView);
            // Call the load() method to start loading an ad:
            bannerView.load();

        }).initialise(view.getContext());
    }

    /**
     * Pause and resume are left to the Unity view itself; both are empty here.
     */
    @Override
    void pause() {
    }

    @Override
    void resume() {
    }
}
