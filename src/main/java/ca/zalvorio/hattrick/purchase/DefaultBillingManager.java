/*
 * Runs Play Billing for a fixed list of subscription product ids. setUp is a chain of three
 * asynchronous steps: connect, query the details of all the products, then query the user's
 * subscriptions; a non-OK result at any step, or a disconnect, reports
 * R.string.error_billing_unavailable instead of onSetUpFinished. The details map and purchase list
 * that set-up fills back the lookup methods, which answer null, false or empty until it finishes.
 * A purchase flow keeps its listener until the client calls onPurchasesUpdated, which appends the
 * new purchases and hands the first one to that listener.
 */
package ca.zalvorio.hattrick.purchase;

import android.app.Activity;
import android.app.Application;

import ca.zalvorio.hattrick.R;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Play billing for the given subscription products. Set-up connects, then reads the products'
 * details and the user's subscriptions; a purchase reports back through onPurchasesUpdated.
 */
public class DefaultBillingManager implements BillingManager, PurchasesUpdatedListener {

    /**
     * Play reports prices in micro-units: a price of 4.99 arrives as 4990000, and dividing by this
     * gives 4.99.
     */
    private static final long MICROS_PER_UNIT = 1000000L;

    private final BillingClient mBillingClient;
    private final List<String> mProductIds;
    /**
     * Product id to details, filled by the details query; an id the store didn't return has no
     * entry.
     */
    private final Map<String, ProductDetails> mProductDetails = new HashMap<>();
    /**
     * The user's subscriptions: replaced by set-up, then added to by each purchase update.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Listener of the flow in progress; cleared when the flow ends, so each flow result is
     * reported once.
     */
    private BillingFlowFinishedListener mBillingFlowFinishedListener;

    public DefaultBillingManager(Application application, List<String> subscriptionProductIds) {
        mProductIds = subscriptionProductIds;
        // This object is the client's purchase listener, so purchase updates arrive in
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
    }

    @Override
    public void setUp(final SetUpFinishedListener listener) {
        // The connection result arrives in this state listener; nothing is queried until it is OK.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onErrorOccurred(R.string.error_billing_unavailable);
                    return;
                }
                queryProductDetails(listener);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect after set-up also reaches this listener, so it may hear
                // onErrorOccurred after onSetUpFinished.
                listener.onErrorOccurred(R.string.error_billing_unavailable);
            }
        });
    }

    private void queryProductDetails(final SetUpFinishedListener listener) {
        // One SUBS entry per configured id, all sent in a single query.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : mProductIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build());
        }
        mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            listener.onErrorOccurred(R.string.error_billing_unavailable);
                            return;
                        }
                        // Entries are keyed by the id the store returns; a repeated setUp
                        // overwrites earlier entries but doesn't clear them.
                        for (ProductDetails productDetails : productDetailsList) {
                            mProductDetails.put(productDetails.getProductId(), productDetails);
                        }
                        // Purchases are read only after the details are stored, so onSetUpFinished
                        // sees both.
                        queryPurchases(listener);
                    }
                });
    }

    private void queryPurchases(final SetUpFinishedListener listener) {
        mBillingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onErrorOccurred(R.string.error_billing_unavailable);
                    return;
                }
                // Clearing first makes a repeated setUp replace, not duplicate, the purchase list.
                mPurchases.clear();
                mPurchases.addAll(purchases);
                listener.onSetUpFinished();
            }
        });
    }

    @Override
    public List<Purchase> getAllPurchases() {
        // A read-only view of the live list, so later purchases show through it.
        return Collections.unmodifiableList(mPurchases);
    }

    @Override
    public boolean hasProductDetails(String productId) {
        return mProductDetails.containsKey(productId);
    }

    @Override
    public ProductDetails getProductDetails(String productId) {
        return mProductDetails.get(productId);
    }

    @Override
    public ProductDetails.PricingPhase getDefaultPricingPhase(String productId) {
        ProductDetails productDetails = mProductDetails.get(productId);
        // No details, or no subscription offer, leaves no price to return.
        if (productDetails == null || productDetails.getSubscriptionOfferDetails() == null
                || productDetails.getSubscriptionOfferDetails().isEmpty()) {
            return null;
        }
        List<ProductDetails.PricingPhase> phases = productDetails.getSubscriptionOfferDetails().get(0)
                .getPricingPhases().getPricingPhaseList();
        // The last phase is taken as the recurring price: for an offer of a free trial then 4.99 a
        // month, the phases are [trial, 4.99] and 4.99 is returned.
        return phases.isEmpty() ? null : phases.get(phases.size() - 1);
    }

    @Override
    public boolean hasPurchase(String productId) {
        for (Purchase purchase : mPurchases) {
            // A purchase may cover several product ids; a match in any of them counts.
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void launchBillingFlow(Activity activity, String productId, BillingFlowFinishedListener listener) {
        ProductDetails productDetails = mProductDetails.get(productId);
        if (productDetails == null || productDetails.getSubscriptionOfferDetails() == null
                || productDetails.getSubscriptionOfferDetails().isEmpty()) {
            listener.onErrorOccurred(R.string.error_purchase_unknown);
            return;
        }
        // Stored before launching so onPurchasesUpdated can find it; a second launch replaces the
        // first listener.
        mBillingFlowFinishedListener = listener;
        // The first subscription offer is the one bought, the same offer whose last phase
        // getDefaultPricingPhase returns.
        BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                .build();
        BillingResult result = mBillingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params)).build());
        // A launch that fails at once gets no purchase update, so the listener is told here with
        // the code and a null purchase, and cleared.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mBillingFlowFinishedListener = null;
            listener.onBillingFlowFinished(result.getResponseCode(), null);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Taken and cleared before calling out, so a listener that starts a new flow keeps its new
        // listener.
        BillingFlowFinishedListener listener = mBillingFlowFinishedListener;
        mBillingFlowFinishedListener = null;
        Purchase purchase = null;
        // A null or empty list, as with a cancelled flow, still reaches the listener, with the
        // response code and a null purchase.
        if (purchases != null && !purchases.isEmpty()) {
            mPurchases.addAll(purchases);
            // Only the first purchase is reported, since one flow buys one product.
            purchase = purchases.get(0);
        }
        if (listener != null) {
            listener.onBillingFlowFinished(billingResult.getResponseCode(), purchase);
        }
    }

    @Override
    public void acknowledgePurchase(String purchaseToken, final PurchaseAcknowledgementFinishedListener listener) {
        mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // Only the response code is passed on; the stored purchases are left
                        // unchanged.
                        listener.onPurchaseAcknowledgementFinished(billingResult.getResponseCode());
                    }
                });
    }

    @Override
    public long getMicroAmount() {
        return MICROS_PER_UNIT;
    }

    @Override
    public void tearDown() {
        // Closes the billing client's connection to the store.
        mBillingClient.endConnection();
    }
}
