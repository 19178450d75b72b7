/*
 * Shows a bare ProgressBar for PROGRESS_MILLIS (one second), then runs the statically registered
 * listener and closes. The listener is read and cleared before it runs, so each registration fires
 * at most once.
 */
package com.obrevo.leddigitalclock;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * Shows a progress indicator for a moment before an interstitial, then runs the listener set by
 * setProgressFinishListener and finishes.
 */
public class StartProgressAdActivity extends Activity {

    public interface ProgressFinishListener {
        void onProgressFinish();
    }

    private static final long PROGRESS_MILLIS = 1000;

    /**
     * Static and shared by all instances, so it must be set before the activity starts.
     */
    private static ProgressFinishListener progressFinishListener;

    public static void setProgressFinishListener(ProgressFinishListener listener) {
        progressFinishListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Cleared before the call, so the listener cannot run a second time even if this code
            // runs again.
            ProgressFinishListener listener = progressFinishListener;
            progressFinishListener = null;
            if (listener != null) {
                listener.onProgressFinish();
            }
            finish();
        }, PROGRESS_MILLIS);
    }
}
