/*
 * Offers the signed-in user a monthly or yearly Google Play subscription, or an access code, and
 * reports finished purchases to the backend. onCreate starts two asynchronous lookups side by
 * side. One is billing setup through BillingManager. The other is a get-subscription call through
 * SubscriptionCall, whose result comes back as an event to onSuccess or onError. Each lookup sets
 * its own flag, and retrievalDone acts only once both are set. A purchase then runs the billing
 * flow, acknowledgement and a set-subscription call in that order, and success ends in
 * doneActivity.
 */
package ca.zalvorio.hattrick.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.subscription.SubscriptionCall;
import ca.zalvorio.hattrick.api.subscription.SubscriptionRequest;
import ca.zalvorio.hattrick.data.abstracts.UserAbstract;
import ca.zalvorio.hattrick.data.gen.Subscription;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.purchase.BillingManager;
import ca.zalvorio.hattrick.purchase.DefaultBillingManager;
import ca.zalvorio.hattrick.ui.account.AllowNotificationActivity;
import ca.zalvorio.hattrick.ui.view.ProgressButton;
import ca.zalvorio.hattrick.util.Util;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionActivity extends FullBackgroundBaseActivity implements
        EnterAccessCodeDialogFragment.EnterAccesCodeListener {

    static final String TAG = "SubscriptionActivity";

    /**
     * Both product IDs are read once, when the class is first initialised, so App.sAppContext must
     * already be set by then or initialising the class throws.
     */
    private static final String MONTHLY_SUB_PRODUCT_ID = App.sAppContext.getResources().getString(
            R.string.google_play_monthly_sub_product_id);
    private static final String YEARLY_SUB_PRODUCT_ID = App.sAppContext.getResources().getString(
            R.string.google_play_yearly_sub_product_id);

    // set when this activity is opened as part of the registration flow.
    public static final String ARG_REGISTRATION_FLOW = "registration_flow";

    /**
     * True only when the launching intent set ARG_REGISTRATION_FLOW; doneActivity then goes on to
     * AllowNotificationActivity instead of just finishing.
     */
    private boolean mLaunchFeatured = false;

    /**
     * Nulled in onDestroy and after a failed setup; every asynchronous callback checks it for null
     * first, which is how they notice the activity is gone.
     */
    private BillingManager mBillingManager;

    // dialog we show while checking if the user already has a subscription
    private ProgressDialog mProgressDialog;

    // The various buttons we show for subscribing/signing up for the free version.
    private ProgressButton mMonthlySubButton;
    private ProgressButton mYearlySubButton;
    private Button mContinueFreeButton;
    private ProgressButton mEnterAccessCodeButton;
    private TextView mDiscountText;

    // retrievalDone only proceeds once both calls have finished: getting the user's subscription
    // information from the backend, and setting up the billing manager.
    private boolean mInventoryCallFinished = false;
    private boolean mGetSubscriptionCallFinished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        mMonthlySubButton = (ProgressButton)findViewById(R.id.monthly_sub);
        mYearlySubButton = (ProgressButton)findViewById(R.id.yearly_sub);
        mContinueFreeButton = (Button)findViewById(R.id.continue_free);
        mEnterAccessCodeButton = (ProgressButton)findViewById(R.id.access_code);
        mDiscountText = (TextView)findViewById(R.id.discount);

        // user must be signed in for there to be a subscription on the account
        if (UserAbstract.getSignedInUser() == null) {
            // This path sets up nothing else: no billing manager, no dialog and no backend call.
            LogHelper.e(TAG, "User must be signed in to buy a subscription");
            logToCrashlytics("User must be signed in to buy a subscription");
            finish();
            return;
        }

        Bundle data = getIntent().getExtras();
        if (data != null) {
            mLaunchFeatured = data.getBoolean(ARG_REGISTRATION_FLOW, false);
        }

        // compute the unmangled key.
        unmangleKey(getResources().getString(R.string.google_play_public_license_key));

        // The same two IDs drive the button setup, the discount text and the scan of existing
        // purchases, so a new plan must be handled in each of those places.
        List<String> productIds = new ArrayList<>();
        productIds.add(MONTHLY_SUB_PRODUCT_ID);
        productIds.add(YEARLY_SUB_PRODUCT_ID);

        mBillingManager = new DefaultBillingManager(getApplication(), productIds);

        // Start setup; the listener is called once setup completes.
        LogHelper.d(TAG, "Starting setup.");
        try {
            mBillingManager.setUp(new BillingManager.SetUpFinishedListener() {
                @Override
                public void onSetUpFinished() {
                    LogHelper.d(TAG, "Setup finished.");
                    // onDestroy may have torn the manager down before setup answered; stop here
                    // rather than work on a finished activity.
                    if (mBillingManager == null) {
                        return;
                    }

                    // Marks the billing half of the wait; whichever of the two lookups finishes
                    // second is the one that gets past the check in retrievalDone.
                    mInventoryCallFinished = true;
                    retrievalDone();
                }

                @Override
                public void onErrorOccurred(int resId) {
                    // A setup error only shows a message; mInventoryCallFinished stays false.
                    Snackbar.make(findViewById(android.R.id.content), resId, Snackbar.LENGTH_LONG).show();
                }
            });

            // The spinner stays up until retrievalDone, a set call's success or any error
            // dismisses it.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getResources().getString(R.string.checking_subscription));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        } catch (NullPointerException ex) {
            // Nulling the manager makes each later billing step skip itself through its null
            // check.
            mBillingManager = null;
            LogHelper.e(TAG, "NPE when trying to setup inapp billing.");
            logToCrashlytics("NPE when trying to setup inapp billing.");
        }

        mContinueFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without buying; in the registration flow this still moves on to the
                // notification screen.
                doneActivity();
            }
        });

        mEnterAccessCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog hands the code back through accessCodeEntered, since this activity
                // implements its listener.
                EnterAccessCodeDialogFragment dialog = new EnterAccessCodeDialogFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                dialog.show(fragmentManager, "access_code_dialog");
            }
        });

        // Type 1 call; its result arrives through mEventBridge as an event handled by onSuccess or
        // onError.
        SubscriptionCall call = new SubscriptionCall(mEventBridge);
        call.getSubscription();
    }

    /*
     * Reverses every complete 4-character block of the key and shifts each character down by one.
     * Characters after the last complete block are dropped.
     */
    public static String unmangleKey(String base64EncodedPublicKey) {
        final int size = base64EncodedPublicKey.length();
        StringBuilder reversed = new StringBuilder();
        // For example, the nine-character input bcdefghij has two full blocks, bcde and fghi,
        // which become dcba and hgfe, giving dcbahgfe; an input shorter than four characters gives
        // an empty string.
        for (int i = 0; i < size / 4; i++) {
            // left to right
            final String block = base64EncodedPublicKey.substring(i * 4, (i * 4) + (4));

            // right to left
            for (int j = block.length() - 1; j >= 0; j--) {
                char c = block.charAt(j);
                c--;
                reversed.append(c);
            }
        }
        return reversed.toString();
    }

    private void retrievalDone() {
        // Called from both completion paths; the first to arrive returns here and the later one
        // carries on.
        if (!mGetSubscriptionCallFinished || !mInventoryCallFinished) {
            // still waiting for another call to finish
            return;
        }

        LogHelper.d(TAG, "get subscription calls done");

        // The backend's record is checked first; a valid subscription there skips the Play
        // purchase checks entirely.
        if (User.getSignedInUser().hasValidSubscription()) {
            // User is already signed up.
            LogHelper.d(TAG, "User has a valid subscription");
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            Snackbar.make(findViewById(android.R.id.content), R.string.already_subscribed, Snackbar.LENGTH_SHORT).show();
            Intent intent = new Intent(this, SectionActivity.class);
            // CLEAR_TOP closes any activities above an existing SectionActivity in the task, so
            // back does not come here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (hasGooglePlaySubscription()){
            // User is signed up, but the server doesn't know about it. Inform the server.
            LogHelper.d(TAG, "User has google play subscription, but the backend doesn't know about it.");
            // The dialog stays up with new text; the set call's success in onSuccess dismisses it
            // and leaves the screen.
            mProgressDialog.setMessage(getResources().getString(R.string.updating_subscription));
            tellBackendAboutPurchase(getGooglePlaySubscription());
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            Subscription subscription = User.getSignedInUser().getSubscription();
            // A past subscription is recognised by having an end date, which switches both buttons
            // to the expired wording.
            boolean hadSubscription = (subscription != null) && (subscription.getEndDate() != null);
            int monthlyCostRes = (hadSubscription)
                    ? R.string.monthly_sub_cost_expired
                    : R.string.monthly_sub_cost;
            int yearlyCostRes = (hadSubscription)
                    ? R.string.yearly_sub_cost_expired
                    : R.string.yearly_sub_cost;

            // User isn't signed up yet. Let's sort out the buttons.
            setupPurchaseButton(MONTHLY_SUB_PRODUCT_ID, mMonthlySubButton, monthlyCostRes);
            setupPurchaseButton(YEARLY_SUB_PRODUCT_ID, mYearlySubButton, yearlyCostRes);

            // Needs prices for both plans; if either is missing the discount text is left as the
            // layout set it.
            setupDiscountText();
        }
    }

    private boolean hasGooglePlaySubscription() {
        return getGooglePlaySubscription() != null;
    }

    private @Nullable Purchase getGooglePlaySubscription() {
        // Without a manager there is nothing to scan and null is returned.
        if (mBillingManager != null) {
            // walk the list and see if we have a subscription.
            for (Purchase purchase: mBillingManager.getAllPurchases()) {
                List<String> products = purchase.getProducts();
                // Only the first product of each purchase is compared, and the first matching
                // purchase in list order is returned.
                if (!products.isEmpty()
                        && (products.get(0).equals(YEARLY_SUB_PRODUCT_ID) || products.get(0).equals(MONTHLY_SUB_PRODUCT_ID))) {
                    LogHelper.d(TAG, "found subscription purchase: " + purchase);
                    return purchase;
                } else {
                    LogHelper.d(TAG, "purchase: " + purchase + " purchase token: " + purchase.getPurchaseToken());
                }
            }
        }
        return null;
    }

    /**
     * Add a cost to the appropriate button, and setup the appropriate handling to purchase the
     * subscription if the user hasn't already recorded a purchase.
     */
    private void setupPurchaseButton(final String productId, final ProgressButton button, final int costRes) {
        // Post the update to the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            LogHelper.d(TAG, "setting up button for product id: " + productId);

            // A product with no details is only logged, and its button keeps no click handler from
            // here, so it cannot start a purchase.
            if (mBillingManager != null && mBillingManager.hasProductDetails(productId)) {
                if (mBillingManager.getProductDetails(productId) != null) {
                    // set the price of the merchandise
                    ProductDetails.PricingPhase price = mBillingManager.getDefaultPricingPhase(productId);
                    // The phase picked by getDefaultPricingPhase is formatted into costRes, which
                    // must hold one string placeholder for the price.
                    if (price != null) {
                        button.setText(String.format(getResources().getString(costRes), price.getFormattedPrice()));
                    }
                }

                // Only an unbought plan gets a click handler and is enabled; an owned one keeps
                // its layout state.
                if (!mBillingManager.hasPurchase(productId)) {
                    // turn on the button if we haven't already bought the subscription.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mBillingManager.launchBillingFlow(SubscriptionActivity.this, productId, mBillingFlowFinishedListener);
                            // The spinner runs until onBillingFlowFinished, onSuccess or onError
                            // turns it off.
                            button.setSpinning(true);
                        }
                    });
                    button.setEnabled(true);
                }
            } else {
                LogHelper.e(TAG, "Couldn't find product id: " + productId + " in the inventory");
                logToCrashlytics("Couldn't find product id: " + productId + " in the inventory");
            }
        });
    }

    /**
     * Update the discount text with the appropriate amount.
     */
    private void setupDiscountText() {
        // Post the update to the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mBillingManager != null &&
                    mBillingManager.hasProductDetails(MONTHLY_SUB_PRODUCT_ID) &&
                    mBillingManager.hasProductDetails(YEARLY_SUB_PRODUCT_ID)) {
                ProductDetails.PricingPhase monthly = mBillingManager.getDefaultPricingPhase(MONTHLY_SUB_PRODUCT_ID);
                ProductDetails.PricingPhase yearly = mBillingManager.getDefaultPricingPhase(YEARLY_SUB_PRODUCT_ID);
                if (monthly != null && yearly != null) {
                    // saving of the yearly plan over twelve monthly payments, converted from micros
                    long discountMonthly = monthly.getPriceAmountMicros() * 12 - yearly.getPriceAmountMicros();
                    // Example: 1,000,000 micros a month and 10,000,000 a year give 12,000,000 -
                    // 10,000,000 = 2,000,000, which is divided by getMicroAmount() and passed as a
                    // float to incredible_savings; a yearly price above twelve monthly ones makes
                    // it negative.
                    float percent = (float)discountMonthly / mBillingManager.getMicroAmount();
                    mDiscountText.setText(getResources().getString(R.string.incredible_savings, percent));
                    mDiscountText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // Callback for when a purchase is finished
    BillingManager.BillingFlowFinishedListener mBillingFlowFinishedListener = new BillingManager.BillingFlowFinishedListener() {
        @Override
        public void onBillingFlowFinished(int responseCode, Purchase purchase) {
            LogHelper.d(TAG, "Purchase finished: " + responseCode + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mBillingManager == null) {
                // With the manager gone only the spinners are reset; any purchase made is neither
                // acknowledged nor reported from here.
                mYearlySubButton.setSpinning(false);
                mMonthlySubButton.setSpinning(false);
                return;
            }

            // Any code but OK, a user cancel included, shows the generic purchase error and stops
            // both spinners.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Snackbar.make(findViewById(android.R.id.content), R.string.error_purchase_unknown, Snackbar.LENGTH_SHORT).show();
                LogHelper.e(TAG, "Error purchasing: " + responseCode);
                SubscriptionActivity.this.logToCrashlytics("Error purchasing: " + responseCode);
                mYearlySubButton.setSpinning(false);
                mMonthlySubButton.setSpinning(false);
            } else {
                LogHelper.d(TAG, "Purchase successful.");
                // A successful flow still needs acknowledgement before the backend is told about
                // it.
                acknowledgePurchase(purchase);
            }
        }

        @Override
        public void onErrorOccurred(int resId) {
            Snackbar.make(findViewById(android.R.id.content), resId, Snackbar.LENGTH_SHORT).show();
        }
    };

    private void acknowledgePurchase(final Purchase purchase) {
        // If the activity was destroyed in the meantime, nothing further happens to this purchase
        // here.
        if (mBillingManager != null) {
            mBillingManager.acknowledgePurchase(purchase.getPurchaseToken(), new BillingManager.PurchaseAcknowledgementFinishedListener() {
                @Override
                public void onPurchaseAcknowledgementFinished(int responseCode) {
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        Snackbar.make(findViewById(android.R.id.content), R.string.error_purchase_unknown, Snackbar.LENGTH_SHORT).show();
                        LogHelper.e(TAG, "Error acknowledging purchase: " + responseCode);
                        SubscriptionActivity.this.logToCrashlytics("Error acknowledging purchase: " + responseCode);
                    } else {
                        // Only an acknowledged purchase is sent on to the backend.
                        tellBackendAboutPurchase(purchase);
                    }
                }
            });
        }
    }

    private void tellBackendAboutPurchase(Purchase purchase) {
        // The receipt carries order, package, first product, time, state, token and auto-renew
        // flag; get(0) requires the purchase to list at least one product.
        SubscriptionRequest.Receipt receipt = new SubscriptionRequest.Receipt(purchase.getOrderId(),
                purchase.getPackageName(), purchase.getProducts().get(0),
                purchase.getPurchaseTime(), purchase.getPurchaseState(),
                purchase.getPurchaseToken(), purchase.isAutoRenewing());
        SubscriptionRequest subscriptionRequest = new SubscriptionRequest(receipt);

        SubscriptionCall call = new SubscriptionCall(mEventBridge);
        // Type 2 call; its success in onSuccess dismisses the dialog and leaves through
        // doneActivity.
        call.setSubscription(subscriptionRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.d(TAG, "Destroying helper.");
        if (mBillingManager != null) {
            // After tearDown the field is nulled so the pending callbacks, which all check it,
            // stop using the manager.
            mBillingManager.tearDown();
            mBillingManager = null;
        }
    }

    // call types: 1 = get subscription, 2 = set subscription, 3 = set access code
    @Subscribe
    public void onSuccess(SubscriptionCall.SuccessEvent event) {
        // Type 1 is the first lookup and feeds retrievalDone; types 2 and 3 mean a plan or access
        // code was recorded, which ends the screen.
        if (event.mSubscriptionCallType == 1) {
            mGetSubscriptionCallFinished = true;
            retrievalDone();
        } else if ((event.mSubscriptionCallType == 2) ||
                (event.mSubscriptionCallType == 3)) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            doneActivity();
        }

        // Spinners are reset after every success, whatever its type.
        mYearlySubButton.setSpinning(false);
        mMonthlySubButton.setSpinning(false);
        mEnterAccessCodeButton.setSpinning(false);
    }

    @Subscribe
    public void onError(SubscriptionCall.ErrorEvent event) {
        LogHelper.d(TAG, "saw failure");

        // The three types differ only in log text; the cleanup below is shared.
        if (event.mSubscriptionCallType == 1) {
            LogHelper.d(TAG, "Get subscription call failed: " + event);
            SubscriptionActivity.this.logToCrashlytics("Get subscription call failed: " + event);
        } else if (event.mSubscriptionCallType == 2) {
            LogHelper.d(TAG, "Set subscription call failed: " + event);
            SubscriptionActivity.this.logToCrashlytics("Set subscription call failed: " + event);
        } else if (event.mSubscriptionCallType == 3) {
            LogHelper.d(TAG, "Set access code call failed: " + event);
            SubscriptionActivity.this.logToCrashlytics("Set access code call failed: " + event);
        }

        mYearlySubButton.setSpinning(false);
        mMonthlySubButton.setSpinning(false);
        mEnterAccessCodeButton.setSpinning(false);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        Util.handleNetworkError(findViewById(android.R.id.content), event.mException, true);
    }

    @Override
    public void accessCodeEntered(String accessCode) {
        // Type 3 call; a success closes the screen through onSuccess.
        SubscriptionCall call = new SubscriptionCall(mEventBridge);
        call.setAccessCode(accessCode);
        mEnterAccessCodeButton.setSpinning(true);
    }

    private void doneActivity() {
        // Only the registration flow continues to the notification screen; otherwise the user goes
        // back to whatever launched this one.
        if (mLaunchFeatured) {
            Intent intent = new Intent(this, AllowNotificationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    private void logToCrashlytics(String message) {
        // Gated by a boolean resource, so builds with it off send nothing.
        if (App.sAppContext.getResources().getBoolean(R.bool.crashlytics_enabled)) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("[IAP] " + TAG + " " + message);
            // Each message is also recorded as a non-fatal exception, so it shows up as its own
            // issue and not only as a log line.
            crashlytics.recordException(new Exception(message));
        }
    }
}
