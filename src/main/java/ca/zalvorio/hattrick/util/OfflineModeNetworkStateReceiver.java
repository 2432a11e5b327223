/*
 * Posts a data-free NetworkStateChangeEvent on the app's event bus whenever a connectivity change
 * broadcast arrives while the receiver is enabled; enable and disable switch it through the base
 * class.
 */
package ca.zalvorio.hattrick.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import ca.zalvorio.hattrick.library.BusProvider;

public class OfflineModeNetworkStateReceiver extends BaseNetworkStateReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isEnabled comes from the base class; the null check on action comes first so that equals
        // is never called on null.
        if(isEnabled() && action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            BusProvider.getInstance().post(NetworkStateChangeEvent.create());
        }
    }

    public static void enable() {
        enable(true, OfflineModeNetworkStateReceiver.class);
    }

    public static void disable() {
        enable(false, OfflineModeNetworkStateReceiver.class);
    }

    public static class NetworkStateChangeEvent {
        public static NetworkStateChangeEvent create() {
            return new NetworkStateChangeEvent();
        }
    }
}
