/*
 * Wraps a Google Mobile Ads interstitial in the Interstitial contract. loadAd resolves the ad unit
 * id and waits for GdprHelper to report the consent choice, then creates and loads the SDK ad. The
 * SDK listener reports load results to the caller's LoadAdListener and reports the close to the
 * listener stored by showAd. Closing or a failed load calls destroy, after which isLoaded returns
 * false.
 */
package com.calbera.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.calbera.ads.GdprHelper;
import com.calbera.utils.Logger;
import com.calbera.utils.CalberaUtils;

/**
 * Implementation of AdMob Interstitial
 */
class AdMobInterstitial extends Interstitial {
	/**
	 * Static, so the resource lookup runs once while the value is null and every instance shares
	 * the id.
	 */
	private static String adUnitId;

	/**
	 * Null until the consent callback runs, and null again after destroy.
	 */
	private com.google.android.gms.ads.InterstitialAd admobAd;

	@Override
	protected void destroy() {
		super.destroy();
		admobAd = null;
	}


	boolean isLoaded() {
		return admobAd != null && admobAd.isLoaded();
	}

	void loadAd(final Context context, final LoadAdListener loadAdListener) {
		if (context == null) {
			Logger.warn("AdMobInterstitial.loadAd: Context can not be NULL");
			return;
		}

		if (adUnitId == null) {
			adUnitId = CalberaUtils.getStringFromResources(context, "admob_interstitial");
		}

		if (adUnitId == null) {
			Logger.error("ERROR: can not find ADMOB Interstitial ad unit id in resources!");
			return;
		}

		// The ad is created only inside this callback, so isLoaded stays false until GdprHelper
		// answers.
		GdprHelper.withListener(nonPersonalizedAds -> {
			this.admobAd = new com.google.android.gms.ads.InterstitialAd(context);
			admobAd.setAdUnitId(adUnitId);
			admobAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					if (closeAdListener != null) {
						closeAdListener.onAdClosed();
					}
					destroy();
				}

				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					if (loadAdError != null) {
						Logger.warn("ERROR Loading AdMob Interstitial, error code: " + loadAdError.getCode() + ", message: " + loadAdError.getMessage());
					}

					if (loadAdListener != null) {
						loadAdListener.onAdError();
					}
					destroy();
				}

				@Override
				public void onAdLoaded() {
					if (loadAdListener != null) {
						loadAdListener.onAdLoaded();
					}
				}
			});

			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			if (nonPersonalizedAds) {
				Bundle extras = new Bundle();
				// Adds the network extra that asks AdMob for non-personalized ads when consent was
				// not given.
				extras.putString("npa", "1");
				adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			}

			admobAd.loadAd(adRequestBuilder.build());
		}).initialise(context);
	}

	void showAd(Activity activity, CloseAdListener closeAdListener) {
		// The close listener must be stored before show, so that onAdClosed above has something to
		// forward.
		super.showAd(activity, closeAdListener);

		admobAd.show();
	}

}
