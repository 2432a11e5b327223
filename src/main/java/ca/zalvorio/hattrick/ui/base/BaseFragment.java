/*
 * Fragment base with the same lifecycle wiring as BaseActivity: an EventBridge over this fragment
 * from onCreate to onDestroy, and bus registration plus the allowsUIChanges flag between onResume
 * and onPause. Screen logging is off unless a subclass overrides shouldLogScreen. When it is on,
 * the logged name joins the host activity's screen name to the fragment's own.
 */
package ca.zalvorio.hattrick.ui.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.library.BusProvider;
import ca.zalvorio.hattrick.library.EventBridge;

public class BaseFragment extends Fragment implements EventBridge.LifeCycleState {

    //region Static
    private static final String TAG = BaseFragment.class.getSimpleName();
    //endregion

    //region Fields
    boolean mAllowsUIChanges = false;
    protected EventBridge mEventBridge;
    //endregion

    //region Overridden Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");
        mEventBridge = new EventBridge(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");
        BusProvider.getInstance().register(this);
        mAllowsUIChanges = true;
        // As in BaseActivity, the flag is set before consumeEvents, so the bridge sees this
        // fragment as accepting UI changes during that call.
        mEventBridge.consumeEvents();

        if (shouldLogScreen()) {
            final String screenName = getCombinedScreenName();
            // A detached fragment has no activity, and then no screen is logged.
            if (getActivity() != null) {
                App.sAppContext.getAnalytics().setCurrentScreen(getActivity(), screenName, null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.d(TAG, "onPause");
        BusProvider.getInstance().unregister(this);
        mAllowsUIChanges = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.d(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "onDestroy");
        mEventBridge = null;
    }

    @Override
    public boolean allowsUIChanges() {
        return mAllowsUIChanges;
    }
    //endregion

    //region Helper Methods
    private String getCombinedScreenName() {
        final String fragmentScreenName = getScreenName();
        final FragmentActivity activity = getActivity();
        final String activityScreenName;
        // Example: a TeamFragment inside a BaseActivity subclass named MainActivity yields
        // "MainActivity - TeamFragment"; in any other host it yields just "TeamFragment".
        if (activity instanceof BaseActivity) {
            activityScreenName = ((BaseActivity) activity).getScreenName() + " - ";
        } else {
            activityScreenName = "";
        }

        return activityScreenName + fragmentScreenName;
    }

    protected String getScreenName() {
        return getClass().getSimpleName();
    }

    /**
     * Unlike BaseActivity, which logs by default, fragments must opt in.
     */
    protected boolean shouldLogScreen() {
        return false;
    }
    //endregion
}
