// Stand-in for the push SDK's Play-services check: a push service can't be had here, so the
// store counts as available and there is never an error to handle.
package com.urbanairship.google;

import android.content.Context;

public class PlayServicesUtils {

    public static boolean isGooglePlayStoreAvailable(Context context) {
        return true;
    }

    public static void handleAnyPlayServicesError(Context context) {
    }
}
