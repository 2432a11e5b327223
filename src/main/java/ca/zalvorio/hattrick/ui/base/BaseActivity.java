/*
 * Base for the app's activities. onCreate applies the chosen language, creates an EventBridge over
 * this activity and checks the subscription at most once a day. onResume registers with the bus,
 * sets the UI-change flag, calls consumeEvents on the bridge and logs the screen, and onPause
 * undoes the registration and clears the flag. The toolbar is looked up lazily after
 * setContentView and installed as the support action bar, then given a menu home indicator in
 * onPostCreate. Permission requests are de-duplicated through a set that is carried across
 * recreation in the saved state.
 */
package ca.zalvorio.hattrick.ui.base;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.subscription.SubscriptionCall;
import ca.zalvorio.hattrick.library.AuthTokenStore;
import ca.zalvorio.hattrick.library.BusProvider;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.ui.CardProps;
import ca.zalvorio.hattrick.util.Language;
import ca.zalvorio.hattrick.util.Util;

import com.urbanairship.google.PlayServicesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseActivity extends AppCompatActivity implements EventBridge.LifeCycleState {

    //region Static
    private static final String PERMISSIONS_KEY = "permissions key";

    private static final String TAG = BaseActivity.class.getSimpleName();
    //endregion

    //region Fields

    /* Views */
    private Toolbar mActionBarToolbar;
    private ProgressBar mProgressBar;

    /* Essentials */
    boolean mAllowsUIChanges = false;
    /**
     * Created in onCreate and set to null in onDestroy, so it is usable only between those two
     * callbacks.
     */
    protected EventBridge mEventBridge;
    /**
     * Permissions whose request has been sent but whose result has not arrived yet;
     * requestPermission uses it so the same request is not sent twice.
     */
    private Set<String> mRequestedPermissions = new HashSet<>();
    //endregion

    //region Overridden Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before anything else in onCreate resolves resources, so later lookups use the
        // locale from Language.getCurrentLanguage().
        changeLanguage();

        mEventBridge = new EventBridge(this);

        LogHelper.d(TAG, "onCreate");

        // Must come after the bridge is created, because the SubscriptionCall is built with
        // mEventBridge.
        checkSubscription();

        CardProps.resetCardProps();

        // On recreation, requests that were still pending when state was saved are restored, so
        // requestPermission will not resend them.
        if (savedInstanceState != null) {
            final ArrayList<String> permissionsList = savedInstanceState.getStringArrayList(PERMISSIONS_KEY);
            if (permissionsList != null) {
                mRequestedPermissions.addAll(permissionsList);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(PERMISSIONS_KEY, new ArrayList<>(mRequestedPermissions));
        super.onSaveInstanceState(outState);
    }

    protected void checkSubscription() {
        final String accessToken = AuthTokenStore.retrieveAuthToken();
        // Without a stored token no check is made and the stored day is left unchanged.
        if (accessToken != null) {

            // Only check the subscription once per day
            final int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            final int previousDay = Util.getPrefs().getInt("PREFS_DAY_SUBSCRIPTION_CHECKED", 0);

            // Example: stored 45 and today 45 skips the call; today 46 sends it and stores 46. The
            // default 0 never matches a DAY_OF_YEAR value, which starts at 1, so the first check
            // with a token always runs.
            if (currentDay != previousDay) {
                new SubscriptionCall(mEventBridge).getSubscription();
                Util.getPrefs().edit().putInt("PREFS_DAY_SUBSCRIPTION_CHECKED", currentDay).apply();
            }
        }
    }

    protected final void changeLanguage() {
        final Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = Language.getCurrentLanguage().getLocale();
        res.updateConfiguration(conf, dm);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (PlayServicesUtils.isGooglePlayStoreAvailable(this)) {
            PlayServicesUtils.handleAnyPlayServicesError(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        LogHelper.d(TAG, "onPostCreate");
        // Installs the toolbar as the support action bar when the layout has one, so
        // getSupportActionBar below can return it; a null action bar just skips the indicator
        // setup.
        getActionBarToolbar();
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_menu);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");
        BusProvider.getInstance().register(this);
        // The flag is set before consumeEvents, so the bridge, which was given this activity as
        // its LifeCycleState, sees allowsUIChanges() as true during that call.
        mAllowsUIChanges = true;
        mEventBridge.consumeEvents();

        if (shouldLogScreen()) {
            App.sAppContext.getAnalytics().setCurrentScreen(this, getScreenName(), null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.d(TAG, "onPause");
        BusProvider.getInstance().unregister(this);
        // From here until the next onResume, allowsUIChanges() reports false.
        mAllowsUIChanges = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
        mEventBridge = null;
    }

    @Override
    public boolean allowsUIChanges() {
        return mAllowsUIChanges;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        getActionBarToolbar();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] appPermissions, @NonNull int[] grantResults) {
        // Each permission in the result is cleared whatever its grant result, so a later
        // requestPermission can ask for it again.
        for (String appPermission : appPermissions) {
            mRequestedPermissions.remove(appPermission);
        }
    }
    //endregion

    //region Helper Methods
    protected boolean shouldLogScreen() {
        return true;
    }

    /**
     * Cached after the first successful lookup; while the layout has no toolbar, the lookup is
     * repeated on every call.
     */
    protected Toolbar getActionBarToolbar() {
        if (mActionBarToolbar == null) {
            mActionBarToolbar = findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    protected ProgressBar getActionBarProgressBar() {
        if (mProgressBar == null) {
            mProgressBar = findViewById(R.id.toolbar_actionbar_progress_spinner);
        }
        return mProgressBar;
    }

    protected void showToolbarProgress(final boolean show) {
        // Requires the current layout to contain the spinner, since getActionBarProgressBar
        // returns null otherwise.
        getActionBarProgressBar().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Also used by BaseFragment as the prefix of its combined screen name.
     */
    public String getScreenName() {
        return getClass().getSimpleName();
    }

    public void requestPermission(final String permission, final int requestCode) {
        if (!mRequestedPermissions.contains(permission)) {
            mRequestedPermissions.add(permission);
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }
    //endregion
}
