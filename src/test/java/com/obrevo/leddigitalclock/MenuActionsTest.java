/*
 * Robolectric tests for what each menu and settings item does. Each test checks the intent the
 * item would send or the state of the dialog it shows, tapping views with ClockTest.tap and
 * calling preference click listeners directly. The remove-ads case marks the product as bought in
 * BillingClient and sees the menu item and the settings entry go; tearDown then empties that
 * static record. The banner check waits on LocationFinder's static in-progress flag before
 * looking, then repeats under Korean qualifiers.
 */
package com.obrevo.leddigitalclock;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.ellevio.dialog.RateApp;
import com.obrevo.iap.IAPManager;
import com.obrevo.location.LocationFinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Set;

import static com.obrevo.leddigitalclock.ClockTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // the billing stand-in's store lives as long as the process
        Field purchased = BillingClient.class.getDeclaredField("purchasedSkus");
        purchased.setAccessible(true);
        ((Set<?>) purchased.get(null)).clear();
    }

    private static AboutActivity startMenu() {
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private static void click(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        // Calls the preference's listener directly instead of going through the list view; a
        // preference with no listener would throw a NullPointerException here. Idling then runs
        // what the listener posted, such as showing a dialog.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theNightClockSetAlarmAndSettingsItemsOpenTheirScreens() {
        AboutActivity menu = startMenu();
        tap(menu.findViewById(R.id.text_night_clock));
        // Each tap is expected to start one activity; getNextStartedActivity takes it off the
        // queue, so each check sees only the item just tapped.
        assertEquals(NightClockActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        tap(menu.findViewById(R.id.text_set_alarm));
        assertEquals(AlarmsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        tap(menu.findViewById(R.id.text_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRateItemsShowTheRateDialogWhoseRateButtonOpensTheStorePage() {
        AboutActivity menu = startMenu();
        tap(menu.findViewById(R.id.text_rate));
        RateApp rateApp = (RateApp) ShadowDialog.getLatestDialog();
        assertTrue(rateApp.isShowing());
        // The rate button starts the store page from the application context and closes the
        // dialog, which is why the intent is read from the app rather than the menu.
        rateApp.findViewById(R.id.btn_rate).performClick();

        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.obrevo.leddigitalclock"), store.getData());
        assertFalse(rateApp.isShowing());

        click(Robolectric.buildActivity(SettingsActivity.class).setup().get(), "rate_us");
        rateApp = (RateApp) ShadowDialog.getLatestDialog();
        // Later only closes the dialog; no activity is started.
        rateApp.findViewById(R.id.btn_later).performClick();
        assertFalse(rateApp.isShowing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backOnTheMenuRunsTheReviewAndCloses() {
        AboutActivity menu = startMenu();
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void removeAdsStaysUntilTheProductIsBoughtThenLeavesTheMenuAndTheSettings() {
        AboutActivity menu = startMenu();
        View removeAds = menu.findViewById(R.id.text_remove_ads);
        // Lets the menu's posted startup work finish before the first tap.
        shadowOf(Looper.getMainLooper()).idle();
        tap(removeAds);
        // With nothing bought, the tap leaves the item shown.
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertFalse(IAPManager.isPurchased(app, "remove_ads"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((PreferenceCategory) settings.findPreference("bottomCategory")).findPreference("remove_ads"));

        // Once the product is marked bought, the next tap hides the item and IAPManager reports it
        // as bought.
        BillingClient.markPurchased("remove_ads");
        tap(removeAds);
        assertEquals(View.INVISIBLE, removeAds.getVisibility());
        assertTrue(IAPManager.isPurchased(app, "remove_ads"));

        // A fresh settings screen is built, since the check is that a screen made after the
        // purchase no longer holds the entry.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ((PreferenceCategory) settings.findPreference("bottomCategory")).findPreference("remove_ads"));
    }

    /** Waits for the location lookup the menu starts, then for what it posts. */
    private static ViewGroup bannerAreaAfterTheLookup(AboutActivity menu) throws Exception {
        Field inProgress = LocationFinder.class.getDeclaredField("isInProgress");
        inProgress.setAccessible(true);
        // Polls the flag every 50 ms for at most 100 rounds, about five seconds, and then goes on
        // even if the lookup is still running.
        for (int i = 0; i < 100 && (boolean) inProgress.get(null); i++) {
            Thread.sleep(50);
        }
        // Runs what the finished lookup posted to the main thread, such as adding the banner view.
        shadowOf(Looper.getMainLooper()).idle();
        return menu.findViewById(R.id.bannerAdView);
    }

    @Test
    public void theDirectDealShowsInTheBannerAreaForKoreaOnlyAndOpensItsLink() throws Exception {
        // Under the default qualifiers the banner area stays empty.
        assertEquals(0, bannerAreaAfterTheLookup(startMenu()).getChildCount());

        // Applies to configurations created from here on, so the second menu runs as Korean in
        // Korea.
        RuntimeEnvironment.setQualifiers("ko-rKR");
        AboutActivity menu = startMenu();
        ViewGroup bannerArea = bannerAreaAfterTheLookup(menu);
        assertEquals(1, bannerArea.getChildCount());
        // Clicking the single child is expected to start a view intent whose host is then checked.
        bannerArea.getChildAt(0).performClick();
        Intent deal = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, deal.getAction());
        assertEquals("link.coupang.com", deal.getData().getHost());
    }

    @Test
    public void thePrivacyPolicyOpensInTheBrowser() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "privacy_policy");
        Intent policy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(Uri.parse("http://clockapp.example/privacy.html"), policy.getData());
    }
}
