/*
 * Shows the signed-in user's account details and subscription state, and gives actions to edit
 * details, open the privacy policy and delete the account. onCreate only binds views and click
 * listeners. Each onResume fills the views from the locally stored user, starts calls for fresh
 * user and registration info, and hides the edit menu when offline. Edit menu items open a save
 * dialog fragment on tablets and a separate activity otherwise, and closing the dialog refills the
 * details. Deleting goes through two dialogs and a password, and on success the task is cleared
 * and the welcome screen is opened.
 */
package ca.zalvorio.hattrick.ui.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.registration.RegistrationInfoCall;
import ca.zalvorio.hattrick.api.user.DeleteAccountCall;
import ca.zalvorio.hattrick.api.user.UserCall;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.Subscription;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.data.gen.UserToAgeGroup;
import ca.zalvorio.hattrick.ui.DrawerBaseActivity;
import ca.zalvorio.hattrick.ui.SubscriptionActivity;
import ca.zalvorio.hattrick.ui.TutorialActivity;
import ca.zalvorio.hattrick.ui.WelcomeActivity;
import ca.zalvorio.hattrick.ui.base.BaseSaveDialogFragment;
import ca.zalvorio.hattrick.util.FontCache;
import ca.zalvorio.hattrick.util.Language;
import ca.zalvorio.hattrick.util.OfflineModeNetworkStateReceiver;
import ca.zalvorio.hattrick.util.Util;

import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AccountActivity extends DrawerBaseActivity {

	/**
	 * Fixed pattern for the subscription end date: full month name, unpadded day and four-digit
	 * year, in the current app language.
	 */
	private static final String DATE_FORMAT = "MMMM d, yyyy";

	// View fields
	private TextView mEmailView;
	private TextView mMemberSinceView;
	private TextView mNumDownloadsView;
	private TextView mNumFavouritesView;
	private TextView mPositionView;
	private View mPositionRow;
	private TextView mProgramView;
	private TextView mProvinceView;
	private TextView mRoleView;
	private TextView mSubscriptionDetailsView;
	private TextView mSubscriptionTitleView;
	private TextView mUsernameView;

	/**
	 * Kept from onCreateOptionsMenu. It stays null until the menu is created, and
	 * setupMenuForOffline does nothing until then.
	 */
	private Menu mMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		setContentView(R.layout.activity_account_information);
		setTitle(R.string.account_information_title);
		mMenuItemId = R.id.nav_account;

		// Values are not filled here; setupUserDetails does that on every resume.
		setupViews();
	}

	private void setupViews() {
		// Need to set custom font
		Typeface robotoMedium = FontCache.get("fonts/Roboto-Medium.ttf", this);

		mMemberSinceView = findViewById(R.id.activity_account_textview_membersince);
		mEmailView = findViewById(R.id.activity_account_textview_email);
		mNumDownloadsView = findViewById(R.id.activity_account_textview_numdownloads);
		mNumFavouritesView = findViewById(R.id.activity_account_textview_numfavourites);
		mPositionView = findViewById(R.id.activity_account_textview_position);
		mProgramView = findViewById(R.id.activity_account_textview_program);
		mProvinceView = findViewById(R.id.activity_account_textview_province);
		mRoleView = findViewById(R.id.activity_account_textview_role);
		mUsernameView = findViewById(R.id.activity_account_textview_username);
		mSubscriptionDetailsView = findViewById(R.id.activity_account_textview_subscription_details);
		mSubscriptionTitleView = findViewById(R.id.activity_account_textview_subscription_title);
		mPositionRow = findViewById(R.id.activity_account_row_position);

		TextView privacyPolicyText = findViewById(R.id.activity_account_textview_privacy_policy);
		privacyPolicyText.setTypeface(robotoMedium);
		privacyPolicyText.setOnClickListener((v) -> showPrivacyPolicy());

		TextView deleteAccountText = findViewById(R.id.activity_account_textview_delete_account);
		deleteAccountText.setTypeface(robotoMedium);
		deleteAccountText.setOnClickListener((v) -> showDeleteAccountInfoDialog());

		mMemberSinceView.setTypeface(robotoMedium);
		mEmailView.setTypeface(robotoMedium);
		mPositionView.setTypeface(robotoMedium);
		mProgramView.setTypeface(robotoMedium);
		mProvinceView.setTypeface(robotoMedium);
		mRoleView.setTypeface(robotoMedium);
		mSubscriptionDetailsView.setTypeface(robotoMedium);
	}

	/**
	 * Fills every detail view from the stored signed-in user. It runs on each resume and again
	 * after an edit dialog is cancelled or saves successfully, so it has to reset every view both
	 * ways, not only set it.
	 */
	private void setupUserDetails() {
		// "Member since" uses the locale's long date style, while the subscription end date uses
		// the fixed DATE_FORMAT pattern.
		DateFormat localDateFormat = DateFormat.getDateInstance(DateFormat.LONG, Language.getCurrentLanguage()
			.getLocale());

		User signedInUser = User.getSignedInUser();
		mUsernameView.setText(signedInUser.getFullName());

		mMemberSinceView.setText(getString(R.string.account_information_member_since,
			localDateFormat.format(signedInUser.getCreatedAt())));

		// The favourite count comes from preferences and defaults to 0. The download count comes
		// from Content.
		mNumFavouritesView.setText(
			getString(R.string.account_information_num_favourites, Util.getPrefs().getInt(App.PREFS_FAVOURITE_COUNT,
				0)));

		mNumDownloadsView.setText(
			getString(R.string.account_information_num_downloads, Content.getDownloadCount()));

		mEmailView.setText(signedInUser.getEmail());

		// Set the position. If none, hide it
		if (signedInUser.getPosition() == null) {
			mPositionRow.setVisibility(View.GONE);
		} else {
			mPositionRow.setVisibility(View.VISIBLE);
			mPositionView.setText(signedInUser.getPosition().getName());
		}

		List<String> programList = new ArrayList<>();
		// Resetting the generated to-many relation makes the next getAgeGroups query afresh, so
		// groups changed by an edit show up here.
		signedInUser.resetAgeGroups();
		for (UserToAgeGroup ageGroup : signedInUser.getAgeGroups()) {
			programList.add(ageGroup.getAgeGroup().getName());
		}

		// With no age groups the default program text is shown; otherwise the group names are
		// joined by Util.commaSeparatedString.
		if (programList.size() > 0) {
			mProgramView.setText(Util.commaSeparatedString(programList));
		} else {
			mProgramView.setText(R.string.program_default);
		}
		mProvinceView.setText(getProvinceFromAbbreviation(signedInUser.getState()));
		mRoleView.setText(signedInUser.getRole().getName());

		// With a valid subscription, the end date is shown in the primary text colour, and the
		// title reads "renews" or "expires" depending on auto-renew.
		if (User.getSignedInUser().hasValidSubscription()) {
			mSubscriptionDetailsView.setTextColor(getResources().getColor(R.color.primary_text));

			Subscription subscription = User.getSignedInUser().getSubscription();
			if (subscription.getAutoRenew()) {
				mSubscriptionTitleView.setText(getString(R.string.account_information_subscription_renews));
			} else {
				mSubscriptionTitleView.setText(getString(R.string.account_information_subscription_expires));
			}

			SimpleDateFormat monthDate = new SimpleDateFormat(DATE_FORMAT, Language.getCurrentLanguage().getLocale());

			mSubscriptionDetailsView.setText(monthDate.format(subscription.getEndDate()));
			// Clears the upgrade listener that an earlier fill may have set while the user had no
			// subscription.
			mSubscriptionDetailsView.setOnClickListener(null);
		} else {
			// this is a free subscription
			mSubscriptionTitleView.setText(getString(R.string.account_information_subscription_none));
			mSubscriptionDetailsView.setTextColor(getResources().getColor(R.color.accent));
			mSubscriptionDetailsView.setText(getString(R.string.account_information_subscription_upgrade));
			mSubscriptionDetailsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AccountActivity.this, SubscriptionActivity.class);
					startActivity(intent);
				}
			});

			// The upgrade link is hidden while offline. A later fill made while online shows it
			// again.
			if (!Util.isNetworkAvailable(getApplicationContext())) {
				mSubscriptionDetailsView.setVisibility(View.GONE);
			} else {
				mSubscriptionDetailsView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Turns an abbreviation into a province name by matching, ignoring case, against one resource
	 * array and returning the entry at the same index of a parallel array. For example, a match at
	 * index 2 of province_abbreviation returns canada_provinces[2]. When nothing matches it
	 * returns an empty string.
	 */
	private String getProvinceFromAbbreviation(String provinceAbbreviation) {
		Resources resources = getResources();

		// Get the province list arrays
		String[] provinces = resources.getStringArray(R.array.canada_provinces);
		String[] abbreviations = resources.getStringArray(R.array.province_abbreviation);

		// Index of the matching abbreviation, -1 if none matches
		int i = -1;
		for (int j = 0; j < abbreviations.length; j++) {
			if (provinceAbbreviation.equalsIgnoreCase(abbreviations[j])) {
				i = j;
				break;
			}
		}

		// This relies on both arrays listing provinces in the same order.
		return (i >= 0) ? provinces[i] : "";
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Always do a full refresh
		setupUserDetails();
		// The views are filled from the stored user first. These calls post their results later
		// through mEventBridge.
		new UserCall(mEventBridge).getUser();
		new RegistrationInfoCall(mEventBridge).getRegistrationInfo();
		// On the first resume the menu may not exist yet. onCreateOptionsMenu applies the same
		// check once it is created.
		setupMenuForOffline();

		Util.startTutorial(TutorialActivity.PREFS_TUTORIAL_ACCOUNT, R.array.tutorial_account, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;

		getMenuInflater().inflate(R.menu.menu_account, menu);

		// This repeats the offline check because the menu can be created after onResume has
		// already run.
		setupMenuForOffline();

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Listeners are reattached each time the menu is prepared, each with a new fragment
		// instance, so every dialog starts with a fresh fragment.
		MenuItem editInfo = menu.findItem(R.id.edit_info);
		editInfo.setOnMenuItemClickListener(new MenuClickListener(EditAccountActivity.class,
			EditAccountFragment.newInstance()));

		MenuItem editPassword = menu.findItem(R.id.edit_password);
		editPassword.setOnMenuItemClickListener(new MenuClickListener(ChangePasswordActivity.class,
			ChangePasswordFragment.newInstance()));

		MenuItem editEmail = menu.findItem(R.id.edit_email);
		editEmail.setOnMenuItemClickListener(new MenuClickListener(ChangeEmailActivity.class,
			ChangeEmailFragment.newInstance()));

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button opens the navigation drawer instead of going up.
		case android.R.id.home:
			mDrawerLayout.openDrawer(GravityCompat.START);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void setupMenuForOffline() {
		boolean isNetworkAvailable = Util.isNetworkAvailable(getApplicationContext());

		// Before the menu is created there is nothing to update.
		if (mMenu == null) {
			return;
		}

		if (isNetworkAvailable) {
			mMenu.findItem(R.id.edit).setVisible(true);
		} else {
			mMenu.findItem(R.id.edit).setVisible(false);
		}
	}

	private void showPrivacyPolicy() {
		String privacyPolicyLink = getString(R.string.account_information_privacy_policy_url);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyLink)));
	}

	/**
	 * The first dialog only explains. Confirming it opens a second dialog that asks for the
	 * password.
	 */
	private void showDeleteAccountInfoDialog() {
		new AlertDialog.Builder(this, R.style.AppCompatAlertDialogDestructiveStyle)
			.setTitle(R.string.account_information_delete_account_info_dialog_title)
			.setMessage(R.string.account_information_delete_account_info_dialog_message)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.account_information_delete_account_info_dialog_confirm, (DialogInterface dialog, int _which) -> {
				showDeleteAccountConfirmationDialog();
			})
			.create()
			.show();
	}

	private void showDeleteAccountConfirmationDialog() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.view_delete_account_confirmation_dialog, null);
			EditText editText = dialogView.findViewById(R.id.view_delete_account_confirmation_dialog_edit_text);

			new AlertDialog.Builder(this, R.style.AppCompatAlertDialogDestructiveStyle)
				.setTitle(R.string.account_information_delete_account_confirmation_dialog_title)
				.setMessage(R.string.account_information_delete_account_confirmation_dialog_message)
				.setView(dialogView)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.account_information_delete_account_confirmation_dialog_confirm, (DialogInterface dialog, int _which) -> {
					// The typed text is sent as the password as is, even when empty.
					deleteAccount(editText.getText().toString());
				})
				.create()
				.show();
	}

	private void deleteAccount(String password) {
		new DeleteAccountCall(mEventBridge).execute(password);
	}

	@Subscribe
	public void onDeleteAccountSuccessEvent(DeleteAccountCall.SuccessEvent event) {
		Toast.makeText(this, R.string.account_information_delete_account_succeeded, Toast.LENGTH_LONG).show();
		Intent intent = new Intent(this, WelcomeActivity.class);
		// Clearing the task means Back can't return to the account screens after the account is
		// gone.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	@Subscribe
	public void onDeleteAccountErrorEvent(DeleteAccountCall.ErrorEvent event) {
		Util.handleNetworkError(findViewById(android.R.id.content), event.mException, false);
	}

	@Subscribe
	public void onNetworkStateChangeEvent(OfflineModeNetworkStateReceiver.NetworkStateChangeEvent event) {
		checkOnlineAccess();
	}

	/**
	 * Chooses, per click, between showing the given save dialog fragment on tablets (the is_tablet
	 * boolean resource) and starting the given activity on other devices.
	 */
	private class MenuClickListener implements MenuItem.OnMenuItemClickListener {

		private Class<?> mActivityClass;
		private BaseSaveDialogFragment mFragment;

		public MenuClickListener(Class<?> activityClass, BaseSaveDialogFragment fragment) {
			mActivityClass = activityClass;
			mFragment = fragment;
		}

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			if (getResources().getBoolean(R.bool.is_tablet)) {
				// The listeners are attached after show, and they are only used once the user
				// saves or cancels.
				mFragment.show(getSupportFragmentManager(), mFragment.getClass().getName());

				OnDialogClickListener listener = new OnDialogClickListener(mFragment);
				mFragment.setOnSaveFinishListener(listener);
				mFragment.setOnCancelClickListener(listener);
			} else {
				Intent intent = new Intent(AccountActivity.this, mActivityClass);
				startActivity(intent);
			}

			return true;
		}
	}

	/**
	 * Refills the account details when a tablet edit dialog closes. Cancel always dismisses it. A
	 * save dismisses it only on success, so after a failed save the dialog stays open with what
	 * the user typed.
	 */
	private class OnDialogClickListener implements View.OnClickListener, BaseSaveDialogFragment.SaveFinishListener {

		private BaseSaveDialogFragment mDialogFragment;

		public OnDialogClickListener(BaseSaveDialogFragment dialogFragment) {
			mDialogFragment = dialogFragment;
		}

		@Override
		public void onClick(View v) {
			// Cancel
			mDialogFragment.dismiss();
			setupUserDetails();
		}

		@Override
		public void onSaveFinish(boolean success) {
			if (success) {
				mDialogFragment.dismiss();
				setupUserDetails();
			}
		}
	}
}
