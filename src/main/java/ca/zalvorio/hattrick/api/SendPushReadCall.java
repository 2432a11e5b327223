/*
 * Tells the server that a push notification was read. It sends the push id in a small JSON body
 * and discards the result, whether success or failure.
 */
package ca.zalvorio.hattrick.api;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SendPushReadCall {
    /**
     * Shared by every call on this instance; neither method does anything, so callers get no
     * feedback.
     */
    private final ResponseCallback mEmptyCallback = new ResponseCallback() {

        @Override
        public void success(Response response) {

        }

        @Override
        public void failure(RetrofitError error) {
        }
    };


    public void execute(long pushId) {
        RequestBody requestBody = new RequestBody(pushId);
        HatTrickApi api = HatTrickApiFactory.getApi();
        api.sendPushRead(requestBody, mEmptyCallback);
    }

    /**
     * Request body carrying the push id, exposed through getId.
     */
    public static class RequestBody {
        private final long id;

        public RequestBody(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }
}
