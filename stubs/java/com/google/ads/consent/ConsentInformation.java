// Stand-in for Google's consent SDK. It answers as the SDK does when offline: the update fails,
// posted to the main looper as the SDK answers, and the location counts as unknown.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailedToUpdateConsentInfo("No network connection"));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
