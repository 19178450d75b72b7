/*
 * Shows HTML ad markup in a WebView inside a centred, title-less dialog with a close button. The
 * constructor builds the WebView, the view tree and two scale animations. show(String) only loads
 * the markup; the dialog itself appears when a page finishes loading, at most once and not after
 * stop(). The close button runs the shrink animation, whose end dismisses the dialog. A touch flag
 * on the WebView decides whether navigation stays inside it or leaves for an external app, and
 * detaching from the window drops the views, animations and context and destroys the WebView.
 */
package com.obrevo.ads;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Interstitial extends Dialog {

    private static final String TAG = "Interstitial";
    private RelativeLayout interstitialLayout;
    private InterstitialWebView mWebView;
    private AnimationSet inAnimation;
    private AnimationSet outAnimation;
    /**
     * Set on the first finished page load, so later loads inside the WebView resize it but do not
     * show or animate again.
     */
    private boolean isShown = false;
    private boolean isStopped = false;
    /**
     * Screen diagonal in inches; above 8.0 the close button gets its large-screen sizes.
     */
    private double inch;

    /**
     * Ad size in dp, converted to pixels whenever the layout or the WebView is sized.
     */
    private int adHeight;
    private int adWidth;
    private Context context;

    /**
     * Window features must be requested before content is set, so the no-title request comes
     * before init() calls setContentView. Back key or a touch outside cancels the dialog at once,
     * without the out animation.
     */
    public Interstitial (Context context, int width, int height) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        this.context = context;
        this.adWidth = width;
        this.adHeight = height;

        // init() reads the context and the ad size, so it must run after these fields are set.
        init();
    }

    private void init() {
        // Created before initLayout, which adds this WebView to the view tree.
        mWebView = createWebView();

        inch = getScreenSize();

        // On a 320 dpi screen the factor is 320 / 160 = 2, so a 300 by 250 dp ad becomes 600 by
        // 500 pixels.
        int width = convertDpToPixel(adWidth);
        int height = convertDpToPixel(adHeight);

        initLayout(width, height);

        // Three scale steps about the ad's centre: 0 to 1.05 over 500 ms, 1.05 to 0.95 over 150 ms
        // from 500 ms, and 0.95 to 1.0 over 100 ms from 650 ms; true makes them share one
        // interpolator.
        inAnimation = new AnimationSet(true);
        ScaleAnimation sc = new ScaleAnimation(0.0f, 1.05f, 0.0f, 1.05f, width / 2, height / 2);
        sc.setDuration(500);
        inAnimation.addAnimation(sc);
        sc = new ScaleAnimation(1.05f, 0.95f, 1.05f, 0.95f, width / 2, height / 2);
        sc.setDuration(150);
        sc.setStartOffset(500);
        inAnimation.addAnimation(sc);
        sc = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, width / 2, height / 2);
        sc.setDuration(100);
        sc.setStartOffset(650);
        inAnimation.addAnimation(sc);

        // A 50 ms growth to 1.05, then a 300 ms shrink to 0 starting at 50 ms; false lets each
        // keep its own interpolator.
        outAnimation = new AnimationSet(false);
        ScaleAnimation grow = new ScaleAnimation(1.0f, 1.05f, 1.0f, 1.05f, width / 2, height / 2);
        ScaleAnimation shrink = new ScaleAnimation(1.05f, 0.0f, 1.05f, 0.0f, width / 2, height / 2);
        grow.setDuration(50);
        shrink.setDuration(300);
        shrink.setStartOffset(50);

        outAnimation.addAnimation(grow);
        outAnimation.addAnimation(shrink);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The dialog closes only when the whole out set ends, about 350 ms after hide().
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Only blocks the first appearance; it neither hides a dialog already shown nor stops loading.
     */
    public void stop() {
        isStopped = true;
    }

    /**
     * Does nothing once the WebView has been released on detach; a null html is caught here and
     * only logged.
     */
    public void show(String html) {
        try {
            if (mWebView == null) return;
            // Base64 keeps '#' and '%' in the ad's HTML from being read as URL syntax.
            mWebView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
        }
        catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * Only starts the animation; the dismiss comes from the listener set in init().
     */
    public void hide() {
        interstitialLayout.startAnimation(outAnimation);
    }

    protected void onConfigurationChanged(Configuration newConfig) {
        // Builds a fresh view tree at the ad size with the current density; the screen diagonal is
        // not measured again.
        initLayout(convertDpToPixel(adWidth), convertDpToPixel(adHeight));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drops references so the dialog holds neither the context nor the WebView after leaving
        // the window; any failure here, such as a layout already released, is logged rather than
        // thrown.
        try {
            context = null;
            inAnimation = null;
            outAnimation = null;
            interstitialLayout.removeAllViews();
            interstitialLayout = null;

            if (mWebView != null) {
                mWebView.destroy();
                mWebView = null;
            }
        }
        catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

    /**
     * A centred FrameLayout of the ad's pixel size holds a RelativeLayout with a grey border view,
     * a vertical LinearLayout for the WebView, and the close-button bar, added last so it draws
     * over the ad.
     */
    private void initLayout(int width, int height) {
        FrameLayout layout = new FrameLayout(context);

        // setContentView runs first so the window may supply the layout's parameters, which are
        // then resized to the ad's pixels.
        setContentView(layout);
        if (layout.getLayoutParams() != null) {
            layout.getLayoutParams().height = height;
            layout.getLayoutParams().width = width;
        }
        else
            layout.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        ((FrameLayout.LayoutParams)layout.getLayoutParams()).gravity = Gravity.CENTER;

        interstitialLayout = new RelativeLayout(context);
        layout.addView(interstitialLayout);

        View borderView = new View(context);
        // addView gives each child default parameters of its parent's type, which is why
        // getLayoutParams() after addView is non-null and can be cast.
        interstitialLayout.addView(borderView);
        borderView.setBackgroundColor(Color.parseColor("#ebebeb"));

        LinearLayout rootLayout = new LinearLayout(context);
        interstitialLayout.addView(rootLayout);
        rootLayout.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        rootLayout.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout menuLayout = new LinearLayout(context);
        interstitialLayout.addView(menuLayout);
        menuLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

        RelativeLayout menuBtnLayout = new RelativeLayout(context);
        menuLayout.addView(menuBtnLayout);
        menuBtnLayout.getLayoutParams().height = convertDpToPixel(40);
        menuBtnLayout.getLayoutParams().width = convertDpToPixel(40);
        // Screens over 8 inches get a 55 dp touch area but a 25 dp icon, instead of 40 dp and 28
        // dp.
        if (inch > 8.0) {
            menuBtnLayout.getLayoutParams().height = convertDpToPixel(55);
            menuBtnLayout.getLayoutParams().width = convertDpToPixel(55);
        }

        ImageView btnX = new ImageView(context);
        menuBtnLayout.addView(btnX);
        Drawable xDraw = getImageDrawable("x_btn.png");
        btnX.setBackgroundDrawable(xDraw);
        btnX.getLayoutParams().height = convertDpToPixel(28);
        btnX.getLayoutParams().width = convertDpToPixel(28);
        if (inch > 8.0) {
            btnX.getLayoutParams().height = convertDpToPixel(25);
            btnX.getLayoutParams().width = convertDpToPixel(25);
        }
        ((RelativeLayout.LayoutParams)btnX.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

        // Closing goes through hide() so the out animation plays before dismissal.
        btnX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Interstitial.this.hide();
            }
        });

        LinearLayout wvLayout = new LinearLayout(context);
        wvLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.addView(wvLayout);
        ((LinearLayout.LayoutParams)wvLayout.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Sized here only by its parent; onPageFinished later sets the exact ad size in pixels.
        wvLayout.addView(mWebView);
    }

    /**
     * Uses the context field, so it must run after the constructor sets it. Cookies are accepted
     * app-wide and, from Lollipop, third-party cookies for this view.
     */
    private InterstitialWebView createWebView() {
        CookieManager.getInstance().setAcceptCookie(true);

        InterstitialWebView wv = new InterstitialWebView(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);

        wv.setVerticalScrollBarEnabled(true);
        wv.setHorizontalScrollBarEnabled(true);
        wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        WebSettings settings = wv.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        // Each load fetches from the network instead of reusing cached copies.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // File access is off, including from file URLs on Jelly Bean and later.
        settings.setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // False lets the WebView handle a null URL itself.
                if (url == null) return false;

                // After a user touch, navigation leaves the ad and opens in an external app
                if (mWebView.isClicked) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Log.e(TAG, Log.getStackTraceString(ex));
                    }
                    // The dialog closes even when no activity can open the URL.
                    Interstitial.this.dismiss();
                }
                else
                    view.loadUrl(url);
                // True in both branches, because each has already handled the URL.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // Runs for every finished page, including pages reached by later navigation,
                    // and each time resizes the WebView to the ad.
                    int w = convertDpToPixel(adWidth);
                    int h = convertDpToPixel(adHeight);

                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params == null)
                        params = new ViewGroup.LayoutParams(w, h);
                    else {
                        params.width = w;
                        params.height = h;
                    }
                    view.setLayoutParams(params);
                    view.requestLayout();

                    // First load: isShown and isStopped are false, so the dialog shows and pops
                    // in; a later load finds isShown true and only resizes. After stop() nothing
                    // shows, even on later loads.
                    if (!isShown && !isStopped) {
                        isShown = true;
                        // Dialog.show(), not show(String): the window appears before the animation
                        // starts on its layout.
                        Interstitial.this.show();

                        interstitialLayout.startAnimation(inAnimation);
                    }
                }
                catch (Throwable ex) {
                    Log.e(TAG, Log.getStackTraceString(ex));
                }
            }
        });

        wv.setWebChromeClient(new WebChromeClient());

        return wv;
    }

    private Drawable getImageDrawable(String name) {
        // Reads the image from the classpath under this package's imgs folder; an IOException
        // yields null.
        try (InputStream ins = getClass().getResourceAsStream("/com/obrevo/ads/imgs/" + name)) {
            return new BitmapDrawable(context.getResources(), ins).getCurrent();
        } catch (IOException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            return null;
        }
    }

    /**
     * Diagonal from pixel counts and physical dpi: 1080 by 1920 pixels at 420 dpi on both axes
     * gives sqrt(2.57² + 4.57²), about 5.2 inches.
     */
    private double getScreenSize() {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        return Math.sqrt(Math.pow(width / metrics.xdpi, 2) + Math.pow(height / metrics.ydpi, 2));
    }

    /**
     * Multiplies by densityDpi over 160 and truncates: 25 dp at 240 dpi is 25 × 1.5 = 37.5, which
     * becomes 37 pixels.
     */
    private int convertDpToPixel(float dp) {
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }


    /**
     * Records whether the user has touched the ad; the WebViewClient reads the flag to route
     * navigation.
     */
    private class InterstitialWebView extends WebView {
        boolean isClicked = false;

        public InterstitialWebView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only a press sets the flag and nothing clears it, so after the first touch every
            // later navigation goes external; the event still reaches the WebView.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isClicked = true;
            }
            return super.onTouchEvent(event);
        }
    }
}
