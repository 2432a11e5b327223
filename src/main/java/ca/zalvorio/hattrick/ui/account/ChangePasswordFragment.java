/*
 * Shows a dialog that takes the old and new passwords, checks them locally, and sends them with
 * UpdateUserCall.changePassword when a network is available. onCreateSubview inflates the fields
 * into the dialog's container, and save validates them and starts the request. The result reaches
 * the @Subscribe handlers as UpdateUserCall events: success reports a finished save to
 * mSaveFinishListener, and error shows the network error, clears progress and reports failure.
 */
package ca.zalvorio.hattrick.ui.account;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.user.UpdateUserCall;
import ca.zalvorio.hattrick.ui.base.BaseSaveDialogFragment;
import ca.zalvorio.hattrick.util.Util;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

public class ChangePasswordFragment extends BaseSaveDialogFragment {

    private EditText mNewPassword;
    private EditText mOldPassword;

    public ChangePasswordFragment() {
    }

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getString(R.string.account_information_changepassword_title));

        return dialog;
    }

    @Override
    public void onCreateSubview(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot true, inflate adds the layout to container and returns container, so
        // the lookups search the container.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_change_password, container, true);
        mNewPassword = root.findViewById(R.id.fragment_change_password_edittext_newpassword);
        mOldPassword = root.findViewById(R.id.fragment_change_password_edittext_oldpassword);
    }

    @Override
    protected boolean save() {
        // Returns false with nothing sent when validation fails or there is no network. True only
        // means the request is in flight, and onSuccess or onError reports the result.
        if (validateFields()) {
            if (Util.isNetworkAvailable(App.sAppContext)) {
                UpdateUserCall call = new UpdateUserCall(mEventBridge);
                // The old password comes first in this call. Both values are trimmed, so outer
                // spaces are never part of either password.
                call.changePassword(mOldPassword.getText().toString().trim(),
                        mNewPassword.getText().toString().trim());
                return true;
            } else {
                Snackbar.make(getView(), R.string.error_no_network, Snackbar.LENGTH_LONG).show();
            }
        }

        return false;
    }

    /**
     * Runs every check so that all bad fields get errors at once, and returns true only if none
     * failed. Only the new password has a length rule.
     */
    private boolean validateFields() {
        Resources resources = getResources();

        boolean hasError = false;
        String password = mNewPassword.getText().toString().trim();
        String passwordOld = mOldPassword.getText().toString().trim();

        if (passwordOld.equals("")) {
            hasError = true;
            mOldPassword.setError(resources.getString(R.string.editText_error_blank));
        }
        if (password.equals("")) {
            hasError = true;
            mNewPassword.setError(resources.getString(R.string.editText_error_blank));
        }
        // The length is measured after trimming: "abcdefg" (7) fails and "abcdefgh" (8) passes. An
        // empty new password also fails here, so its error ends up as the short-password message,
        // which replaces the blank message set just above.
        if (password.length() < 8) {
            hasError = true;
            mNewPassword.setError(resources.getString(R.string.editText_error_password_short));
        }

        return !hasError;
    }

    @Subscribe
    public void onSuccess(UpdateUserCall.SuccessEvent successEvent) {
        mSaveFinishListener.onSaveFinish(true);
    }

    @Subscribe
    public void onError(UpdateUserCall.ErrorEvent errorEvent) {
        // Clears the progress indicator before reporting failure, so the user can edit and retry.
        Util.handleNetworkError(getView(), errorEvent.mException, false);
        setProgress(false);
        mSaveFinishListener.onSaveFinish(false);
    }
}
