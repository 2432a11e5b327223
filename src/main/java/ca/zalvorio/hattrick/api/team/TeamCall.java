/*
 * Fetches one team by id and posts a SuccessEvent or ErrorEvent on the event bridge. It also
 * defines TeamResponse, the reply type shared with TeamCreateCall and built by TeamDeserializer.
 */
package ca.zalvorio.hattrick.api.team;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.gen.Team;
import ca.zalvorio.hattrick.library.EventBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TeamCall {

    private static final String TAG = TeamCall.class.getSimpleName();

    private EventBridge mEventBridge;

    public TeamCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    /**
     * The call is asynchronous. The result arrives only through mTeamInfoCallback as an event.
     */
    public void getTeam(long teamId) {
        HatTrickApiFactory.getApi().getTeam(teamId, mTeamInfoCallback);
    }

    /**
     * The success event carries no data. Any team data has to be read locally once the reply has
     * been parsed.
     */
    private Callback<TeamResponse> mTeamInfoCallback = new Callback<TeamResponse>() {
        @Override
        public void success(TeamResponse teamResponse, Response response) {
            mEventBridge.post(SuccessEvent.create());
        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(ErrorEvent.create(error));
        }
    };

    /**
     * TeamDeserializer builds this wrapper and writes the team, users, memberships, positions and
     * roles to the database while doing so.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TeamResponse {
        private Team mTeam;

        public TeamResponse(Team team) {
            mTeam = team;
        }

        public Team getTeam() {
            return mTeam;
        }

        public void setTeam(Team team) {
            mTeam = team;
        }
    }

    /**
     * This event has no fields; it only signals that the fetch finished.
     */
    public static class SuccessEvent {
        public static SuccessEvent create() {
            return new SuccessEvent();
        }
    }

    /**
     * The Retrofit error is kept so that listeners can inspect the HTTP failure.
     */
    public static class ErrorEvent {
        public final RetrofitError mException;

        public ErrorEvent(RetrofitError exception) {
            mException = exception;
        }

        public static ErrorEvent create(RetrofitError exception) {
            return new ErrorEvent(exception);
        }
    }
}
