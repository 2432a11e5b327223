/*
 * A dialog that collects a name and notes and asks the server to create a series, optionally
 * holding given content ids. save checks the name and the network and then starts
 * MySeriesCreateCall. The outcome comes back as Otto events to onSuccess or onError, which report
 * to the save-finish listener. The default listener shows a toast and dismisses the dialog only on
 * success, so after a failure the dialog stays open.
 */
package ca.zalvorio.hattrick.ui.myseries;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.myseries.MySeriesCreateCall;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.ui.base.BaseSaveDialogFragment;
import ca.zalvorio.hattrick.util.Util;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.List;

public class MySeriesCreateFragment extends BaseSaveDialogFragment {
	private EditText mName;
	private EditText mNotes;
	private List<Long> mContentIds;

	public static MySeriesCreateFragment newInstance(List<Long> contentIds) {
		final MySeriesCreateFragment fragment = new MySeriesCreateFragment();
		fragment.setContentIds(contentIds);

		// Cancel only dismisses the dialog; no request is sent.
		fragment.setOnCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fragment.dismiss();
			}
		});

		fragment.setDefaultSaveFinishListener();
		return fragment;
	}

	public void setContentIds(List<Long> contentIds) {
	    mContentIds = contentIds;
    }

	public void setDefaultSaveFinishListener() {
		setOnSaveFinishListener(new DefaultSaveFinishListener());
	}

	private class DefaultSaveFinishListener implements BaseSaveDialogFragment.SaveFinishListener {
		@Override
		public void onSaveFinish(boolean saved) {
			if (saved) {
				Toast.makeText(App.sAppContext,
						R.string.training_plan_create_successful,
						Toast.LENGTH_LONG).show();
				MySeriesCreateFragment.this.dismiss();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(getString(R.string.training_plan_create_title));

		return dialog;
	}

	@Override
	public void onDestroyView() {
		// For a retained fragment, clearing the dismiss message stops the dialog from being
		// dismissed when its view is destroyed during recreation.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	protected void init() {
		mEventBridge = new EventBridge(this);
	}

	@Override
	public void onCreateSubview(LayoutInflater inflater, ViewGroup view,
			Bundle savedInstanceState) {
		// With attachToRoot true the container itself is returned, so the lookups below search
		// inside it.
		view = (ViewGroup) inflater.inflate(R.layout.fragment_create_series,
				view, true);
		mName = view
				.findViewById(R.id.fragment_create_series_edittext_name);

		mNotes = view
				.findViewById(R.id.fragment_create_series_edittext_notes);
	}

	@Override
	protected boolean save() {
		if (validateFields()) {
			if (Util.isNetworkAvailable(App.sAppContext)) {
				String title = mName.getText().toString();
				String notes = mNotes.getText().toString();

                MySeriesCreateCall mySeriesCreateCall = new MySeriesCreateCall(mEventBridge);
                if (mContentIds == null) {
                    mySeriesCreateCall.createSeries(title, notes);
                } else {
                    mySeriesCreateCall.createSeries(title, notes, mContentIds);
                }

			} else {
			    Snackbar.make(getView(),
                        R.string.error_no_network,
                        Snackbar.LENGTH_LONG).show();
				return false;
			}

		} else {
			return false;
		}
		return true;
	}

	private boolean validateFields() {
		boolean valid = true;

		Resources res = getResources();

		// A name made only of spaces trims to empty and is rejected; notes may be blank.
		if (mName.getText().toString().trim().equals("")) {
			mName.setError(res
					.getString(R.string.editText_error_blank));
			valid = false;
		}

		return valid;
	}

	@Subscribe
	public void onSuccess(MySeriesCreateCall.SuccessEvent event) {
		mSaveFinishListener.onSaveFinish(true);
	}

	@Subscribe
	public void onError(MySeriesCreateCall.ErrorEvent event) {
		Util.handleNetworkError(this.getView(), event.mException, false);
		// Turns the progress indicator off, since the dialog stays open after a failed save.
		setProgress(false);

		mSaveFinishListener.onSaveFinish(false);
	}
}
