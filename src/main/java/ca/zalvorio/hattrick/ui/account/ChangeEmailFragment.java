/*
 * Shows a dialog that takes a new email and a password, checks both locally, and sends them with
 * UpdateUserCall.updateUser when a network is available. onCreateSubview inflates the two fields
 * into the dialog's container, and save validates them and starts the request. The result reaches
 * the @Subscribe handlers as UpdateUserCall events: success reports a finished save to
 * mSaveFinishListener, and error shows the network error, turns progress off and reports failure.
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

public class ChangeEmailFragment extends BaseSaveDialogFragment {

    private EditText mEmail;
    private EditText mPassword;

    public ChangeEmailFragment() {
    }

    public static ChangeEmailFragment newInstance() {
        return new ChangeEmailFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getString(R.string.account_information_changeemail_title));

        return dialog;
    }

    @Override
    public void onCreateSubview(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        // With attachToRoot set to true, inflate adds the layout to container and returns
        // container itself, so the lookups below search the container.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_change_email, container,
                                                      true);
        mEmail = root.findViewById(R.id.fragment_change_email_edittext_email);
        mPassword = root.findViewById(R.id.fragment_change_email_edittext_password);
    }

    @Override
    protected boolean save() {
        // Returns false without sending anything when validation fails or there is no network.
        // True only means the request was sent, and its outcome arrives later through onSuccess or
        // onError.
        if (validateFields()) {
            if (Util.isNetworkAvailable(App.sAppContext)) {
                UpdateUserCall call = new UpdateUserCall(mEventBridge);
                // Both values are trimmed first, so leading or trailing spaces typed in the
                // password are not sent.
                call.updateUser(mEmail.getText().toString().trim(),
                                mPassword.getText().toString().trim());
                return true;
            } else {
                Snackbar.make(getView(), R.string.error_no_network, Snackbar.LENGTH_LONG).show();
            }
        }

        return false;
    }

    /**
     * Checks every field instead of stopping at the first problem, so each bad field shows its own
     * error at once. Returns true only when no check failed.
     */
    private boolean validateFields() {
        Resources resources = getResources();

        boolean hasError = false;
        String password = mPassword.getText().toString().trim();
        String email = mEmail.getText().toString().trim();

        if (email.equals("")) {
            hasError = true;
            mEmail.setError(resources.getString(R.string.editText_error_blank));
        } else if (!email.matches("^\\S+@\\S+$")) {
            hasError = true;
            mEmail.setError(resources.getString(R.string.editText_error_email_invalid));
        }

        if (password.equals("")) {
            hasError = true;
            mPassword.setError(resources.getString(R.string.editText_error_blank));
        }

        return !hasError;
    }

    @Subscribe
    public void onSuccess(UpdateUserCall.SuccessEvent successEvent) {
        mSaveFinishListener.onSaveFinish(true);
    }

    @Subscribe
    public void onError(UpdateUserCall.ErrorEvent errorEvent) {
        // Turns the progress indicator off before reporting failure, so the dialog is usable again
        // for another try.
        Util.handleNetworkError(getView(), errorEvent.mException, false);
        setProgress(false);
        mSaveFinishListener.onSaveFinish(false);
    }
}
