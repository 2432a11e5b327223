/*
 * Base receiver that switches a receiver component on or off through PackageManager and reports
 * its own enabled state, so a subclass can stop receiving broadcasts while it has nothing to do.
 */
package ca.zalvorio.hattrick.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import ca.zalvorio.hattrick.App;

public abstract class BaseNetworkStateReceiver extends BroadcastReceiver {

    /**
     * Changes the enabled state of componentClass, not of the caller. DONT_KILL_APP keeps the
     * running process alive while the state changes.
     */
    protected static void enable(boolean enabled, Class componentClass) {
        Context context = App.sAppContext;
        PackageManager pm = context.getPackageManager();
        ComponentName receiver = new ComponentName(context.getApplicationContext(), componentClass);
        if (enabled) {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Uses getClass(), so it checks the concrete subclass. A component still in the default state
     * returns COMPONENT_ENABLED_STATE_DEFAULT and is reported as not enabled.
     */
    protected boolean isEnabled() {
        Context context = App.sAppContext;
        PackageManager pm = context.getPackageManager();
        ComponentName receiver = new ComponentName(context.getApplicationContext(), getClass());
        return pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}
