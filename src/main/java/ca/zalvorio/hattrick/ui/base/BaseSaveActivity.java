package ca.zalvorio.hattrick.ui.base;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.util.Util;

/**
 * Hosts a single BaseSaveDialogFragment. Back and Up are blocked while a save is in progress.
 */
public abstract class BaseSaveActivity extends BaseActivity {

    //region Fields
    private boolean mIsSaving = false;
    //endregion

    //region Overridden Methods  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);

        final String title = getResources().getString(getTitleId());
        setTitle(title);

        // Requires the layout to hold the toolbar, which setContentView installs as the action
        // bar; otherwise this is null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment manager restores the fragment that already exists, either the retained
        // instance, whose listeners belong to the previous activity, or a new one without any.
        // Either way it gets this activity's listeners below.
        final BaseSaveDialogFragment fragment;
        if (savedInstanceState != null) {

            // No need to add the fragment if it already exists
            fragment = (BaseSaveDialogFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.activity_fragment_holder_fragment_container);
        } else {
            fragment = createFragment();
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.activity_fragment_holder_fragment_container, fragment);
            transaction.commit();
        }

        // commit() runs later, so these listeners are set before the fragment builds its views.
        fragment.setOnCancelClickListener(new OnCancelClickListener());
        fragment.setOnSaveStartClickListener(new OnSaveStartClickListener());
        fragment.setOnSaveFinishListener(new OnSaveFinishListener());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Util.setUpArrow(getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
            	// While saving, Up is consumed but ignored.
            	if(!mIsSaving)
            	   supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed()
    {
    	if(!mIsSaving)
    	   super.onBackPressed();
    }
    //endregion

    //region Helper Methods  
    protected abstract int getTitleId();

    protected abstract BaseSaveDialogFragment createFragment();
    //endregion

    //region Listeners
    private class OnSaveStartClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mIsSaving = true;
        }
    }

    private class OnSaveFinishListener implements BaseSaveDialogFragment.SaveFinishListener {

        @Override
        public void onSaveFinish(final boolean wasSaved) {
            // The flag is cleared first, so after a failed save the user can navigate again. On
            // success the activity closes.
            mIsSaving =false;
            if (wasSaved) {
                finish();
            }
        }

    }
    
    private class OnCancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }
    //endregion

    @Override
    protected boolean shouldLogScreen() {
        return false;
    }
}
