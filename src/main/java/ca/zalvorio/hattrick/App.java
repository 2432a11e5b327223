/*
 * Sets up process-wide state when the application starts: crash reporting, a default language
 * setting, two database sessions, a foreground flag and a connectivity receiver. onCreate fixes
 * the order of these steps, and other classes reach the results through the public static fields
 * sAppContext, mDaoSession and mLocalDaoSession. Those fields stay null until onCreate has
 * assigned them, so any code that reads them must run after the application object is created.
 * Analytics is created lazily through getAnalytics rather than in onCreate.
 */
package ca.zalvorio.hattrick;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import ca.zalvorio.hattrick.data.gen.DaoMaster;
import ca.zalvorio.hattrick.data.gen.DaoSession;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.DatabaseUpgradeHelper;
import ca.zalvorio.hattrick.util.DownloadService;
import ca.zalvorio.hattrick.util.OfflineModeNetworkStateReceiver;
import ca.zalvorio.hattrick.util.Util;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class App extends MultiDexApplication {

    /**
     * Static handle to the running application, assigned in onCreate; LogHelper reads it in its
     * static initializer, so it must be set before that class is first used.
     */
    public static App sAppContext;

    private FirebaseAnalytics mFirebaseAnalytics;

    /*
    * Shared Preferences: Application Settings
    * */
    public static final String SHARED_PREF_KEY = "ca.zalvorio.hattrick";
    /*
    * Shared Preferences for permanent settings
    * */
    public static final String SHARED_PREF_KEY_PERMANENT = SHARED_PREF_KEY + ".permanent";

    public static final String PREFS_SETTING_LANGUAGE = "PREFS_SETTING_LANGUAGE";
    public static final String PREFS_SETTING_CELLULAR = "PREFS_SETTING_CELLULAR";

    public static final String PREFS_DAY_SUBSCRIPTION_CHECKED = "PREFS_DAY_SUBSCRIPTION_CHECKED";

    public static final String FILE_DIRECTORY = "HockeyFiles";
    public static final String PREFS_FILE_DIRECTORY_APPEND_KEY = "PREFS_FILE_DIRECTORY_APPEND_KEY";

    public static final String PERM_PREFS_SETTING_OLD_CURRENT_USER_UUID = "PERM_PREFS_SETTING_OLD_CURRENT_USER_UUID";

    public static final String PREFS_FAVOURITE_COUNT = "PREFS_FAVOURITE_COUNT";

    /*
    * Database Connections
    * */
    private static final String DB_NAME = "hattrick.db";
    /**
     * Session for the main database file; null until startDB runs in onCreate.
     */
    public static DaoSession mDaoSession;

    private static final String DB_LOCAL_NAME = "hattricklocal.db";
    /**
     * Separate session for the second database file, opened by startLocalDB right after the main
     * one.
     */
    public static DaoSession mLocalDaoSession;

    public static final int SECTION_COACH_ID = 1;
    public static final int SECTION_FEATURED_ID = 2;
    public static final int SECTION_PLAYER_ID = 3;
    public static final int SECTION_LEARNING_ID = 4;

    /**
     * Written only by the process lifecycle observer: true between a process-level start and stop,
     * false before the first start.
     */
    public boolean isAppInForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();

        /* if crashlytics is enabled, turn on collection */
        if (getResources().getBoolean(R.bool.crashlytics_enabled)) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }

        // Assigned after crash collection is configured but before the preferences, databases and
        // logging below run.
        sAppContext = this;

        /* Setup Persistent Settings */
        SharedPreferences prefs = Util.getPrefs();

        /* Check if Language is set, default to locale */
        if (!prefs.contains(PREFS_SETTING_LANGUAGE)) {
            // Only written when the key is missing, so a language chosen earlier survives
            // restarts; on an English device the stored value is the language code "en".
            prefs.edit().putString(PREFS_SETTING_LANGUAGE, Locale.getDefault().getLanguage()).apply();
        }

        // Both databases are opened synchronously on the main thread during startup, before the
        // signed-in user is looked up below.
        startDB();

        startLocalDB();

        if (getResources().getBoolean(R.bool.crashlytics_enabled)) {
            // When a user is signed in, crash reports and analytics events are tagged with that
            // user's numeric id as a string; with no user, neither id is set.
            User currentUser = User.getSignedInUser();
            if (currentUser != null) {
                FirebaseCrashlytics.getInstance().setUserId(Long.toString(currentUser.getId()));
                getAnalytics().setUserId(Long.toString(currentUser.getId()));
            }
        }

        setUpLifecycleObserver();

        DownloadService.cleanup();

        /* If it's a local flavour, hide Picasso indicators */
        if (getResources().getBoolean(R.bool.is_local)) {
            Picasso.get().setIndicatorsEnabled(false);
        }

        /* register for network state receiver */
        getApplicationContext().registerReceiver(new OfflineModeNetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void startDB() {
        // Same helper class as startLocalDB; only the file name differs, which yields an
        // independent database and session.
        DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(this, DB_NAME, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        mDaoSession = daoMaster.newSession();
    }

    private void startLocalDB() {
        DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(this, DB_LOCAL_NAME, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        mLocalDaoSession = daoMaster.newSession();
    }

    private void setUpLifecycleObserver() {
        // Registered on the process-wide lifecycle, so the flag follows the whole app rather than
        // any single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStart(owner);
                isAppInForeground = true;
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStop(owner);
                isAppInForeground = false;
            }
        });
    }

    /**
     * Synchronized so concurrent first calls create only one analytics instance; later calls
     * return the cached one.
     */
    public synchronized FirebaseAnalytics getAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }
}
