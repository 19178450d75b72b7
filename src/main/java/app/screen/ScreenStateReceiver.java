/*
 * Feeds screen state to a ScreenMonitor: a user-present broadcast records true, a screen-off
 * broadcast records false, and any other action changes nothing.
 */
package app.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenStateReceiver extends BroadcastReceiver {
    final ScreenMonitor screenMonitor;

    /**
     * The callbacks argument is not stored; only the monitor is kept.
     */
    ScreenStateReceiver(ScreenMonitor screenMonitor, ReceiverCallbacks callbacks) {
        this.screenMonitor = screenMonitor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            ScreenMonitor.setScreenState(this.screenMonitor, true);
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            ScreenMonitor.setScreenState(this.screenMonitor, false);
        }
    }
}
