/*
 * Signs a user in with email and password, then fetches user, registration, subscription and
 * favorites data before opening SectionActivity. Results arrive as Otto events from the API call
 * classes. A sign-in success, real or synthesized in onCreate when a stored token exists, starts
 * three requests and sets mOutstandingCalls to 3, and doneCall counts completions down to zero.
 * The user request's success starts a subscription request, so that branch counts only when the
 * subscription arrives. Any error event restores the button and signs the user out.
 */
package ca.zalvorio.hattrick.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.SearchCall;
import ca.zalvorio.hattrick.api.authentication.SignInUserCall;
import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.api.registration.RegistrationInfoCall;
import ca.zalvorio.hattrick.api.subscription.SubscriptionCall;
import ca.zalvorio.hattrick.api.user.UserCall;
import ca.zalvorio.hattrick.library.AuthTokenStore;
import ca.zalvorio.hattrick.ui.view.ProgressButton;
import ca.zalvorio.hattrick.util.Util;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class SignInActivity extends FullBackgroundBaseActivity {
    private static final String TAG = SignInActivity.class.getSimpleName();

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private ProgressButton mSignInButton;
    private TextView mForgotPassword;

    /**
     * Number of data requests still pending after sign-in; only doneCall decrements it, and it
     * triggers navigation when it reaches zero.
     */
    private int mOutstandingCalls = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        mEmailEditText = findViewById(R.id.form_email);
        mPasswordEditText = findViewById(R.id.form_password);

        mSignInButton = findViewById(R.id.sign_in);
        mForgotPassword = findViewById(R.id.forgot_password);

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn(view);
            }
        });

        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        // A stored token skips the form: the button is locked and spinning, and the sign-in
        // success handler is called directly to start the data fetch.
        String token = AuthTokenStore.retrieveAuthToken();

        //Check if user is already logged in
        if (token != null) {
            mSignInButton.setSpinning(true);
            mSignInButton.setEnabled(false);
            onSuccess(SignInUserCall.SuccessEvent.create());
        }
    }

    private void signIn(View view) {
        if (validateFields()) {
            if (Util.isNetworkAvailable(this)) {
                mSignInButton.setSpinning(true);
                mSignInButton.setEnabled(false);

                // Both values are trimmed, matching what validateFields checked.
                String email = mEmailEditText.getText().toString().trim();
                String password = mPasswordEditText.getText().toString().trim();

                new SignInUserCall(mEventBridge).signInUser(email, password);
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.error_no_network, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both fields are always checked, without stopping early, so the email and password errors can
     * show together.
     */
    private Boolean validateFields() {
        Boolean isValid = true;
        Resources res = getResources();
        String email = mEmailEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString().trim();

        // check email
        if (email.equals("")) {
            isValid = false;
            mEmailEditText.setError(res.getString(R.string.editText_error_blank));
        } else if (!email.matches("^\\S+@\\S+$")) {
            isValid = false;
            mEmailEditText.setError(res.getString(R.string.editText_error_email_invalid));
        }

        // check password
        if (password.equals("")) {
            isValid = false;
            mPasswordEditText.setError(res.getString(R.string.editText_error_blank));
        }

        return isValid;
    }

    @Override
    protected void checkSubscription() {
        // No subscription check on the sign-in screen
    }

    @Subscribe
    public void onSuccess(SignInUserCall.SuccessEvent event) {
        // UserCall's success does not call doneCall; it chains SubscriptionCall, whose success
        // does, so the count of 3 covers registration, content and subscription.
        new UserCall(mEventBridge).getUser();
        new RegistrationInfoCall(mEventBridge).getRegistrationInfo();

        Map<String, String> map = new HashMap<>();
        map.put(ContentCall.QUERY_PARAM_OFFSET, "0");
        map.put(ContentCall.QUERY_PARAM_LIMIT, "0");
        map.put(SearchCall.QUERY_PARAM_FAVORITES_ONLY, SearchCall.QUERY_VALUE_TRUE);

        new SearchCall(mEventBridge).search(map, true);
        // Set after the three requests are started. Each success handler resets the count to 3,
        // and showSignInError never resets it.
        mOutstandingCalls = 3;
    }

    @Subscribe
    public void onSuccess(RegistrationInfoCall.SuccessEvent event) {
        doneCall();
    }

    @Subscribe
    public void onSuccess(ContentCall.SuccessEvent event) {
        doneCall();
    }

    @Subscribe
    public void onSuccess(UserCall.SuccessEvent event) {
        new SubscriptionCall(mEventBridge).getSubscription();
    }

    @Subscribe
    public void onSuccess(SubscriptionCall.SuccessEvent event) {
        doneCall();
    }

    /**
     * Decrements toward zero, so with 3 pending the third completion opens SectionActivity in a
     * cleared task and finishes this screen.
     */
    private void doneCall() {
        mOutstandingCalls--;
        if (mOutstandingCalls == 0) {
            Intent intent = new Intent(SignInActivity.this, SectionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            finish();
        }
    }

    @Subscribe
    public void onError(RegistrationInfoCall.ErrorEvent event) {
        showSignInError(event.mException);
    }

    @Subscribe
    public void onError(UserCall.ErrorEvent event) {
        showSignInError(event.mException);
    }

    @Subscribe
    public void onError(SignInUserCall.ErrorEvent event) {
        showSignInError(event.mException);
    }

    @Subscribe
    public void onError(ContentCall.ErrorEvent event) {
        showSignInError(event.mException);
    }

    @Subscribe
    public void onError(SubscriptionCall.ErrorEvent event) {
        showSignInError(event.mException);
    }

    /**
     * Logs the failure, shows the network error through Util, unlocks the button for another
     * attempt and calls Util.signOut.
     */
    private void showSignInError(Exception e) {
        LogHelper.d(TAG, "saw failure");
        Util.handleNetworkError(findViewById(android.R.id.content), e, false);
        mSignInButton.setSpinning(false);
        mSignInButton.setEnabled(true);
        Util.signOut();
    }
}
