/*
 * Drives the account, edit, password, email, delete and settings screens and checks each outcome
 * in up to three places. These are the server's Store record, the local User row and what the
 * screen shows. Every test signs Jane in first, then starts its screen with backend.start and acts
 * on the views directly. waitFor polls until a background reply has landed.
 * shadowOf(mainLooper).idle runs posted main-thread work, such as spinner callbacks and dialogs,
 * before the next step. Because the store record is held in mJane, what the app sent can be read
 * back without a request.
 */
package ca.zalvorio.hattrick.ui;

import static ca.zalvorio.hattrick.Backend.snackbarText;
import static ca.zalvorio.hattrick.Backend.texts;
import static ca.zalvorio.hattrick.Backend.waitFor;
import static ca.zalvorio.hattrick.Backend.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.Backend;
import ca.zalvorio.hattrick.HostTestRunner;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.HatTrickApi;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.AuthTokenStore;
import ca.zalvorio.hattrick.library.airship.AirshipHelper;
import ca.zalvorio.hattrick.ui.account.AccountActivity;
import ca.zalvorio.hattrick.ui.account.ChangeEmailActivity;
import ca.zalvorio.hattrick.ui.account.ChangePasswordActivity;
import ca.zalvorio.hattrick.ui.account.EditAccountActivity;
import ca.zalvorio.hattrick.ui.view.AccountFieldsView;
import ca.zalvorio.hattrick.util.Util;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import backend.Store;

/**
 * The account screens and the settings.
 */
@RunWith(HostTestRunner.class)
public class AccountTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Jane's record on the server side, kept apart from the local User row so tests can compare
     * the two.
     */
    private Store.User mJane;

    @Before
    public void signIn() {
        // The tests that follow assume hunter22 is the password the store holds for her.
        mJane = backend.signedIn("jane@example.com");
    }

    /**
     * Waits for her name, so checks made afterwards see the loaded details rather than an empty
     * screen.
     */
    private AccountActivity account() {
        AccountActivity activity = backend.start(AccountActivity.class);
        waitFor(() -> texts(activity).contains("Jane Coach"));
        return activity;
    }

    @Test
    public void accountShowsTheUsersDetails() {
        mJane.favourites.add(1001L);
        List<String> texts = texts(account());
        assertTrue(texts.contains("jane@example.com"));
        assertTrue(texts.stream().anyMatch(text -> text.startsWith("Member since ")));
        assertTrue(texts.contains("Downloads: 0"));
        assertTrue(texts.contains("Coach"));
        assertTrue(texts.contains("Ontario"));
        // The order of the age groups is not fixed, so both orders are accepted.
        assertTrue(texts.contains("U9, U11") || texts.contains("U11, U9"));
        // The expected text comes from resources, so it follows the current locale.
        assertTrue(texts.contains(App.sAppContext.getString(R.string.account_information_subscription_none)));
    }

    private EditAccountActivity edit() {
        EditAccountActivity activity = backend.start(EditAccountActivity.class);
        return activity;
    }

    @Test
    public void editSavesOnTheServerOrRestoresOnError() {
        EditAccountActivity activity = edit();
        AccountFieldsView fields = activity.findViewById(R.id.account_fields_view);
        fields.getFirstNameEditText().setText("Janet");
        // The assertions below expect this province position to be saved as QC.
        fields.getProvinceSpinner().setSelection(11);
        fields.getRoleSpinner().setSelection(2);
        // Runs the role's posted selection handling before the position is chosen, so the position
        // choice is made after the role has been handled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        fields.getPositionSpinner().setSelection(3);
        activity.findViewById(R.id.fragment_save_button_save).performClick();
        // The screen finishes only once the save has succeeded.
        waitFor(activity::isFinishing);
        assertEquals("Janet", mJane.firstName);
        assertEquals("QC", User.getSignedInUser().getState());
        assertEquals(Long.valueOf(3), User.getSignedInUser().getPositionId());
        AccountActivity account = backend.start(AccountActivity.class);
        waitFor(() -> texts(account).contains("Janet Coach"));

        // With the server stopped, the save fails: the screen stays open and shows a snackbar, and
        // the local row keeps Janet, so local data changes only after the server accepts the edit.
        backend.server.stop();
        EditAccountActivity failing = edit();
        AccountFieldsView again = failing.findViewById(R.id.account_fields_view);
        again.getFirstNameEditText().setText("Nobody");
        failing.findViewById(R.id.fragment_save_button_save).performClick();
        waitFor(() -> snackbarText(failing) != null);
        assertFalse(failing.isFinishing());
        assertEquals("Janet", User.getSignedInUser().getFirstName());
    }

    @Test
    public void passwordChangeChecksAndTheNewOneSignsIn() {
        ChangePasswordActivity activity = backend.start(ChangePasswordActivity.class);
        EditText current = activity.findViewById(R.id.fragment_change_password_edittext_oldpassword);
        EditText next = activity.findViewById(R.id.fragment_change_password_edittext_newpassword);
        // Empty fields are refused at once, with an error on the field and no request, so no
        // waiting is needed.
        activity.findViewById(R.id.fragment_save_button_save).performClick();
        assertNotNull(current.getError());
        current.setText("hunter22");
        next.setText("short");
        activity.findViewById(R.id.fragment_save_button_save).performClick();
        // A five-letter password fails the length check before anything is sent.
        assertEquals(activity.getString(R.string.editText_error_password_short), next.getError());

        current.setText("wrong-password");
        next.setText("brand-new-pass");
        activity.findViewById(R.id.fragment_save_button_save).performClick();
        waitFor(() -> snackbarText(activity) != null);
        // A wrong current password gets past the local checks and is refused by the server, which
        // is why this waits for the snackbar.
        assertEquals("Current password is incorrect.", snackbarText(activity));

        current.setText("hunter22");
        activity.findViewById(R.id.fragment_save_button_save).performClick();
        waitFor(activity::isFinishing);
        // Signing out and then reaching SectionActivity with the new password shows the server
        // stored it.
        Util.signOut();
        waitForStarted(backend.signIn("jane@example.com", "brand-new-pass"), SectionActivity.class);
    }

    @Test
    public void emailChangeNeedsTheCurrentPassword() {
        // Brought back with its process, the screen still closes once the change is saved.
        ChangeEmailActivity activity = backend.restore(backend.start(ChangeEmailActivity.class));
        ((EditText) activity.findViewById(R.id.fragment_change_email_edittext_email)).setText("janet@example.com");
        ((EditText) activity.findViewById(R.id.fragment_change_email_edittext_password)).setText("hunter22");
        // Saves on the restored screen, so the finish comes from the recreated activity.
        activity.findViewById(R.id.fragment_save_button_save).performClick();
        waitFor(activity::isFinishing);
        // Both the server record and the local row take the new address.
        assertEquals("janet@example.com", mJane.email);
        assertEquals("janet@example.com", User.getSignedInUser().getEmail());
    }

    /**
     * Deletion goes through two dialogs: first a confirmation, then one asking for the password.
     * The idle lets the second one appear before getLatestDialog reads it.
     */
    private void deleteWith(AccountActivity activity, String password) {
        activity.findViewById(R.id.activity_account_textview_delete_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.view_delete_account_confirmation_dialog_edit_text)).setText(password);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deletingTheAccountNeedsItsPassword() {
        AccountActivity activity = account();
        deleteWith(activity, "wrong-password");
        // A wrong password leaves the account both on the server and locally.
        waitFor(() -> snackbarText(activity) != null);
        assertNotNull(User.getSignedInUser());
        assertNotNull(backend.server.getStore().userByEmail("jane@example.com"));

        deleteWith(activity, "hunter22");
        // The correct password leads to WelcomeActivity, with the server account, local user and
        // auth token all gone.
        waitForStarted(activity, WelcomeActivity.class);
        assertNull(backend.server.getStore().userByEmail("jane@example.com"));
        assertNull(User.getSignedInUser());
        assertNull(AuthTokenStore.retrieveAuthToken());
    }

    @Test
    public void settingsSwitchPushCellularAndResetTutorials() {
        SettingsActivity activity = backend.start(SettingsActivity.class);
        SwitchCompat push = activity.findViewById(R.id.activity_settings_switch_enable_push);
        // Each switch takes effect as soon as it is set, with no save button.
        push.setChecked(true);
        assertTrue(AirshipHelper.isPushEnabled());
        push.setChecked(false);
        assertFalse(AirshipHelper.isPushEnabled());
        ((SwitchCompat) activity.findViewById(R.id.activity_settings_switch_downloads_cellular)).setChecked(true);
        assertTrue(Util.getPrefs().getBoolean("PREFS_SETTING_CELLULAR", false));

        // commit writes synchronously, so the flag exists before the reset is clicked; the reset
        // removes the key rather than setting it false.
        Util.getPrefs().edit().putBoolean("PREFS_TUTORIAL_ARTICLES", true).commit();
        activity.findViewById(R.id.activity_settings_textview_reset_tutorials_subtitle).performClick();
        assertFalse(Util.getPrefs().contains("PREFS_TUTORIAL_ARTICLES"));
    }

    @Test
    public void frenchRebuildsTheApiAndShowsFrench() {
        SettingsActivity activity = backend.start(SettingsActivity.class);
        // The reference is kept to show that changing the language builds a new API object.
        HatTrickApi before = HatTrickApiFactory.getApi();
        ((Spinner) activity.findViewById(R.id.activity_settings_spinner_language)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The stored value shows spinner position 1 is French.
        assertEquals("fr", Util.getPrefs().getString(App.PREFS_SETTING_LANGUAGE, null));
        assertNotSame(before, HatTrickApiFactory.getApi());

        // The language change restarts SettingsActivity, and starting it from that intent shows
        // the French texts.
        Intent relaunch = waitForStarted(activity, SettingsActivity.class);
        SettingsActivity french = backend.start(SettingsActivity.class, relaunch);
        assertTrue(texts(french).contains("Réinitialiser les tutoriels"));
    }

    @Test
    public void privacyPolicyAndSupportOpenTheirPages() {
        AccountActivity activity = account();
        activity.findViewById(R.id.activity_account_textview_privacy_policy).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(activity.getString(R.string.account_information_privacy_policy_url), policy.getDataString());

        SectionActivity home = backend.start(SectionActivity.class);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_support, 0);
        // Moves the main looper clock 300 ms ahead so delayed posts from the menu action can run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent support;
        // Skips any other intents started first and stops at the first VIEW intent, or at null
        // when none is left.
        do {
            support = shadowOf(home).getNextStartedActivity();
        } while (support != null && !Intent.ACTION_VIEW.equals(support.getAction()));
        assertNotNull(support);
        assertTrue(support.getDataString().startsWith("http"));
    }
}
