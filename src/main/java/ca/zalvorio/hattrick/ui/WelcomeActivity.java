package ca.zalvorio.hattrick.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.registration.RegistrationInfoCall;
import ca.zalvorio.hattrick.data.abstracts.UserAbstract;
import ca.zalvorio.hattrick.library.AuthTokenStore;
import ca.zalvorio.hattrick.ui.account.CreateAccountActivity;
import ca.zalvorio.hattrick.ui.view.ProgressButton;
import ca.zalvorio.hattrick.util.FontCache;
import ca.zalvorio.hattrick.util.Util;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

/**
 * Entry screen for users who are signed out. Users with a stored token and user record are sent on
 * before any layout is set.
 */
public class WelcomeActivity extends FullBackgroundBaseActivity {

	private static final String TAG = WelcomeActivity.class.getSimpleName();

	// Activity views
	private ProgressButton mCreateAccountButton;
	private Button mSignInButton;

	private TextView mWelcomeTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With a token but no signed-in user record, the user must sign in again. This activity is
		// not finished in that case, so it stays, with its layout, under SignInActivity. With a
		// user, it goes straight to SectionActivity.
		if (AuthTokenStore.retrieveAuthToken() != null) {
			if (UserAbstract.getSignedInUser() == null) {
				startActivity(new Intent(this, SignInActivity.class));
			} else {
				// Open the new activity
				Intent i = new Intent(this, SectionActivity.class);
				// NEW_TASK | CLEAR_TOP plus finish() keep Back from returning to this screen.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

				finish();
				// Skips the layout setup below, since this screen is not shown.
				return;
			}
		}

		setContentView(R.layout.activity_welcome);

		// Change the background image
		Picasso.get().load(R.drawable.registration_background).fit().centerCrop().into((ImageView) findViewById(R.id
			.background_image));

		mWelcomeTextView = findViewById(R.id.welcome);
		mCreateAccountButton = findViewById(R.id.create_account);
		mSignInButton = findViewById(R.id.sign_in);

		mWelcomeTextView.setTypeface(FontCache.get("fonts/Roboto-Medium.ttf", this));

		mCreateAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline taps only show a snackbar. The button is not touched.
				if (Util.isNetworkAvailable(WelcomeActivity.this)) {
					retrieveRegistrationInfo();

					// The button stays spinning and disabled until onSuccess or onError resets it,
					// which stops duplicate requests.
					mCreateAccountButton.setSpinning(true);
					mCreateAccountButton.setEnabled(false);
				} else {
					Snackbar.make(findViewById(android.R.id.content), R.string.error_no_network, Snackbar.LENGTH_LONG)
						.show();
				}
			}
		});

		mSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this, SignInActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Retrieve the registration info
	 */
	protected void retrieveRegistrationInfo() {
		// The result is posted on the event bus and handled by the @Subscribe methods below.
		new RegistrationInfoCall(mEventBridge).getRegistrationInfo();
	}

	@Override
	protected void checkSubscription() {
	}

	// Network call listeners
	// -------------------------------

	// Success
	@Subscribe
	public void onSuccess(RegistrationInfoCall.SuccessEvent event) {
		LogHelper.d(TAG, "saw success");

		// Open the account activity
		startActivity(new Intent(this, CreateAccountActivity.class));

		// Reset so the button is usable again when the user comes back from CreateAccountActivity.
		mCreateAccountButton.setSpinning(false);
		mCreateAccountButton.setEnabled(true);
	}

	// Failure
	@Subscribe
	public void onError(RegistrationInfoCall.ErrorEvent event) {
		LogHelper.d(TAG, "saw failure");

		Util.handleNetworkError(findViewById(android.R.id.content), event.mException, false);

		mCreateAccountButton.setSpinning(false);
		mCreateAccountButton.setEnabled(true);
	}
}
