/*
 * Wraps a Unity Ads interstitial in the Interstitial contract. The constructor resolves and caches
 * the game id and placement id. loadAd waits for GdprHelper, writes the consent metadata,
 * registers an SDK listener, initializes the SDK and requests the placement. The load callback
 * reports to the caller's LoadAdListener, and the listener's finish callback forwards the close to
 * the listener stored by showAd. destroy unregisters that listener.
 */
package com.calbera.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.calbera.ads.GdprHelper;
import com.calbera.utils.Logger;
import com.calbera.utils.CalberaUtils;

/**
 * Implementation of Unity Ads Interstitial
 */
class UnityAdsInterstitial extends Interstitial {
	/**
	 * Both ids are static and read from resources only while still null, so all instances share
	 * them.
	 */
	private static String gameId;
	private static String placementId;
	private IUnityAdsListener unityAdsListener;

	UnityAdsInterstitial(Context context) {
		if (gameId == null) {
			gameId = CalberaUtils.getStringFromResources(context, "unityads_gameid");
		}

		if (gameId == null) {
			Logger.warn("UnityAds.initialize : Game ID can not be NULL");
			// Returning here leaves placementId unread, so a missing game id also makes loadAd
			// return early and isLoaded return false.
			return;
		}

		if (placementId == null) {
			placementId = CalberaUtils.getStringFromResources(context, "unityads_interstitial");
		}

		if (placementId == null) {
			Logger.error("ERROR: can not find UNITY ADS Interstitial placement id in resources!");
		}
	}

	boolean isLoaded() {
		if (placementId == null) {
			return false;
		}

		// Readiness comes from the SDK for the placement id rather than from this instance, so any
		// instance sharing the id gets the same answer.
		return  UnityAds.isReady(placementId) && UnityAds.isInitialized();
	}

	void loadAd(final Context context, final LoadAdListener loadAdListener) {
		if (context == null) {
			Logger.warn("UnityAdsInterstitial.loadAd: Context can not be NULL");
			return;
		}

		if (placementId == null) {
			return;
		}

		GdprHelper.withListener(nonPersonalizedAds -> {
			unityAdsListener = new IUnityAdsListener() {
				@Override
				public void onUnityAdsReady(String zoneId) {
					// Implement logic for Ad ready action
				}

				@Override
				public void onUnityAdsStart(String zoneId) {
					// Implement logic for Ad start action
				}

				@Override
				public void onUnityAdsFinish(String zoneId, UnityAds.FinishState finishState) {
					if (closeAdListener != null) {
						closeAdListener.onAdClosed();
					}
					destroy();
				}

				@Override
				public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
					if (unityAdsError != null) {
						Logger.warn("ERROR UNITY Interstitial: " + unityAdsError.toString() + (message != null ? ", " + message : ""));
					}
				}
			};

			MetaData metaData = new MetaData(context);
			// The consent flag is the inverse of the non-personalized choice: it is true only when
			// personalized ads are allowed.
			metaData.set("gdpr.consent", !nonPersonalizedAds);
			metaData.commit();

			// The listener is added before initialize and load, so finish and error events for
			// this ad reach it.
			UnityAds.addListener(unityAdsListener);
			UnityAds.initialize(context, gameId, false, true);

			UnityAds.load(placementId, new IUnityAdsLoadListener() {
				@Override
				public void onUnityAdsAdLoaded(String placementId) {
					if (loadAdListener != null) {
						loadAdListener.onAdLoaded();
					}
				}

				@Override
				public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
					if (error != null) {
						Logger.warn("ERROR Loading Unity Ads Interstitial, error: " + message);
					}

					if (loadAdListener != null) {
						loadAdListener.onAdError();
					}
					// A failed load clears the listeners and unregisters the SDK listener through
					// destroy, the same as a finished ad.
					destroy();
				}
			});
		}).initialise(context);

	}

	@Override
	void destroy() {
		super.destroy();
		// The SDK keeps its listeners for the whole process, so each ad removes its own.
		if (unityAdsListener != null) {
			UnityAds.removeListener(unityAdsListener);
		}
		unityAdsListener = null;
	}

	void showAd(Activity activity, CloseAdListener closeAdListener) {
		super.showAd(activity, closeAdListener);

		// Shows whatever the SDK has ready for the shared placement id; onUnityAdsFinish forwards
		// the close to the listener stored just above.
		UnityAds.show(activity, placementId);
	}

}
