/*
 * Wraps a Facebook SDK interstitial in the Interstitial contract. loadAd resolves the placement
 * id, creates the SDK ad and loads it with a listener. That listener reports success or error to
 * the caller's LoadAdListener and reports the dismissal to the listener stored by showAd. An error
 * also sets the static failedToLoadBefore flag, which InterstitialAd.load reads to choose Unity
 * Ads instead of Facebook for later loads.
 */
package com.calbera.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.calbera.utils.Logger;
import com.calbera.utils.CalberaUtils;

/**
 * Implementation of Facebook Interstitial
 */
class FacebookInterstitial extends Interstitial {
	/**
	 * Static, so it is read from resources only while null and is shared by all instances.
	 */
	private static String placementId;
	/**
	 * Set to true on the first load error and never reset in this code, so it stays true for the
	 * rest of the process.
	 */
	static boolean failedToLoadBefore;

	private com.facebook.ads.InterstitialAd facebookAd;

	@Override
	protected void destroy() {
		super.destroy();
		// Releases the SDK ad before dropping the reference; it is null when loadAd returned early
		// or destroy already ran.
		if (facebookAd != null) {
			facebookAd.destroy();
		}
		facebookAd = null;
	}

	boolean isLoaded() {
		// An ad that loaded but was later invalidated by the SDK counts as not loaded.
		return facebookAd != null && facebookAd.isAdLoaded() && !facebookAd.isAdInvalidated();
	}

	void loadAd(final Context context, final LoadAdListener loadAdListener) {
		if (context == null) {
			Logger.warn("FacebookInterstitial.loadAd: Context can not be NULL");
			return;
		}

		if (placementId == null) {
			placementId = CalberaUtils.getStringFromResources(context, "facebook_interstitial");
		}

		if (placementId == null) {
			Logger.error("ERROR: can not find FACEBOOK Interstitial placement id in resources!");
			return;
		}

		facebookAd = new com.facebook.ads.InterstitialAd(context, placementId);

		InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
			@Override
			public void onInterstitialDisplayed(Ad ad) {
				// Interstitial ad displayed callback
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				if (closeAdListener != null) {
					closeAdListener.onAdClosed();
				}
				destroy();
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				if (adError != null) {
					Logger.warn("ERROR Loading Facebook Interstitial, error code: " + adError.getErrorCode() + ", message: " + adError.getErrorMessage());
				}
				failedToLoadBefore = true;

				if (loadAdListener != null) {
					loadAdListener.onAdError();
				}
				destroy();
			}

			@Override
			public void onAdLoaded(Ad ad) {
				if (loadAdListener != null) {
					loadAdListener.onAdLoaded();
				}
			}

			@Override
			public void onAdClicked(Ad ad) {
				// Ad clicked callback
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				// Ad impression logged callback
			}
		};

		facebookAd.loadAd(facebookAd
				.buildLoadAdConfig()
				.withAdListener(interstitialAdListener)
				.build());
	}

	void showAd(Activity activity, CloseAdListener closeAdListener) {
		// Stores the close listener before show, so onInterstitialDismissed can forward it.
		super.showAd(activity, closeAdListener);
		facebookAd.show();
	}

}
