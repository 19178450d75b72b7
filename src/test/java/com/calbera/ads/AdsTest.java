/*
 * Robolectric tests for the ad loaders, the consent helper, the HTML interstitial and the EU
 * country check. The loaders are checked only through their log lines: adLog runs pending
 * main-looper work, keeps the tag's messages that contain " : " and clears the log, so each call
 * returns only what happened since the last one. In the expected logs every network fails, which
 * lets the tests check the order of the fallbacks. setUp resets process-wide static flags by
 * reflection so that the tests do not depend on one another.
 */
package com.calbera.ads;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.calbera.ads.banner.BannerAdView;
import com.calbera.ads.interstitial.InterstitialAd;
import com.obrevo.Gdpr;
import com.obrevo.ads.Interstitial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Writes a private static field; null is the target because the field is static, and the value
     * must fit the field's type, e.g. a boxed Long for a long.
     */
    private static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        // the ad loaders keep their state for the whole process
        setStatic("com.calbera.ads.interstitial.InterstitialAd", "lastInterstitialTime", 0L);
        // Resetting both failedToLoadBefore flags to false means every test starts its chains from
        // the first network.
        setStatic("com.calbera.ads.interstitial.FacebookInterstitial", "failedToLoadBefore", false);
        setStatic("com.calbera.ads.banner.FacebookBanner", "failedToLoadBefore", false);
        // Clears log lines left over from earlier tests.
        ShadowLog.clear();
    }

    private static List<String> adLog() {
        // Runs the callbacks already posted, so that load failures reported asynchronously are
        // logged before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CALBERA")) {
            // Keeps only entries in the "NETWORK Kind : message" form and drops other lines logged
            // under the tag.
            if (item.msg.contains(" : ")) {
                messages.add(item.msg);
            }
        }
        ShadowLog.clear();
        return messages;
    }

    @Test
    public void anInterstitialFallsBackFromFacebookToUnityAtMostOnceInFourMinutes() throws Exception {
        // The first load tries the two networks in this order, and each one fails.
        InterstitialAd.load(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("FACEBOOK Interstitial : Loading Ad...", "FACEBOOK Interstitial : Failed to load",
                "UNITY Interstitial : Loading Ad...", "UNITY Interstitial : Failed to load"), adLog());

        InterstitialAd.load(RuntimeEnvironment.getApplication());
        // A second load right away logs nothing; the next lines show loads running again once
        // lastInterstitialTime is reset to 0.
        assertEquals(0, adLog().size());

        setStatic("com.calbera.ads.interstitial.InterstitialAd", "lastInterstitialTime", 0L);
        InterstitialAd.load(RuntimeEnvironment.getApplication());
        // The chain now starts at the second network, skipping the one that failed earlier in this
        // test.
        assertEquals(Arrays.asList("UNITY Interstitial : Loading Ad...", "UNITY Interstitial : Failed to load"), adLog());
        // No network filled, so no interstitial is loaded.
        assertFalse(InterstitialAd.isAdLoaded());
    }

    @Test
    public void aBannerFallsThroughToAdMobAndIsClearedWhenNoneFills() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerAdView banner = new BannerAdView(activity);
        // Three networks are tried in turn, and each one fails.
        banner.loadAd(activity);
        assertEquals(Arrays.asList("FACEBOOK Banner : Loading Ad", "FACEBOOK Banner : Failed to load",
                "UNITY Banner : Loading Ad", "UNITY Banner : Failed to load",
                "ADMOB Banner : Loading Ad", "ADMOB Banner : Failed to load"), adLog());
        // After the last failure the banner keeps no child views.
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void consentIsDeliveredOnceToEveryQueuedListener() {
        List<String> answers = new ArrayList<>();
        // This listener is only queued; initialise is not called for it.
        GdprHelper.withListener(npa -> answers.add("first " + npa));
        // initialise starts one request; the first and second listeners both wait for its answer.
        GdprHelper.withListener(npa -> answers.add("second " + npa)).initialise(RuntimeEnvironment.getApplication());
        // a request is pending: this only joins it
        GdprHelper.withListener(npa -> answers.add("third " + npa)).initialise(RuntimeEnvironment.getApplication());
        // Running the looper delivers the one answer to all three listeners in the order they were
        // added; npa is false each time.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("first false", "second false", "third false"), answers);

        // The queue is empty after delivery, so a new request answers only the fourth listener and
        // the first three are not called again.
        GdprHelper.withListener(npa -> answers.add("fourth " + npa)).initialise(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("first false", "second false", "third false", "fourth false"), answers);
    }

    /**
     * Depth-first search that returns the first view of the given type, starting with view itself,
     * or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theHtmlInterstitialShowsWhenItsPageHasFinishedAndItsCloseButtonHidesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Interstitial interstitial = new Interstitial(activity, 300, 250);
        interstitial.show("<html><body>Ad</body></html>");
        // show only loads the HTML; the dialog is not shown before the page reports it has
        // finished.
        assertFalse(interstitial.isShowing());

        View content = interstitial.getWindow().getDecorView();
        WebView webView = find(content, WebView.class);
        // The registered client is called directly, because Robolectric's WebView never loads
        // pages and so never reports onPageFinished.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertTrue(interstitial.isShowing());

        ImageView close = find(content, ImageView.class);
        Drawable image = close.getBackground();
        // The test expects an intrinsic width of 56 for the close button's background.
        assertEquals(56, image.getIntrinsicWidth());
        close.performClick();
        // Runs the main-looper work due within one second, which the close needs before the dialog
        // reports itself hidden.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(interstitial.isShowing());
    }

    @Test
    public void theHtmlInterstitialKeepsLinksUntilTouchedThenALinkNoAppOpensOnlyClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Interstitial interstitial = new Interstitial(activity, 300, 250);
        interstitial.show("<html><body>Ad</body></html>");
        WebView webView = find(interstitial.getWindow().getDecorView(), WebView.class);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, "about:blank");

        // Before any touch, the client takes over the navigation, loads the link into the same
        // WebView and keeps the dialog open.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/redirect"));
        assertEquals("https://example.com/redirect", shadowOf(webView).getLastLoadedUrl());
        assertTrue(interstitial.isShowing());

        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (1, 1) counts as the user's touch.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Makes Robolectric throw ActivityNotFoundException for an intent that no activity
        // handles, as a device does.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // After a touch, a link that no app handles is still taken over, and the dialog closes.
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknownscheme://offer"));
        assertFalse(interstitial.isShowing());
    }

    @Test
    public void onlyTheListedCountryCodesAreEuropean() {
        assertTrue(Gdpr.isEUCountry("DE"));
        // Codes are matched as given, and "UK" is accepted.
        assertTrue(Gdpr.isEUCountry("UK"));
        assertTrue(Gdpr.isEUCountry("NO"));
        assertFalse(Gdpr.isEUCountry("US"));
        // Matching is case-sensitive, so lowercase codes are rejected.
        assertFalse(Gdpr.isEUCountry("de"));
        // Null returns false instead of throwing.
        assertFalse(Gdpr.isEUCountry(null));
    }
}
