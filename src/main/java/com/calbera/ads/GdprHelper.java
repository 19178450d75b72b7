/*
 * Collects callbacks that wait for an ad-consent answer and answers them all at once. Callers
 * register through withListener, which creates the shared instance on first use, and then call
 * initialise. If a status is already cached, the queued listeners fire straight away. Otherwise it
 * asks ConsentInformation for an update and, only for an EEA-or-unknown location with an UNKNOWN
 * status, loads and shows a ConsentForm. Each outcome ends in callAndDeleteAllListeners, which
 * answers and empties the queue and clears isShowing so a later initialise can run again.
 */
package com.calbera.ads;

import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.calbera.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GdprHelper {

    public interface ConsentListener {
        /**
         * Called when the consent has been determined.
         */
        void onReceived(boolean nonPersonalised);
    }

    private static final String PRIVACY_URL = "http://apps.example/privacy.html";
    private static final String PUBLISHER_ID = "pub-XXXXXXXXXXXXXXXX";

    private static GdprHelper instance;
    private final List<ConsentListener> consentListeners = new ArrayList<>();
    /**
     * Static, so an answer outlives the instance for the whole process; once it holds anything but
     * UNKNOWN, initialise skips the network request.
     */
    private static ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    /**
     * Set at the start of initialise and cleared only when the queue is answered; listeners added
     * meanwhile join the pending round.
     */
    private boolean isShowing = false;
    private ConsentForm consentForm;

    private GdprHelper() {
    }

    private void addListener(ConsentListener listener) {
        consentListeners.add(listener);
    }

    private void callAndDeleteAllListeners() {
        for (ConsentListener currentListener : consentListeners) {
            // True only for NON_PERSONALIZED, so PERSONALIZED and UNKNOWN both report false.
            currentListener.onReceived(consentStatus == ConsentStatus.NON_PERSONALIZED);
        }
        consentListeners.clear();
        isShowing = false;
    }

    private void displayConsentForm(Context context) {

        // The anonymous listener reads the consentForm field, which is assigned by the time load()
        // runs below.
        consentForm = new ConsentForm.Builder(context, getPrivacyUrl())
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        try {
                            consentForm.show();
                        } catch (Throwable e) {
                            // If show throws, waiters still get an answer from the cached status,
                            // which is UNKNOWN here and so false.
                            callAndDeleteAllListeners();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree) {
                        consentStatus = status;
                        callAndDeleteAllListeners();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        callAndDeleteAllListeners();
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load();
    }

    private URL getPrivacyUrl() {
        // Logs and returns null when the constant does not parse.
        URL url = null;
        try {
            url = new URL(PRIVACY_URL);
        } catch (MalformedURLException e) {
            Logger.error(e);
        }
        return url;
    }

    /**
     * Each call adds to the one queue, so a listener registered twice is called twice.
     */
    public static GdprHelper withListener(ConsentListener listener) {
        if (instance == null) {
            instance = new GdprHelper();
        }
        instance.addListener(listener);

        return instance;
    }

    public void initialise(final Context context) {

        // A request is already pending; the listener just queued by withListener is served when
        // that request finishes.
        if (isShowing) {
            return;
        }

        isShowing = true;

        if (consentStatus != ConsentStatus.UNKNOWN) {
            callAndDeleteAllListeners();
            return;
        }

        final ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        String[] publisherIds = {PUBLISHER_ID};

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus status) {
                consentStatus = status;
                boolean inEea =
                        consentInformation.isRequestLocationInEeaOrUnknown();

                // Outside the EEA with UNKNOWN, listeners get false and consentStatus stays
                // UNKNOWN, so the next initialise asks again.
                if (inEea && status == ConsentStatus.UNKNOWN) {
                    displayConsentForm(context);
                } else {
                    callAndDeleteAllListeners();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                callAndDeleteAllListeners();
            }
        });
    }
}
