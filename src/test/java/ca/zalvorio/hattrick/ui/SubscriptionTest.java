/*
 * Tests subscribing: redeeming access codes, continuing free during sign-up, a Play purchase
 * reported to the subscription screen, the premium gates on an article and a feature, and the
 * once-a-day subscription check. The daily check is keyed by the day of the year kept in
 * PREFS_DAY_SUBSCRIPTION_CHECKED; the subscription helper sets it to today, and the last test
 * moves it to decide whether a new screen checks. Server state is set and read through the test
 * server's Store, and the local outcome through User.getSignedInUser.
 */
package ca.zalvorio.hattrick.ui;

import static ca.zalvorio.hattrick.Backend.snackbarText;
import static ca.zalvorio.hattrick.Backend.texts;
import static ca.zalvorio.hattrick.Backend.waitFor;
import static ca.zalvorio.hattrick.Backend.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.Backend;
import ca.zalvorio.hattrick.HostTestRunner;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.ui.account.AllowNotificationActivity;
import ca.zalvorio.hattrick.util.Util;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import backend.Store;

/**
 * Subscribing: access codes, the free version, Play, and the premium gates.
 */
@RunWith(HostTestRunner.class)
public class SubscriptionTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Server-side record of Jane, signed in before each test, used to check subscriptions, reads
     * and Play tokens.
     */
    private Store.User mJane;

    @Before
    public void signIn() {
        mJane = backend.signedIn("jane@example.com");
    }

    private SubscriptionActivity subscription(boolean registration) {
        // Today's check is done, so the screen's own fetch is the only one in flight.
        Util.getPrefs().edit().putInt("PREFS_DAY_SUBSCRIPTION_CHECKED", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
        // The registration flag selects the sign-up flow, which changes where Continue free leads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscriptionActivity.class)
                .putExtra("registration_flow", registration);
        SubscriptionActivity activity = backend.start(SubscriptionActivity.class, intent);
        waitFor(() -> !activity.findViewById(R.id.access_code).isEnabled() || texts(activity).size() > 0);
        return activity;
    }

    /**
     * Opens the access code dialog and checks that OK stays disabled for the first seven
     * characters and enables for the full code; a code shorter than seven characters would make
     * substring throw.
     */
    private static void enterCode(SubscriptionActivity activity, String code) {
        activity.findViewById(R.id.access_code).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("access_code_dialog") != null);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("access_code_dialog")).getView();
        EditText field = dialog.findViewById(R.id.edit_access_code);
        Button ok = dialog.findViewById(R.id.ok);
        field.setText(code.substring(0, 7));
        assertFalse(ok.isEnabled());
        field.setText(code);
        assertTrue(ok.isEnabled());
        ok.performClick();
    }

    @Test
    public void accessCodeActivatesTheSubscriptionOrShowsWhyNot() {
        SubscriptionActivity activity = subscription(false);
        // An unknown code leaves the screen open with the server's reason in a snackbar.
        enterCode(activity, "BADCODE9");
        waitFor(() -> snackbarText(activity) != null);
        assertEquals("This access code is invalid or has expired.", snackbarText(activity));

        // The code is entered in lower case; it is accepted, the screen finishes, and both the
        // server and the local user hold an active subscription.
        enterCode(activity, "season24");
        waitFor(activity::isFinishing);
        assertTrue(backend.server.getStore().activeSubscription(mJane) != null);
        assertTrue(User.getSignedInUser().hasValidSubscription());

        Store.User sam = backend.server.getStore().userByEmail("sam@example.com");
        // Directly on the Store: WELCOME1 can still be redeemed by Sam, but SEASON24, redeemed
        // above in lower case, is refused as used up, so the earlier match ignored case.
        assertNotNull(backend.server.getStore().redeem(sam, "WELCOME1"));
        try {
            backend.server.getStore().redeem(sam, "SEASON24");
            throw new AssertionError("a used-up code was accepted");
        } catch (Store.ApiException e) {
            assertEquals("This access code has been used up.", e.getMessage());
        }
    }

    @Test
    public void continueFreeLeavesForTheNotificationChoiceWhenSigningUp() {
        SubscriptionActivity activity = subscription(true);
        activity.findViewById(R.id.continue_free).performClick();
        assertTrue(activity.isFinishing());
        waitForStarted(activity, AllowNotificationActivity.class);
        assertFalse(User.getSignedInUser().hasValidSubscription());
    }

    @Test
    public void playSellsNothingUnpaidAndRecordsAPaidPurchase() {
        SubscriptionActivity activity = subscription(false);
        // The store and the server have both answered once the checking dialog is gone.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // With nothing on sale the monthly not-sold label shows and both buy buttons are disabled.
        assertTrue(texts(activity).contains(activity.getString(R.string.label_monthly_not_sold)));
        assertFalse(activity.findViewById(R.id.monthly_sub).isEnabled());
        assertFalse(activity.findViewById(R.id.yearly_sub).isEnabled());

        // As Play would make a purchase and report it to the screen.
        backend.server.getStore().playPurchaseTokens.add("purchase-token");
        // Purchase state 1 is the billing library's purchased state; the listener is called with
        // OK directly, as the billing flow would call it.
        activity.mBillingFlowFinishedListener.onBillingFlowFinished(BillingClient.BillingResponseCode.OK, new Purchase() {
            public String getOrderId() { return "GPA.1234"; }
            public String getPackageName() { return "ca.zalvorio.hattrick"; }
            public List<String> getProducts() { return Collections.singletonList("hattrick_monthly"); }
            public long getPurchaseTime() { return System.currentTimeMillis(); }
            public int getPurchaseState() { return 1; }
            public String getPurchaseToken() { return "purchase-token"; }
            public boolean isAutoRenewing() { return true; }
        });
        waitFor(activity::isFinishing);
        // The server must record the token against Jane's id, and the local user must gain a
        // subscription.
        assertEquals(Long.valueOf(mJane.id), backend.server.getStore().googlePlayTokens.get("purchase-token"));
        assertTrue(User.getSignedInUser().hasValidSubscription());
    }

    @Test
    public void premiumArticleIsBlockedUntilAnAccessCode() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("articleId", 1003L);
        ArticleActivity article = backend.start(ArticleActivity.class, intent);
        // Article 1003 is premium, so without a subscription it shows a subscribe view instead of
        // its text.
        waitFor(() -> article.findViewById(R.id.subscribe) != null);
        article.findViewById(R.id.subscribe).performClick();
        waitForStarted(article, SubscriptionActivity.class);

        // The subscription screen is started on its own here and finishes after WELCOME1 is
        // redeemed.
        SubscriptionActivity activity = subscription(false);
        enterCode(activity, "WELCOME1");
        waitFor(activity::isFinishing);

        // Back on the article, which now reads normally and counts the read.
        backend.resume(article);
        // After resuming, the article must reload into blocks, drop the subscribe view and record
        // a read on the server.
        waitFor(() -> ((ViewGroup) article.findViewById(R.id.content_blocks)).getChildCount() > 0);
        assertNull(article.findViewById(R.id.subscribe));
        assertTrue(texts(article).contains("Passing under pressure"));
        waitFor(() -> mJane.reads.get(1003L) != null);
    }

    @Test
    public void premiumFeatureAsksForASubscription() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("articleId", 1002L);
        ArticleActivity article = backend.start(ArticleActivity.class, intent);
        waitFor(() -> ((ViewGroup) article.findViewById(R.id.content_blocks)).getChildCount() > 0);
        ArticleFragment fragment = (ArticleFragment) article.getSupportFragmentManager().findFragmentById(R.id.article_fragment);
        // Without a subscription, the fragment's add-to-my-series action must show the premium
        // feature dialog.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.add_to_my_series));
        waitFor(() -> article.getSupportFragmentManager().findFragmentByTag(PremiumFeatureDialogFragment.class.getName()) != null);
    }

    @Test
    public void subscriptionIsCheckedOnceADay() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // With today marked as checked, the subscription redeemed on the server is not fetched:
        // after two favourites screens the local user still has none.
        Util.getPrefs().edit().putInt("PREFS_DAY_SUBSCRIPTION_CHECKED", today).commit();
        backend.server.getStore().redeem(mJane, "WELCOME1");
        backend.start(FavouritesActivity.class);
        Backend.texts(backend.start(FavouritesActivity.class));
        assertFalse(User.getSignedInUser().hasValidSubscription());

        // Any day but today forces a check: today 150 writes 149, and today 1 writes 2.
        Util.getPrefs().edit().putInt("PREFS_DAY_SUBSCRIPTION_CHECKED", today == 1 ? 2 : today - 1).commit();
        backend.start(FavouritesActivity.class);
        // The next screen start must then fetch the subscription, store it locally and write today
        // back to the preference.
        waitFor(() -> User.getSignedInUser().hasValidSubscription());
        assertEquals(today, Util.getPrefs().getInt("PREFS_DAY_SUBSCRIPTION_CHECKED", 0));
        assertTrue(App.mDaoSession.getSubscriptionDao().count() > 0);
    }
}
