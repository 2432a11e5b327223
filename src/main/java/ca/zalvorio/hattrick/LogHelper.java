/*
 * Writes log messages to Logcat only when the installed app is debuggable, and for errors also
 * sends them to Crashlytics when the crashlytics_enabled resource flag is true. Both flags are
 * computed once and cached in static fields. Any call with a null tag or message is dropped
 * entirely. Because the static initializer reads App.sAppContext, this class must not be loaded
 * before App.onCreate has assigned it.
 */
package ca.zalvorio.hattrick;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

public class LogHelper {

    private static final String TAG = LogHelper.class.getSimpleName();

    /**
     * Null means not yet computed; isDebug fills it on first use.
     */
    private static Boolean sIsDebug = null;
    /**
     * Read once at class load; a later change to the resource has no effect for the life of the
     * process.
     */
    private static Boolean sIsCrashlyticsEnabled = App.sAppContext.getResources().getBoolean(R.bool.crashlytics_enabled);

    private LogHelper() {}

    /**
     * Tests the FLAG_DEBUGGABLE bit of the application flags and caches the result, so only the
     * first call queries ApplicationInfo.
     */
    private static Boolean isDebug() {
        if (sIsDebug == null) {
            ApplicationInfo appInfo = App.sAppContext.getApplicationInfo();
            sIsDebug = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        return sIsDebug;
    }

    /**
     * With Crashlytics enabled, writes a breadcrumb line of the form "tag msg" and records a
     * non-fatal report.
     */
    public static void e(@Nullable String tag, @Nullable String msg) {
        if (tag != null && msg != null) {
            if (isDebug()) {
                Log.e(tag, msg);
            }

            if (sIsCrashlyticsEnabled) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log(tag + " " + msg);
                // No throwable is available, so a new Exception carrying the message is recorded;
                // its stack trace points at this method.
                crashlytics.recordException(new Exception(msg));
            }
        }
    }

    /**
     * The throwable is recorded as-is, keeping its own stack trace; in debug builds only its
     * toString, not its stack trace, goes to Logcat.
     */
    public static void e(@Nullable String tag, @Nullable String msg, @NonNull Throwable throwable) {
        if (tag != null && msg != null) {
            if (isDebug()) {
                Log.e(tag, msg);
                Log.e(tag, throwable.toString());
            }

            if (sIsCrashlyticsEnabled) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log(tag + " " + msg);
                crashlytics.recordException(throwable);
            }
        }
    }

    public static void e(@Nullable String tag, @Nullable String msg, @Nullable Map<String, String> data) {
        if (tag != null && msg != null) {
            if (isDebug()) {
                Log.e(tag, msg);
            }

            if (sIsCrashlyticsEnabled) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

                // Each map entry becomes a Crashlytics custom key, set before the report is
                // recorded so the values accompany it; a null map adds no keys.
                if (data != null) {
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        crashlytics.setCustomKey(entry.getKey(), entry.getValue());
                    }
                }

                crashlytics.log(tag + " " + msg);
                crashlytics.recordException(new Exception(msg));
            }
        }
    }

    /**
     * Combines the two variants above: custom keys from the map, then the breadcrumb, then the
     * caller's throwable.
     */
    public static void e(@Nullable String tag, @Nullable String msg, @NonNull Throwable throwable, @Nullable Map<String, String> data) {
        if (tag != null && msg != null) {
            if (isDebug()) {
                Log.e(tag, msg);
                Log.e(tag, throwable.toString());
            }

            if (sIsCrashlyticsEnabled) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                if (data != null) {
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        crashlytics.setCustomKey(entry.getKey(), entry.getValue());
                    }
                }

                crashlytics.log(tag + " " + msg);
                crashlytics.recordException(throwable);
            }
        }
    }

    /**
     * This level and the ones below write to Logcat only in debuggable builds and never reach
     * Crashlytics.
     */
    public static void w(@Nullable String tag, @Nullable String msg) {
        if (isDebug() && tag != null && msg != null) {
            Log.w(tag, msg);
        }
    }

    public static void d(@Nullable String tag, @Nullable String msg) {
        if (isDebug() && tag != null && msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void v(@Nullable String tag, @Nullable String msg) {
        if (isDebug() && tag != null && msg != null) {
            Log.v(tag, msg);
        }
    }

    public static void i(@Nullable String tag, @Nullable String msg) {
        if (isDebug() && tag != null && msg != null) {
            Log.i(tag, msg);
        }
    }

}
