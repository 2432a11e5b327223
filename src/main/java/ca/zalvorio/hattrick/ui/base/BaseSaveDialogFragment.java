/*
 * Base for save forms shown as a fragment or a dialog. onCreateView inflates a frame with Save and
 * Cancel buttons and passes its container to onCreateSubview, where the subclass adds its fields.
 * A Save click calls save(); only when that returns true is the host's start listener told and the
 * busy state set, which disables both buttons and dismissal. The instance is retained, so the busy
 * flag and listeners survive configuration changes, and onCreateView reapplies the busy state.
 * Completion goes through SaveFinishListener, which nothing here calls; subclasses reach it
 * through the protected field.
 */
package ca.zalvorio.hattrick.ui.base;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.library.BusProvider;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.ui.view.ProgressButton;

public abstract class BaseSaveDialogFragment extends DialogFragment implements EventBridge.LifeCycleState {
    
    //region Static  
    private static final String TAG = BaseSaveDialogFragment.class.getSimpleName();
    //endregion

    //region Fields
    protected SaveFinishListener mSaveFinishListener;
    protected ProgressButton mSaveButton;
    protected Button mCancelButton;
    protected View.OnClickListener mCancelClickListener;
    protected View.OnClickListener mSaveStartClickListener;
    /* Essentials */
    boolean mAllowsUIChanges = false;
    /**
     * Mirrors the last setProgress call; the retained instance keeps it across configuration
     * changes so onCreateView can restore it.
     */
    private boolean mInProgress = false;
    protected EventBridge mEventBridge;
    //endregion

    //region Setup
    public void setOnSaveStartClickListener(final View.OnClickListener listener) {
        mSaveStartClickListener = listener;
    }

    public void setOnSaveFinishListener(final SaveFinishListener listener) {
        mSaveFinishListener = listener;
    }

    /**
     * Works before or after the views exist: an already inflated cancel button gets the listener
     * now, otherwise onCreateView attaches it.
     */
    public void setOnCancelClickListener(final View.OnClickListener listener) {
        mCancelClickListener = listener;
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(mCancelClickListener);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Applies only when the fragment is shown as a dialog.
        return new AppCompatDialog(getActivity(), R.style.AppCompatAlertDialogStyle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "onCreate");

        init();
    }

    protected void init() {
        // Retaining the instance keeps mInProgress and the listeners through configuration
        // changes. A subclass that overrides init must call it, or mEventBridge stays null and
        // onResume fails at consumeEvents.
        setRetainInstance(true);
        mEventBridge = new EventBridge(this);
    }

    //endregion

    //region Overridden Methods    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_save, container, false);
        mSaveButton = layout.findViewById(R.id.fragment_save_button_save);
        mCancelButton = layout.findViewById(R.id.fragment_save_button_cancel);

        mSaveButton.setOnClickListener(new OnSaveClickListener());
        // Attaches null when no cancel listener has been set yet; a later setOnCancelClickListener
        // call fills it in.
        mCancelButton.setOnClickListener(mCancelClickListener);

        onCreateSubview(inflater,(ViewGroup) layout.findViewById(R.id.fragment_save_container), savedInstanceState);

        // Set before the busy check so that setProgress(true) can override it to false while a
        // save runs.
        setCancelable(true);
        // A retained instance rebuilds its views during a save; they keep the save's busy state.
        if (mInProgress) {
            setProgress(true);
        }

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.d(TAG, "onResume");
        BusProvider.getInstance().register(this);
        mAllowsUIChanges = true;
        mEventBridge.consumeEvents();
        if (getActivity() != null) {
            // Unlike BaseFragment, every resume is logged, under the class's simple name alone.
            App.sAppContext.getAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), null);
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
    protected abstract boolean save();
    
    /**
     * Needs the views from onCreateView, since it changes both buttons directly.
     */
    protected final void setProgress(final boolean isProgress) {
        mInProgress = isProgress;
        setCancelable(!isProgress);
        mSaveButton.setSpinning(isProgress);
        mSaveButton.setEnabled(!isProgress);
        mCancelButton.setEnabled(!isProgress);
    }
    
    public abstract void onCreateSubview(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);

    //endregion
    
    //region Listeners
    private class OnSaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A false result leaves the buttons enabled and the host's start listener uncalled.
            if (save()) {
                // The host is told before the busy state is set; BaseSaveActivity's listener uses
                // this to block back and up navigation until the save finishes.
                if (mSaveStartClickListener != null) {
                    mSaveStartClickListener.onClick(v);
                }
                setProgress(true);
            }
        }

    }

    /**
     * Receives whether the save succeeded; BaseSaveActivity finishes only on true and otherwise
     * just clears its saving flag.
     */
    public interface SaveFinishListener {
        void onSaveFinish(boolean wasSaved);
    }
    //endregion
}
