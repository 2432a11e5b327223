// Stand-in for Play billing, a store service that can't be had here. It answers unpaid: no
// product is on sale and there are no purchases, so a purchase flow never completes.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
