/*
 * Sends the three subscription requests (fetch, submit a purchase receipt, redeem an access code)
 * through one shared Retrofit callback, and reports each outcome on the event bridge. Each public
 * method records which request it is starting in mSubscriptionCallType and then hands
 * subscriptionCallback to the API. On success the callback stores the returned subscription
 * locally, attaches it to the signed-in user, and posts a SuccessEvent tagged with that type. On
 * failure it logs the error and posts an ErrorEvent with the same tag. Listeners can therefore
 * tell which request finished.
 */
package ca.zalvorio.hattrick.api.subscription;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.abstracts.UserAbstract;
import ca.zalvorio.hattrick.data.gen.Subscription;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.EventBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SubscriptionCall {

    /**
     * These codes are copied into SuccessEvent and ErrorEvent so that listeners can tell the three
     * requests apart.
     */
    public static final int GET_SUBSCRIPTION = 1;
    public static final int SET_SUBSCRIPTION = 2;
    public static final int ACCESS_CODE = 3;

    private static final String TAG = SubscriptionCall.class.getSimpleName();

    private EventBridge mEventBridge;
    /**
     * Holds the type of the most recently started request. The shared callback reads it when it
     * fires to tag the event it posts.
     */
    private int mSubscriptionCallType;

    public SubscriptionCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    public void getSubscription() {
        mSubscriptionCallType = GET_SUBSCRIPTION;
        HatTrickApiFactory.getApi().getSubscription(subscriptionCallback);
    }

    public void setSubscription(SubscriptionRequest request) {
        mSubscriptionCallType = SET_SUBSCRIPTION;
        HatTrickApiFactory.getApi().setSubscription(request, subscriptionCallback);
    }

    public void setAccessCode(String accessCode) {
        mSubscriptionCallType = ACCESS_CODE;
        HatTrickApiFactory.getApi().setAccessCode(new AccessCodeRequest(accessCode), subscriptionCallback);
    }

    /**
     * This one callback serves all three requests. The request type comes from
     * mSubscriptionCallType, not from the response.
     */
    private Callback<SubscriptionResponse> subscriptionCallback = new Callback<SubscriptionResponse>() {
        @Override
        public void success(SubscriptionResponse subscriptionResponse, Response response) {
            final Subscription subscription = subscriptionResponse.getSubscription();
            // The subscription row is written before the user is linked to it, so the user update
            // refers to a stored subscription.
            App.mDaoSession.getSubscriptionDao().insertOrReplace(subscription);

            User user = UserAbstract.getSignedInUser();
            user.setSubscription(subscription);
            // The update persists the user's new subscription link. Without it the change would
            // live only on this in-memory object.
            user.update();

            // The event is posted only after both database writes finish, so listeners see the
            // stored subscription.
            mEventBridge.post(new SuccessEvent(mSubscriptionCallType));
        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(new ErrorEvent(error, mSubscriptionCallType));
        }
    };

    /**
     * Unknown JSON fields are ignored, so extra keys in the server reply do not make parsing fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SubscriptionResponse {
        private Subscription mSubscription;

        public SubscriptionResponse(Subscription subscription) {
            mSubscription = subscription;
        }

        public Subscription getSubscription() {
            return mSubscription;
        }

        public void setSubscription(Subscription subscription) {
            mSubscription = subscription;
        }
    }

    public static class SuccessEvent {

        public final int mSubscriptionCallType;

        public SuccessEvent(int callType) {
            mSubscriptionCallType = callType;
        }
    }

    public static class ErrorEvent {
        public final Exception mException;
        public final int mSubscriptionCallType;

        public ErrorEvent(Exception exception, int callType) {
            mException = exception;
            mSubscriptionCallType = callType;
        }
    }
}
