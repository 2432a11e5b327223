/*
 * Sends a password-reset request for an email address through the shared API client and reports
 * the outcome on the event bridge passed to the constructor. forgotPasswordUser only starts the
 * asynchronous call. The callback later posts a SuccessEvent or an ErrorEvent, so callers
 * subscribe to those events rather than reading a return value.
 */
package ca.zalvorio.hattrick.api.authentication;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.library.EventBridge;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotPasswordCall {

    private final static String TAG = ForgotPasswordCall.class.getSimpleName();

    private EventBridge mEventBridge;

    /**
     * A ResponseCallback does not parse the body, so success carries no data beyond the fact that
     * the request succeeded.
     */
    private ResponseCallback forgotPasswordCallback = new ResponseCallback() {
        @Override
        public void success(Response response) {
            mEventBridge.post(SuccessEvent.create());
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            LogHelper.e(TAG, "error from retrofit " + retrofitError);

            mEventBridge.post(ErrorEvent.create(retrofitError));
        }
    };

    public ForgotPasswordCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    public void forgotPasswordUser(String email) {
        ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest(email);

        HatTrickApiFactory.getApi().forgotPassword(forgotPasswordRequest, forgotPasswordCallback);
    }

    public static class SuccessEvent {
        public static SuccessEvent create() {
            return new SuccessEvent();
        }
    }

    /**
     * Wraps the RetrofitError, which can be a network, conversion or HTTP failure.
     */
    public static class ErrorEvent {
        public Exception mException;

        public ErrorEvent(Exception e) {
            mException = e;
        }

        public static ErrorEvent create(Exception e) {
            return new ErrorEvent(e);
        }
    }


}
