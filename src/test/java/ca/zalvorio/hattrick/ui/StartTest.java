/*
 * Covers what happens before home: the welcome screen with and without a stored session, signing
 * in with field checks and a server refusal, recovery when a token remains but the local user is
 * gone, the password reset request, sign-up, and the notification choice. Each test drives screens
 * through the Backend rule and checks the next started activity together with the state left
 * behind: the local user, the stored auth token, or records on the test server's Store.
 */
package ca.zalvorio.hattrick.ui;

import static ca.zalvorio.hattrick.Backend.snackbarText;
import static ca.zalvorio.hattrick.Backend.waitFor;
import static ca.zalvorio.hattrick.Backend.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.Backend;
import ca.zalvorio.hattrick.HostTestRunner;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.AuthTokenStore;
import ca.zalvorio.hattrick.library.airship.AirshipHelper;
import ca.zalvorio.hattrick.ui.account.AllowNotificationActivity;
import ca.zalvorio.hattrick.ui.account.CreateAccountActivity;
import ca.zalvorio.hattrick.ui.view.AccountFieldsView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the welcome screen, signing in, the password reset and signing up.
 */
@RunWith(HostTestRunner.class)
public class StartTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void startsOnWelcomeAndGoesHomeWhenSignedIn() {
        WelcomeActivity welcome = backend.start(WelcomeActivity.class);
        // Without a session the welcome screen offers both creating an account and signing in.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.create_account).getVisibility());
        assertNotNull(welcome.findViewById(R.id.sign_in));

        backend.signedIn("jane@example.com");
        // With a session, a new welcome screen goes straight to SectionActivity and finishes
        // itself.
        WelcomeActivity again = backend.start(WelcomeActivity.class);
        assertEquals(SectionActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void signInLoadsTheAccountThenOpensHome() {
        SignInActivity activity = backend.signIn("jane@example.com", "hunter22");
        waitForStarted(activity, SectionActivity.class);

        // After sign-in the local database must hold the user with full name, the roles and a
        // subscription, and an auth token must be stored.
        User user = User.getSignedInUser();
        assertEquals("jane@example.com", user.getEmail());
        assertEquals("Jane Coach", user.getFullName());
        assertFalse(App.mDaoSession.getRoleDao().loadAll().isEmpty());
        assertNotNull(user.getSubscription());
        assertNotNull(AuthTokenStore.retrieveAuthToken());
    }

    @Test
    public void signInChecksTheFieldsAndShowsTheServersRefusal() {
        // A lone space counts as blank, like the empty password, so both fields get the blank
        // error.
        SignInActivity blank = backend.signIn(" ", "");
        assertEquals(blank.getString(R.string.editText_error_blank), ((EditText) blank.findViewById(R.id.form_email)).getError());
        assertEquals(blank.getString(R.string.editText_error_blank), ((EditText) blank.findViewById(R.id.form_password)).getError());

        // An address without @ gets the invalid-email error.
        SignInActivity malformed = backend.signIn("jane.example.com", "x");
        assertEquals(malformed.getString(R.string.editText_error_email_invalid),
                ((EditText) malformed.findViewById(R.id.form_email)).getError());

        // A well-formed but refused sign-in shows the server's message in a snackbar, leaves the
        // button usable and stores no token.
        SignInActivity wrong = backend.signIn("jane@example.com", "wrong-password");
        waitFor(() -> snackbarText(wrong) != null);
        assertEquals("Invalid email or password.", snackbarText(wrong));
        assertTrue(wrong.findViewById(R.id.sign_in).isEnabled());
        assertNull(AuthTokenStore.retrieveAuthToken());
    }

    @Test
    public void storedTokenWithoutUserSignsInAgain() {
        backend.signedIn("sam@example.com");
        // Deleting the local users keeps the stored token, leaving a session without its user.
        App.mDaoSession.getUserDao().deleteAll();

        WelcomeActivity welcome = backend.start(WelcomeActivity.class);
        // The welcome screen must then send the user to sign in again rather than home.
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());
        // Under the sign-in screen, where Back leads, the welcome screen has its buttons.
        assertNotNull(welcome.findViewById(R.id.sign_in));
        SignInActivity signIn = backend.start(SignInActivity.class, intent);
        // Signing in from that intent must reach home as Sam.
        waitForStarted(signIn, SectionActivity.class);
        assertEquals("sam@example.com", User.getSignedInUser().getEmail());
    }

    @Test
    public void forgotPasswordReachesTheServer() {
        ForgotPasswordActivity activity = backend.start(ForgotPasswordActivity.class);
        ((EditText) activity.findViewById(R.id.form_email)).setText(" jane@example.com ");
        // The email is typed with a space on each side and must reach the server trimmed.
        activity.findViewById(R.id.sign_in).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        // The first reset request recorded on the server must be the trimmed address, and the
        // dialog must show the reset instructions.
        assertEquals("jane@example.com", backend.server.getStore().passwordResetRequests.get(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.reset_password_instructions),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void createAccountRegistersOnTheServer() {
        WelcomeActivity welcome = backend.start(WelcomeActivity.class);
        welcome.findViewById(R.id.create_account).performClick();
        Intent intent = waitForStarted(welcome, CreateAccountActivity.class);
        CreateAccountActivity activity = backend.start(CreateAccountActivity.class, intent);
        AccountFieldsView fields = activity.findViewById(R.id.account_fields_view);
        // The role spinner offers four entries.
        assertEquals(4, fields.getRoleSpinner().getAdapter().getCount());

        // Pressing sign-up on an empty form must flag the first name and create nobody, so the
        // store still has just its two users.
        activity.findViewById(R.id.sign_up).performClick();
        assertNotNull(fields.getFirstNameEditText().getError());
        assertTrue(backend.server.getStore().users.size() == 2);

        fields.getFirstNameEditText().setText("Alex");
        fields.getLastNameEditText().setText("Parent");
        fields.getEmailEditText().setText("alex@example.com");
        fields.getPasswordEditText().setText("secret123");
        // Province index 11 maps to the state QC checked below; idling the looper lets the spinner
        // selections land before sign-up is pressed.
        fields.getProvinceSpinner().setSelection(11);
        fields.getRoleSpinner().setSelection(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(R.id.sign_up).performClick();

        // Sign-up must open the subscription screen in registration mode, sign the new user in
        // locally and store the account on the server.
        Intent next = waitForStarted(activity, SubscriptionActivity.class);
        assertTrue(next.getBooleanExtra("registration_flow", false));
        assertEquals("QC", User.getSignedInUser().getState());
        assertNotNull(AuthTokenStore.retrieveAuthToken());
        assertEquals("Alex", backend.server.getStore().userByEmail("alex@example.com").firstName);
    }

    @Test
    public void notificationChoiceSetsPushThenGoesHome() {
        backend.signedIn("jane@example.com");

        AllowNotificationActivity allow = backend.start(AllowNotificationActivity.class);
        // Each choice sets the push flag to match and then opens home.
        allow.findViewById(R.id.allow_notifications).performClick();
        assertTrue(AirshipHelper.isPushEnabled());
        assertEquals(SectionActivity.class.getName(), shadowOf(allow).getNextStartedActivity().getComponent().getClassName());

        AllowNotificationActivity refuse = backend.start(AllowNotificationActivity.class);
        refuse.findViewById(R.id.no_notifications).performClick();
        assertFalse(AirshipHelper.isPushEnabled());
        assertEquals(SectionActivity.class.getName(), shadowOf(refuse).getNextStartedActivity().getComponent().getClassName());
    }
}
