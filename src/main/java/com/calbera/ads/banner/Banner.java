package com.calbera.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Base for the providers driven by BannerAdView: loadAd stores the listener and destroy clears it,
 * while subclasses manage their view and pause or resume.
 */
abstract class Banner {
    public interface LoadAdListener {
        void onAdLoaded();

        void onAdError();
    }

    protected LoadAdListener loadAdListener;

     void destroy() {
        loadAdListener = null;
    }

     void loadAd(Activity activity, ViewGroup view, LoadAdListener loadAdListener) {
        this.loadAdListener = loadAdListener;
    }

     abstract void pause();
     abstract void resume();
}
