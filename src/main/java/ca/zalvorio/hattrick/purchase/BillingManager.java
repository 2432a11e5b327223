package ca.zalvorio.hattrick.purchase;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * The store's subscriptions as the subscription screen needs them: their details and prices, the
 * user's purchases, buying and acknowledging.
 */
public interface BillingManager {

    interface SetUpFinishedListener {
        void onSetUpFinished();

        void onErrorOccurred(int stringResId);
    }

    interface BillingFlowFinishedListener {
        void onBillingFlowFinished(int billingResponseCode, Purchase purchase);

        void onErrorOccurred(int stringResId);
    }

    interface PurchaseAcknowledgementFinishedListener {
        void onPurchaseAcknowledgementFinished(int billingResponseCode);
    }

    void setUp(SetUpFinishedListener listener);

    List<Purchase> getAllPurchases();

    boolean hasProductDetails(String productId);

    ProductDetails getProductDetails(String productId);

    /**
     * The recurring price of the product's first offer: the last phase of that offer.
     */
    ProductDetails.PricingPhase getDefaultPricingPhase(String productId);

    boolean hasPurchase(String productId);

    void launchBillingFlow(Activity activity, String productId, BillingFlowFinishedListener listener);

    void acknowledgePurchase(String purchaseToken, PurchaseAcknowledgementFinishedListener listener);

    /**
     * Micro-units in one unit of currency.
     */
    long getMicroAmount();

    void tearDown();
}
