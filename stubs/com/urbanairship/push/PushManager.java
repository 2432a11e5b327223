// Stand-in for the push SDK's push switch: a push service can't be had here.
package com.urbanairship.push;

public class PushManager {

    private boolean mEnabled;

    public boolean getUserNotificationsEnabled() {
        return mEnabled;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
