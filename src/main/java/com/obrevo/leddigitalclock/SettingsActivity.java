/*
 * Builds the preference screen from R.xml.settings on the "DIGITAL_CLOCK_LED" preferences file and
 * fills the "Datesize" list with today's date in each format. It wires the rate, privacy and
 * remove-ads entries. An IAPManager drives the remove-ads entry: a click starts a purchase, and a
 * successful result removes the entry from "bottomCategory".
 */
package com.obrevo.leddigitalclock;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.ellevio.dialog.Rate;
import com.obrevo.ads.AdsProxy;
import com.obrevo.iap.IAPManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {
    private IAPManager iapManager;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window and its views are created with this theme.
        setTheme(android.R.style.Theme_Holo_DialogWhenLarge_NoActionBar);

        super.onCreate(savedInstanceState);

        // Has to come before addPreferencesFromResource so the inflated preferences read and write
        // this named file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("DIGITAL_CLOCK_LED");
        addPreferencesFromResource(R.xml.settings);

        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so January comes back as 0 and becomes 1 here.
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);

        ListPreference listPreference = (ListPreference) findPreference("Datesize");

        List<String> entries = new ArrayList<>();
        List<String> entryValues = new ArrayList<>();

        // Codes -1 through 11 give 13 entries. Each entry is the current date rendered with that
        // code, and its stored value is the code itself; for example, code 3 is saved as "3".
        for(int i = -1; i <= 11; i++) {
            entries.add(DigitalClock.formatDate(String.valueOf(i), day, month, year, DigitalClock.monthToString(getApplicationContext(), month)));
            entryValues.add(String.valueOf(i));
        }

        listPreference.setEntries(entries.toArray(new String[11]));
        listPreference.setEntryValues(entryValues.toArray(new String[11]));

        findPreference("rate_us").setOnPreferenceClickListener(preference -> {
            try {
                Rate.showDialogAppReview(SettingsActivity.this);
                return  true;
            } catch (ActivityNotFoundException neglect) {
                // Returning false reports the click as unhandled when ActivityNotFoundException
                // escapes.
                return  false;
            }

        });

        findPreference("privacy_policy").setOnPreferenceClickListener(preference -> {
            try {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://clockapp.example/privacy.html"));
                startActivity(intent);

                return  true;
            } catch (ActivityNotFoundException neglect) {
                return  false;
            }

        });


        PreferenceCategory category = (PreferenceCategory) findPreference("bottomCategory");
        final Preference removeAdsPreference = findPreference("remove_ads");
        removeAdsPreference.setOnPreferenceClickListener(preference -> {
            // iapManager is assigned further down in onCreate, but clicks arrive only after
            // onCreate returns; the null check covers clicks after onDestroy.
            if (iapManager != null) iapManager.purchase();
            return true;
        });

        iapManager = new IAPManager(this,"remove_ads", isSuccess -> {
                    if (isSuccess) {
                        category.removePreference(removeAdsPreference);
                    }
                });

        // An interstitial is requested every time this screen is created.
        AdsProxy.showInterstitial(this);
    }


    @Override
    protected void onDestroy() {
        if (iapManager != null) {
            iapManager.onDestroy();
            iapManager = null;
        }
        super.onDestroy();
    }
}
