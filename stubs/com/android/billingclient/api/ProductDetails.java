// Stand-in for Play billing, a store service that can't be had here. It answers unpaid: no
// product is on sale and there are no purchases, so a purchase flow never completes.
package com.android.billingclient.api;

import java.util.List;

public abstract class ProductDetails {

    public abstract String getProductId();

    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    public interface SubscriptionOfferDetails {
        String getOfferToken();

        PricingPhases getPricingPhases();
    }

    public interface PricingPhases {
        List<PricingPhase> getPricingPhaseList();
    }

    public interface PricingPhase {
        String getFormattedPrice();

        long getPriceAmountMicros();
    }
}
