/*
 * Whatever the broadcast's action, each delivery calls zo.i() and then ContextHelper.init with the
 * receiving context.
 */
package app.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.internal.ads.zo;

final class ActionReceiver extends BroadcastReceiver {
    /**
     * Both arguments are discarded, so the receiver keeps no state.
     */
    ActionReceiver(ScreenMonitor screenMonitor, ReceiverOwner owner) {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        zo.i();
        ContextHelper.init(context);
    }
}
