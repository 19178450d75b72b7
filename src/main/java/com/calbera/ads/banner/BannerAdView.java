/*
 * A RelativeLayout that hosts one banner at a time and falls back through providers on failure.
 * loadAd runs at most once per 90 seconds. It clears the current banner and then tries Facebook,
 * or Unity directly once Facebook has failed in this process. A Facebook failure moves on to
 * Unity, a Unity failure moves on to AdMob, and an AdMob failure just leaves the layout empty.
 * destroy nulls context, which makes every loader return early, so pending failure callbacks start
 * no further loads.
 */
package com.calbera.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.calbera.utils.Logger;

import java.util.Calendar;

public class BannerAdView extends RelativeLayout {

    /**
     * 90 × 1000 = 90,000 ms between loads.
     */
    private static final long REFRESH_INTERVAL = 90 * 1000;

    private AdMobBanner adMobBanner;
    private FacebookBanner facebookBanner;
    private UnityAdsBanner unityAdsBanner;

    /**
     * Starts at 0, so the first loadAd always passes the interval check.
     */
    private long lastAdLoadTime;
    /**
     * Used only as a liveness flag: set in init and nulled by destroy.
     */
    private Context context;

    public BannerAdView(Context context) {
        super(context);
        init(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void destroyAll() {
        if (adMobBanner != null) {
            adMobBanner.destroy();
            adMobBanner = null;
        }
        if (facebookBanner != null) {
            facebookBanner.destroy();
            facebookBanner = null;
        }
        if (unityAdsBanner != null) {
            unityAdsBanner.destroy();
            unityAdsBanner = null;
        }
        // Provider views are added directly to this layout, so this clears whatever is on screen.
        removeAllViews();
    }

    private void init(Context context) {
        this.context = context;
    }

    private void loadAdMobBanner(final Activity activity) {
        if (context == null) {
            return;
        }
        Logger.warn("ADMOB Banner : Loading Ad");

        adMobBanner = new AdMobBanner();
        adMobBanner.loadAd(activity, this, new Banner.LoadAdListener() {
            @Override
            public void onAdLoaded() {
                Logger.warn("ADMOB Banner : Loaded successfuly");
            }

            @Override
            public void onAdError() {
                Logger.warn("ADMOB Banner : Failed to load");
                // AdMob ends the chain; the slot stays empty until a later loadAd after the
                // interval.
                destroyAll();
            }
        });
    }

    private void loadFacebookBanner(final Activity activity) {
        if (context == null) {
            return;
        }
        Logger.warn("FACEBOOK Banner : Loading Ad");

        facebookBanner = new FacebookBanner();
        facebookBanner.loadAd(activity, this, new Banner.LoadAdListener() {
            @Override
            public void onAdLoaded() {
                Logger.warn("FACEBOOK Banner : Loaded successfuly");
            }

            @Override
            public void onAdError() {
                Logger.warn("FACEBOOK Banner : Failed to load");
                // Tears down the failed provider first so that only one provider view sits in the
                // layout.
                destroyAll();
                loadUnityAdsBanner(activity);
            }
        });
    }

    private void loadUnityAdsBanner(final Activity activity) {
        if (context == null) {
            return;
        }
        Logger.warn("UNITY Banner : Loading Ad");

        // The constructor reads the Unity ids from the activity's resources.
        unityAdsBanner = new UnityAdsBanner(activity);
        unityAdsBanner.loadAd(activity, this, new Banner.LoadAdListener() {
            @Override
            public void onAdLoaded() {
                Logger.warn("UNITY Banner : Loaded successfuly");
            }

            @Override
            public void onAdError() {
                Logger.warn("UNITY Banner : Failed to load");
                destroyAll();
                loadAdMobBanner(activity);
            }
        });
    }

    public void destroy() {

        context = null;
        destroyAll();
    }

    public void loadAd(Activity activity) {
        final long currentTime = Calendar.getInstance().getTimeInMillis();
        // Example: last load at 100,000 ms and now 150,000 ms gives 50,000, which is not over
        // 90,000, so it logs "50 seconds ago" with "Next refresh in 40 seconds" and returns.
        final boolean intervalPassed = currentTime - lastAdLoadTime > REFRESH_INTERVAL;
        if (!intervalPassed) {
            final long sec = (currentTime - lastAdLoadTime) / 1000;
            Logger.warn("Last Banner Ad was loaded " + sec + " seconds ago. " +
                    "Next refresh in " + (REFRESH_INTERVAL / 1000 - sec) + " seconds");
            return;
        }
        // Stamped before loading, so a failed chain also waits the full interval before the next
        // try.
        lastAdLoadTime = Calendar.getInstance().getTimeInMillis();

        destroyAll();
        // A static flag that nothing here resets; once it is true, Facebook is skipped for the
        // rest of the process.
        if (FacebookBanner.failedToLoadBefore) {
            loadUnityAdsBanner(activity);
        } else {
            loadFacebookBanner(activity);
        }
    }

    /**
     * Forwards to whichever provider exists; the Facebook and Unity implementations are empty.
     */
    public void pause() {
        if (adMobBanner != null) {
            adMobBanner.pause();
        }
        if (facebookBanner != null) {
            facebookBanner.pause();
        }
        if (unityAdsBanner != null) {
            unityAdsBanner.pause();
        }
    }

    public void resume() {
        if (adMobBanner != null) {
            adMobBanner.resume();
        }
        if (facebookBanner != null) {
            facebookBanner.resume();
        }
        if (unityAdsBanner != null) {
            unityAdsBanner.resume();
        }
    }
}
