/*
 * Shows a full-screen menu screen whose items open the night clock, the live wallpaper chooser,
 * alarms, settings, a review dialog and the "remove_ads" purchase. Each item uses an
 * OnTouchMenuItemListener, which animates the press and then posts the item's action to a
 * main-looper Handler. When the purchase is not owned, a country check may add a clickable image
 * to the banner container, also through that handler. onDestroy nulls the handler and releases the
 * IAPManager.
 */
package com.obrevo.leddigitalclock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.U;
import com.ellevio.dialog.Rate;
import com.calbera.ads.banner.BannerAdView;
import com.calbera.utils.Logger;
import com.obrevo.ads.AdsProxy;
import com.obrevo.iap.IAPManager;
import com.obrevo.leddigitalclock.services.LiveWallpaperService;
import com.obrevo.location.LocationFinder;

import in.LunaDev.Vennela;

public class AboutActivity extends Activity {

    /**
     * Asset path passed to Typeface.createFromAsset in onCreate; the value is whatever U.decode
     * returns for the stored literal.
     */
    private static final String MYFONT = U.decode("bXlmb250LSUbxLiyrqoohYvgv3zY8nR0Zg==");

    private BannerAdView adView;
    private IAPManager iapManager;
    /**
     * Main-looper handler for menu actions and banner additions; it stays null until onCreate
     * assigns it and is null again after onDestroy.
     */
    private Handler handler;

    private interface IDirectDealListener {
        void onResult(boolean isCoupangCountry);
    }

    /**
     * Reports true if LocationFinder gives a location whose countryCode is "KR" or if the device
     * locale's country is "KR". Either match is enough, so a null location with a "KR" locale
     * still gives true. A null listener is skipped. If reading the locale throws, the error is
     * logged and the listener is not called at all.
     */
    private void isDirectDealCountry(IDirectDealListener listener) {

        LocationFinder.detect(location -> {
            if (listener != null) try {
                String country = getResources().getConfiguration().locale.getCountry();
                listener.onResult((location != null && "KR".equals(location.countryCode)) || "KR".equals(country));
            } catch (Throwable e) {
                Logger.error(e);
            }
        });
    }

    /**
     * ACTION_DOWN plays R.anim.anim and ACTION_UP plays R.anim.anim2 and queues the callback.
     * Every event returns true, so the view's own click handling never runs. Other actions such as
     * ACTION_CANCEL get neither an animation nor the callback.
     */
    private final class OnTouchMenuItemListener implements View.OnTouchListener {

        private Runnable callback;

        public OnTouchMenuItemListener(Runnable callback) {
            this.callback = callback;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.startAnimation(AnimationUtils.loadAnimation(AboutActivity.this, R.anim.anim));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.startAnimation(AnimationUtils.loadAnimation(AboutActivity.this, R.anim.anim2));
                    // The callback is posted to the handler instead of being called directly, so it
                    // runs after this touch event finishes dispatching.
                    handler.post(callback);
                }
            } catch (Throwable e) {
                Logger.error(e);
            }

            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is routed to the in-app review flow in place of the default handling.
        Rate.showInAppReview(this);
    }

    @SuppressLint({"SourceLockedOrientationActivity", "ClickableViewAccessibility"})
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Vennela.Luna(this);
        super.onCreate(savedInstanceState);
        // Portrait is locked on every API level except 26 (Android 8.0), where the requested
        // orientation is left unchanged.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The title feature and the fullscreen flag are applied before setContentView, because
        // requestWindowFeature throws once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.about);

        Typeface tf = Typeface.createFromAsset(getAssets(), MYFONT);
        final TextView liveWallPaper = findViewById(R.id.text_live_wallpaper);
        final TextView nightClock = findViewById(R.id.text_night_clock);
        final TextView rate = findViewById(R.id.text_rate);
        final TextView settings = findViewById(R.id.text_settings);
        final TextView setAlarm = findViewById(R.id.text_set_alarm);
        final TextView removeAds = findViewById(R.id.text_remove_ads);

        liveWallPaper.setTypeface(tf);
        nightClock.setTypeface(tf);
        rate.setTypeface(tf);
        settings.setTypeface(tf);
        setAlarm.setTypeface(tf);
        removeAds.setTypeface(tf);

        nightClock.setOnTouchListener(new OnTouchMenuItemListener(() -> startActivity(new Intent(AboutActivity.this, NightClockActivity.class))));
        // Shows an interstitial and passes a continuation that opens the system live-wallpaper
        // preview with this app's LiveWallpaperService preselected. Failures such as no activity
        // to handle the intent are logged. The result returns with request code 0 to
        // onActivityResult, which only calls super.
        liveWallPaper.setOnTouchListener(new OnTouchMenuItemListener(
                () -> AdsProxy.showInterstitial(AboutActivity.this, () -> {
                    try {
                        ComponentName component = new ComponentName(getPackageName(), LiveWallpaperService.class.getName());
                        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
                        startActivityForResult(intent, 0);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                })));
        setAlarm.setOnTouchListener(new OnTouchMenuItemListener(() -> {
            startActivity(new Intent(AboutActivity.this, AlarmsActivity.class));
        }));
        settings.setOnTouchListener(new OnTouchMenuItemListener(() -> startActivity(new Intent(AboutActivity.this, SettingsActivity.class))));
        rate.setOnTouchListener(new OnTouchMenuItemListener(() -> Rate.showDialogAppReview(AboutActivity.this)));

        // When isSuccess is true the item is hidden with INVISIBLE, so its layout space stays
        // reserved; otherwise it is shown.
        iapManager = new IAPManager(this, "remove_ads", isSuccess -> {
            removeAds.setVisibility(isSuccess ? View.INVISIBLE : View.VISIBLE);
        });

        removeAds.setOnTouchListener(new OnTouchMenuItemListener(() -> iapManager.purchase()));

        // The touch listeners above use the handler. They only fire after onCreate returns, so it
        // is set before first use.
        handler = new Handler(Looper.getMainLooper());

        adView = findViewById(R.id.bannerAdView);
        // Runs only when "remove_ads" is not purchased. The country check is asynchronous, so the
        // image can appear after the screen is already visible.
        if (!IAPManager.isPurchased(AboutActivity.this, "remove_ads")) {
            isDirectDealCountry(isDirectDeal -> {
                if (isDirectDeal) {
                    ImageView coupang = new ImageView(AboutActivity.this);
                    coupang.setImageResource(R.drawable.coupang);
                    // The image fills the banner container.
                    coupang.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    coupang.setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.coupang.com/re/AFFHOME?lptag=YOUR_AFFILIATE_ID&subid=YOUR_SUB_ID&traceid=YOUR_TRACE_ID"));
                        startActivity(intent);
                    });
                    // The view is added through the main-looper handler because LocationFinder's
                    // callback thread is not guaranteed to be the main thread. Once onDestroy
                    // clears the handler, the view is not added.
                    if (handler != null) handler.post(() -> adView.addView(coupang));
                }
            });
        }

        // Also called in onResume, which follows the first onCreate, so a fresh launch makes two
        // load calls.
        AdsProxy.loadInterstitial(this);
    }

    @Override
    public void onDestroy() {
        handler = null;
        // Releases the purchase manager created in onCreate and drops the reference; the null
        // check covers a destroy that comes before it was assigned.
        if (iapManager != null) {
            iapManager.onDestroy();
            iapManager = null;
        }
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdsProxy.loadInterstitial(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
