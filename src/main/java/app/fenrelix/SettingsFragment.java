/*
 * Preference screen stored in the same "DIGITAL_CLOCK_LED" file that ClockRenderer listens to, so
 * changes made here reach the renderer through its listener. onCreatePreferences loads the layout,
 * fills the date-format list with today's date in each format and wires the click handlers;
 * onResume removes purchase items for premium users and sets the support summary. The smart panel
 * checkbox starts SmartControlPanelService directly when the host activity reports the permission;
 * otherwise it unchecks itself and asks the activity's requester. newInstance can flag the smart
 * panel category to be scrolled to and blinked once after the view is created.
 */
package app.fenrelix;

import logging.AppLog;
import permission.PermissionProvider;
import util.PremiumUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.thebluealliance.spectrum.SpectrumPreferenceCompat;
import com.obrevo.leddigitalclock.smartpanel.SmartControlPanelService;
import com.obrevo.leddigitalclock.view.BlinkCategory;
import com.obrevo.leddigitalclock.view.BlinkPreference;
import com.zipoapps.permissions.PermissionRequester;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Set in onAttach only when the host implements PermissionProvider; while null, the smart
     * panel checkbox cannot start the service.
     */
    private PermissionProvider permissionProvider;

    /**
     * The flag is read and then removed in onViewCreated.
     */
    public static SettingsFragment newInstance(boolean openSmartControlCategory) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("highlightSmartControl", openSmartControlCategory);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns early when the fragment has no activity or no permission provider.
     */
    private void startSmartPanelOrRequestPermission() {
        Context context = getActivity();
        if (context == null) {
            AppLog.log("Context was null");
            return;
        }

        if (permissionProvider == null) {
            AppLog.log("Permission manager not provided. Skipping handle method");
            return;
        }

        final PermissionRequester requester = permissionProvider.getPermissionRequester();

        if (permissionProvider.hasPermission()) {
            SmartControlPanelService.start(context);
        } else {
            @Nullable CheckBoxPreference preference = findPreference("smartPanelKey");
            if (preference == null) return;
            // Unchecks the box so it stays off while the permission is missing.
            preference.setChecked(false);

            // Re-checks the preference and starts the panel once the permission is granted
            requester.r(
                    (granted) -> enableSmartPanel(preference, context, granted)
            );

            // Called after the callback is handed to the requester and before requester.k().
            PremiumUtils.prepareForPermissionRequest();

            requester.k();
        }
    }

    /**
     * Static, so the callback keeps no reference to the fragment; it checks the box and starts the
     * service without reading the third argument.
     */
    private static void enableSmartPanel(
            @NonNull CheckBoxPreference preference,
            @NonNull Context context,
            @NonNull PermissionRequester requester
    ) {
        preference.setChecked(true);
        SmartControlPanelService.start(context);
    }

    /**
     * Returning true marks the click as handled.
     */
    private boolean showRateDialog(Preference preference) {
        PremiumUtils.showRateDialog(getChildFragmentManager());
        return true;
    }

    private boolean openRemoveAds(Preference preference) {
        PremiumUtils.showPremiumOffering(requireActivity(), "settings_remove_ads");
        return true;
    }

    /**
     * Acts only when the click left the box checked; unchecking starts nothing here.
     */
    private boolean onSmartPanelToggled(@NonNull CheckBoxPreference pref, Preference preference) {
        if (pref.isChecked()) startSmartPanelOrRequestPermission();
        return true;
    }

    /**
     * Blinks the preference if it is either of the two custom types; others are left alone.
     */
    private static void startBlinking(Preference preference) {
        if (preference instanceof BlinkPreference) {
            ((BlinkPreference) preference).blink();
        }
        if (preference instanceof BlinkCategory) {
            ((BlinkCategory) preference).blink();
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Spectrum colour preferences open their own picker dialog; all others use the default
        // dialog.
        if (!SpectrumPreferenceCompat.onDisplayPreferenceDialog(preference, this)) super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PermissionProvider) {
            this.permissionProvider = (PermissionProvider) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        PreferenceGroup bottomCategory = findPreference("bottomCategory");

        if (PremiumUtils.hasPremium()) {
            // Each removal is guarded by a presence check, so later resumes don't try to remove
            // the same item again.
            if (bottomCategory.findPreference("remove_ads") != null)
                bottomCategory.removePreference(findPreference("remove_ads"));
            if (bottomCategory.findPreference("banner_container") != null)
                bottomCategory.removePreference(findPreference("banner_container"));
        }

        // The summary depends on the premium status
        Preference customerSupport = findPreference("customer_support");
        if (customerSupport != null) {
            @StringRes final int summary;
            // Chosen on every resume, so a change in premium status shows after returning to the
            // screen.
            if (PremiumUtils.hasPremium()) summary = 2131886456;
            else summary = 2131886278;

            customerSupport.setSummary(getString(summary));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            if (args.getBoolean("highlightSmartControl", false)) {
                highlightPreference("smartPanelCategory");
                // Removing the key stops a later view creation from highlighting again.
                args.remove("highlightSmartControl");
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must be set before the layout is loaded so every preference reads and writes the file
        // the renderer listens to.
        getPreferenceManager().setSharedPreferencesName("DIGITAL_CLOCK_LED");

        addPreferencesFromResource(2132082696);

        Calendar now = Calendar.getInstance();

        int date = now.get(Calendar.DATE);
        int mon = now.get(Calendar.MONTH) + 1;
        int year = now.get(Calendar.YEAR);

        ListPreference dateSize = findPreference("Datesize");

        List<String> preferenceEntries = new ArrayList<>();
        List<String> preferenceValues = new ArrayList<>();

        // Shows today's date in each of the eleven formats
        for (int i = 1; i <= 11; i++) {
            preferenceEntries.add(ClockRenderer.formatDate(
                    String.valueOf(i), date, mon, year,
                    ClockRenderer.monthName(requireContext().getApplicationContext(), mon)
            ));
            preferenceValues.add(String.valueOf(i));
        }

        dateSize.setEntries(preferenceEntries.toArray(new String[11]));
        dateSize.setEntryValues(preferenceValues.toArray(new String[11]));

        findPreference("rate_us").setOnPreferenceClickListener(this::showRateDialog);
        findPreference("remove_ads").setOnPreferenceClickListener(this::openRemoveAds);

        CheckBoxPreference smartPanelPreference = findPreference("smartPanelKey");
        if (smartPanelPreference != null) {
            smartPanelPreference.setOnPreferenceClickListener(
                    (preference -> onSmartPanelToggled(smartPanelPreference, preference))
            );

            // onAttach runs before onCreatePreferences, so a missing permission shows the box
            // unchecked.
            if (permissionProvider != null) {
                if (!permissionProvider.hasPermission()) smartPanelPreference.setChecked(false);
            }
        }
    }

    private void highlightPreference(String key) {
        @Nullable Preference preference = findPreference(key);
        if (preference == null) return;

        scrollToPreference(preference);

        // Blinking is posted to the list view's queue so it runs after the scroll request rather
        // than during this call.
        getListView().post(() -> startBlinking(preference));
    }
}
