package ca.zalvorio.hattrick.library.airship;

import com.urbanairship.UAirship;

/**
 * The app's one way to the push service: the notification switch and the user that pushes are
 * addressed to.
 */
public class AirshipHelper {

    private AirshipHelper() {
    }

    public static boolean isPushEnabled() {
        return UAirship.shared().getPushManager().getUserNotificationsEnabled();
    }

    public static void enablePush() {
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
    }

    public static void disablePush() {
        UAirship.shared().getPushManager().setUserNotificationsEnabled(false);
    }

    public static void identifyUser(String uuid) {
        UAirship.shared().getContact().identify(uuid);
    }

    public static void resetCurrentUser() {
        UAirship.shared().getContact().reset();
    }
}
