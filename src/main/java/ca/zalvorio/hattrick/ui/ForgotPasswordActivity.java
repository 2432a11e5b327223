/*
 * Screen that requests a password-reset email. A tap validates the address and checks the network,
 * then disables the button with a spinner and starts ForgotPasswordCall. The result arrives
 * through Otto as a SuccessEvent or an ErrorEvent, and both handlers restore the button. On
 * success an instructions dialog is shown, and OK closes the screen; errors go to
 * Util.handleNetworkError.
 */
package ca.zalvorio.hattrick.ui;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.authentication.ForgotPasswordCall;
import ca.zalvorio.hattrick.ui.view.ProgressButton;
import ca.zalvorio.hattrick.util.Util;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

public class ForgotPasswordActivity extends FullBackgroundBaseActivity {
    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();

    private EditText mEmailEditText;
    private ProgressButton mResetPasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        mEmailEditText = findViewById(R.id.form_email);
        mResetPasswordButton = findViewById(R.id.sign_in);
        mResetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword(v);
            }
        });
    }

    private void forgotPassword(View v) {
        // If validation fails, the error is shown on the field and no request is sent; with no
        // network, a snackbar is shown instead.
        if (validateFields()) {
            boolean isNetworkAvailable = Util.isNetworkAvailable(this);
            if (isNetworkAvailable) {
                mResetPasswordButton.setSpinning(true);
                // Disabled until one of the event handlers re-enables it, which blocks a second
                // request while one is in flight.
                mResetPasswordButton.setEnabled(false);
                // Trimmed the same way as in validateFields, so the address sent is the one that
                // was checked.
                String emailTrimmed = mEmailEditText.getText().toString().trim();
                new ForgotPasswordCall(mEventBridge).forgotPasswordUser(emailTrimmed);
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.error_no_network, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Checks that the email field is filled in and looks like an email address
     *
     * @return Boolean
     */
    private Boolean validateFields() {
        // A blank field after trimming gets the blank error; otherwise the text must match
        // non-whitespace, then @, then non-whitespace. For example "a@b" passes, "a b@c" fails on
        // the space and "ab" fails for lack of an @.
        Boolean isValid = true;
        Resources resources = getResources();
        String emailTrimmed = mEmailEditText.getText().toString().trim();

        if (emailTrimmed.equals("")) {
            // Email
            mEmailEditText.setError(resources.getString(R.string.editText_error_blank));
            isValid = false;
        } else if (!emailTrimmed.matches("^\\S+@\\S+$")) {
            // Validate email format
            mEmailEditText.setError(resources.getString(R.string.editText_error_email_invalid));
            isValid = false;
        }

        return isValid;
    }

    /**
     * The screen finishes only on OK; closing the dialog another way leaves the form open with the
     * button enabled again.
     */
    @Subscribe
    public void onSuccess(ForgotPasswordCall.SuccessEvent successEvent) {
        LogHelper.d(TAG, "forgot password!");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.reset_password_instructions)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

        mResetPasswordButton.setSpinning(false);
        mResetPasswordButton.setEnabled(true);
    }

    @Subscribe
    public void onError(ForgotPasswordCall.ErrorEvent errorEvent) {
        LogHelper.d(TAG, "saw failure");
        // Uses the event's exception to report the failure, and the button is re-enabled so the
        // user can retry.
        Util.handleNetworkError(findViewById(android.R.id.content), errorEvent.mException, true);

        mResetPasswordButton.setSpinning(false);
        mResetPasswordButton.setEnabled(true);
    }
}
