package com.calbera.ads.interstitial;

import android.app.Activity;
import android.content.Context;

/**
 * Common parent class of the Interstitial implementations
 */
public abstract class Interstitial {
	/**
	 * These are set by showAd and loadAd and cleared by destroy. Subclasses must use them before
	 * calling destroy.
	 */
	protected CloseAdListener closeAdListener;
	protected LoadAdListener loadAdListener;

	/**
	 * An interface of a callback which is called when Ad is successfully loaded or if an error occurred
	 */
	public interface LoadAdListener {
		/**
		 * Is called if ad is successfully loaded
		 */
		void onAdLoaded();

		/**
		 * Is called on any error occurred
		 */
		void onAdError();
	}

	/**
	 * An interface of a callback which will be called when Interstitial ad is closed
	 */
	public interface CloseAdListener {
		/**
		 * Is called when the original ad is closed
		 */
		void onAdClosed();
	}

	/**
	 * Destroys the object
	 */
	void destroy() {
		// Subclass overrides call this first and then release their provider object. Clearing the
		// listeners here keeps a late SDK callback from reaching a caller after close or failure.
		closeAdListener = null;
		loadAdListener = null;
	}

	/**
	 * Checks if Interstitial is loaded
	 *
	 * @return  true if the Interstitial is successfully loaded, false otherwise
	 */
	abstract boolean isLoaded();

	/**
	 * Loads the Interstitial
	 *
	 * @param context		    the Application Context to use for Interstitial initialization
	 * @param loadAdListener    the callback which will be called if Interstitial is successfully loaded (or if an error occurred)
	 */
	void loadAd(Context context, LoadAdListener loadAdListener) {
		this.loadAdListener = loadAdListener;
	}

	/**
	 * Shows the Interstitial
	 *
	 * @param activity   the Activity to show the Ad in
	 * @param closeAdListener   the callback which will be called when the Ad is closed
	 */
	void showAd(Activity activity, CloseAdListener closeAdListener) {
		// Subclasses call this before showing, so the close callback can find the listener.
		this.closeAdListener = closeAdListener;
	}

}
