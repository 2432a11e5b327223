/*
 * Deletes a team on the server by id and posts a SuccessEvent or ErrorEvent on the event bridge.
 */
package ca.zalvorio.hattrick.api.team;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.library.EventBridge;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TeamDeleteCall {

    private static final String TAG = TeamDeleteCall.class.getSimpleName();

    private EventBridge mEventBridge;

    public TeamDeleteCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    public void deleteTeam(long teamId) {
        HatTrickApiFactory.getApi().deleteTeam(teamId, mTeamDeleteCallback);
    }

    /**
     * The callback is typed to the raw Response because the delete reply body is not parsed. Both
     * success arguments are raw responses, and both are ignored.
     */
    private Callback<Response> mTeamDeleteCallback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            // No local rows are removed here; this only signals that the server accepted the
            // delete.
            mEventBridge.post(SuccessEvent.create());
        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(ErrorEvent.create(error));
        }
    };

    /**
     * This event has no fields; it only signals that the delete succeeded.
     */
    public static class SuccessEvent {
        public static SuccessEvent create() {
            return new SuccessEvent();
        }
    }

    /**
     * Holds the failure that the callback reported, so listeners can show or inspect it.
     */
    public static class ErrorEvent {
        public final Exception mException;

        public ErrorEvent(Exception exception) {
            mException = exception;
        }

        public static ErrorEvent create(Exception exception) {
            return new ErrorEvent(exception);
        }
    }
}
