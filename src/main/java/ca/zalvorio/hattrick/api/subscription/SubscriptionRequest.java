/*
 * Wraps a purchase receipt as the body of the set-subscription request. SubscriptionSerializer
 * writes it out under a "receipt" key.
 */
package ca.zalvorio.hattrick.api.subscription;

public class SubscriptionRequest {
    /**
     * This field is package-private so that SubscriptionSerializer, in the same package, can read
     * it directly.
     */
    Receipt receipt;
    
    public SubscriptionRequest(Receipt receipt) {
        this.receipt = receipt;
    }

    /**
     * All fields are public and final, so Jackson's default field detection serializes every one
     * of them under its Java name.
     */
    public static class Receipt {
        public final String orderId;
        public final String packageName;
        public final String productId;
        public final long purchaseTime;
        public final int purchaseState;
        public final String purchaseToken;
        public final boolean autoRenewing;

        public Receipt(String orderId, String packageName, String productId, long purchaseTime, int purchaseState, String purchaseToken, boolean autoRenewing) {
            this.orderId = orderId;
            this.packageName = packageName;
            this.productId = productId;
            this.purchaseTime = purchaseTime;
            this.purchaseState = purchaseState;
            this.purchaseToken = purchaseToken;
            this.autoRenewing = autoRenewing;
        }
    }
}
