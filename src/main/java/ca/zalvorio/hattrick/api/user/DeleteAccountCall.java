/*
 * Asks the server to delete the account, with the given password in the request body, and reports
 * the result through the event bridge. On success Util.deleteAccount runs before a SuccessEvent is
 * posted. On failure no local step runs; the error is logged and an ErrorEvent carries it.
 */
package ca.zalvorio.hattrick.api.user;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.util.Util;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DeleteAccountCall {
    private static final String TAG = "DeleteAccountCall";

    private final EventBridge mEventBridge;

    public DeleteAccountCall(EventBridge eventBridge){
        mEventBridge = eventBridge;
    }

    public void execute(String password){
        HatTrickApiFactory.getApi().deleteAccount(new RequestBody(password), mCallback);
    }

    private final ResponseCallback mCallback = new ResponseCallback() {
        @Override
        public void success(Response response) {
            // Runs before the event is posted, so SuccessEvent handlers see whatever state it
            // leaves behind.
            Util.deleteAccount();
            mEventBridge.post(SuccessEvent.create());
        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(ErrorEvent.create(error));
        }
    };

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static class RequestBody {
        private final String password;

        public RequestBody(String password) {
            this.password = password;
        }

        public String getPassword() {
            return password;
        }
    }

    public static class SuccessEvent{
        public static SuccessEvent create(){
            return new SuccessEvent();
        }
    }
    public static class ErrorEvent{
        public Exception mException;

        public ErrorEvent(Exception exception) {
            mException = exception;
        }

        public static ErrorEvent create(Exception exception){
            return new ErrorEvent(exception);
        }
    }
}
