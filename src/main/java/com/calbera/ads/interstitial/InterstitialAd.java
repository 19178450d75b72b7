package com.calbera.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.calbera.utils.Logger;

import java.util.Calendar;

/**
 * The main Ads controller.
 * It holds references to the implementations of ads providers (Facebook, ADMob, etc.)
 */
public class InterstitialAd {
	/**
	 * The interval is 1000 * 60 * 4 = 240,000 ms.
	 */
	private static final long INTERSTITIAL_INTERVAL = 1000 * 60 * 4L; // 4 minutes

	/**
	 * This starts at 0, so the first load always passes the interval check. All provider slots are
	 * static, so there is one ad per provider per process.
	 */
	private static long lastInterstitialTime;
	private static FacebookInterstitial facebookAd;
	private static AdMobInterstitial admobAd;
	private static UnityAdsInterstitial unityAd;

	/**
	 * Checks if any of Interstitials is loaded and ready to show
	 *
	 * @return  true if either of Ads Providers is successfully loaded, false otherwise
	 */
	public static boolean isAdLoaded() {
		// The check order is Facebook, Unity, AdMob, the same order show uses.
		if (facebookAd != null && facebookAd.isLoaded()) {
			return true;
		}
		if (unityAd != null && unityAd.isLoaded()) {
			return true;
		}
		return (admobAd != null && admobAd.isLoaded());
	}

	/**
	 * Loads a new Interstitial, either of Facebook or UnityAds (if Facebook has failed before),
	 * at most once per interval
	 *
	 * @param context   the Application Context
	 */
	public static void load(Context context) {
		if (context == null) {
			Logger.warn("InterstitialAd.load : Context can not be NULL");
			return;
		}

		long currentTime = Calendar.getInstance().getTimeInMillis();

		// The comparison is strict, so a gap of exactly 240,000 ms is still rejected. For example,
		// a load 90 s ago logs "90 seconds ago" and "Next load in 150 seconds".
		boolean intervalPassed = currentTime - lastInterstitialTime > INTERSTITIAL_INTERVAL;
		if (!intervalPassed) {
			long lastInterstitialFrom = (currentTime - lastInterstitialTime) / 1000;
			Logger.warn("Last Interstitial Ad was loaded " + lastInterstitialFrom + " seconds ago. Next load in " + (INTERSTITIAL_INTERVAL / 1000 - lastInterstitialFrom) + " seconds");
			return;
		}

		// The time is stamped before loading starts, so a failed attempt also blocks new loads for
		// 4 minutes.
		lastInterstitialTime = Calendar.getInstance().getTimeInMillis();

		// After any Facebook failure, only Unity Ads is tried.
		if (FacebookInterstitial.failedToLoadBefore) {
			loadUnityAdsInterstitial(context);
		} else {
			loadFacebookInterstitial(context);
		}
	}

	// Admob Interstitial Ad
	private static void loadAdmobInterstitial(final Context context) {
		Logger.warn("ADMOB Interstitial : Loading Ad...");

		admobAd = new AdMobInterstitial();
		admobAd.loadAd(context, new Interstitial.LoadAdListener() {
			@Override
			public void onAdLoaded() {
				Logger.warn("ADMOB Interstitial : Loaded successfuly");
			}

			@Override
			public void onAdError() {
				Logger.warn("ADMOB Interstitial : Failed to load");
				admobAd = null;
			}
		});
	}

	// Facebook Interstitial Ad
	private static void loadFacebookInterstitial(final Context context) {
		Logger.warn("FACEBOOK Interstitial : Loading Ad...");

		facebookAd = new FacebookInterstitial();
		facebookAd.loadAd(context, new Interstitial.LoadAdListener() {
			@Override
			public void onAdLoaded() {
				Logger.warn("FACEBOOK Interstitial : Loaded successfuly");
			}

			@Override
			public void onAdError() {
				Logger.warn("FACEBOOK Interstitial : Failed to load");
				// Clearing the slot makes isAdLoaded and show skip Facebook.
				facebookAd = null;

				// Try to load Unity Ads Interstitial if Facebook has failed
				loadUnityAdsInterstitial(context);
			}
		});
	}

	// Unity Ads Interstitial Ad
	private static void loadUnityAdsInterstitial(final Context context) {
		Logger.warn("UNITY Interstitial : Loading Ad...");

		unityAd = new UnityAdsInterstitial(context);
		unityAd.loadAd(context, new Interstitial.LoadAdListener() {
			@Override
			public void onAdLoaded() {
				Logger.warn("UNITY Interstitial : Loaded successfuly");
			}

			@Override
			public void onAdError() {
				Logger.warn("UNITY Interstitial : Failed to load");
				unityAd = null;
			}
		});
	}

	/**
	 * Shows the loaded Ad (whichever of Facebook, ADMob or Unity Ads). Does not require the Ad close callback.
	 *
	 * @param activity  the Activity from which to show the Ad
	 */
	public static void show(Activity activity) {
		show(activity, null);
	}

	/**
	 * Shows the loaded Ad (whichever of Facebook, ADMob or Unity Ads).
	 *
	 * @param activity  the Activity from which to show the Ad
	 */
	public static void show(Activity activity, Interstitial.CloseAdListener closeAdListener) {
		if (facebookAd != null && facebookAd.isLoaded()) {
			facebookAd.showAd(activity, closeAdListener);
			// The slot is cleared right after showing so the same ad cannot be shown twice. The
			// provider object still gets its own close callback.
			facebookAd = null;
			return;
		}

		if (unityAd != null && unityAd.isLoaded()) {
			unityAd.showAd(activity, closeAdListener);
			unityAd = null;
			return;
		}

		if (admobAd != null && admobAd.isLoaded()) {
			admobAd.showAd(activity, closeAdListener);
			admobAd = null;
			return;
		}

		Logger.warn("InterstitialAd.show : No Ads were loaded");
		// Close Ad immediately if no Ad was shown
		if (closeAdListener != null) {
			closeAdListener.onAdClosed();
		}
		load(activity);
	}

}
