/*
 * Signs a user in with email and password through the shared API client, keeps the returned API
 * key, and announces the result on the event bridge given to the constructor. signInUser only
 * starts the asynchronous call. On success, the callback stores the key through AuthTokenStore
 * before it posts SuccessEvent, so a subscriber reacting to that event can already use the stored
 * token. Any failure is logged and posted as an ErrorEvent.
 */
package ca.zalvorio.hattrick.api.authentication;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.AuthTokenStore;
import ca.zalvorio.hattrick.library.EventBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignInUserCall {

    private final static String TAG = SignInUserCall.class.getSimpleName();

    private EventBridge mEventBridge;

    private Callback<SignInUserResponse> signInUserCallback = new Callback<SignInUserResponse>() {
        @Override
        public void success(SignInUserResponse signInUserResponse, Response response) {
            // Only the user's apiKey is kept here; the rest of the User object is not used.
            AuthTokenStore.encryptAndStoreAuthToken(signInUserResponse.getUser().apiKey);

            mEventBridge.post(SuccessEvent.create());
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            LogHelper.e(TAG, "error from retrofit " + retrofitError);

            mEventBridge.post(ErrorEvent.create(retrofitError));
        }
    };

    public SignInUserCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    public void signInUser(String email, String password) {
        SignInRequest signInRequest = new SignInRequest(email, password);

        HatTrickApiFactory.getApi().signInUser(signInRequest, signInUserCallback);
    }

    public static class SuccessEvent {
        public static SuccessEvent create() {
            return new SuccessEvent();
        }
    }

    public static class ErrorEvent {
        public Exception mException;

        public ErrorEvent(Exception e) {
            mException = e;
        }

        public static ErrorEvent create(Exception e) {
            return new ErrorEvent(e);
        }
    }

    /**
     * ignoreUnknown lets the response carry fields besides the user without failing
     * deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SignInUserResponse {

        private User mUser;

        public User getUser() {
            return mUser;
        }

        public void setUser(User user) {
            mUser = user;
        }
    }

}
