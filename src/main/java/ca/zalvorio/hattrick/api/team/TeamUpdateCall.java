/*
 * Sends a team edit to the server and reports the outcome through the event bridge. updateTeam
 * builds a Team holding the id, name, age group and state, wraps it in a TeamRequest and hands it
 * to the API together with the shared callback. That callback either posts a SuccessEvent carrying
 * the id of the team in the response, or logs the Retrofit error and posts an ErrorEvent holding
 * it.
 */
package ca.zalvorio.hattrick.api.team;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.gen.Team;
import ca.zalvorio.hattrick.library.EventBridge;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TeamUpdateCall {
    private static final String TAG = "TeamUpdateCall";

    private EventBridge mEventBridge;

    public TeamUpdateCall(EventBridge eventBridge){
        mEventBridge = eventBridge;
    }

    public void updateTeam(String name, long ageGroup, String teamStateId, long teamId){
        // Only these four values are set here; every other field keeps whatever the id-only
        // constructor gives it.
        Team team = new Team(teamId);
        team.setName(name);
        team.setAgeGroupId(ageGroup);
        team.setState(teamStateId);

        TeamRequest request = new TeamRequest(team);
        HatTrickApiFactory.getApi().updateTeam(request, teamId, updateTeamCallback);
    }

    private Callback<TeamCall.TeamResponse> updateTeamCallback = new Callback<TeamCall.TeamResponse>() {
        @Override
        public void success(TeamCall.TeamResponse teamResponse, Response response) {
            // The id is read from the team in the server's response, not taken from the teamId
            // that was sent.
            mEventBridge.post(SuccessEvent.create(teamResponse.getTeam().getId()));
        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(ErrorEvent.create(error));
        }
    };

    public static class ErrorEvent{
        public Exception mException;

        public ErrorEvent(Exception exception) {
            mException = exception;
        }

        public static ErrorEvent create(Exception exception){
            return new ErrorEvent(exception);
        }
    }

    public static class SuccessEvent{
        private long mId;

        public SuccessEvent(long id) {
            mId = id;
        }

        public static SuccessEvent create(long id){
            return new SuccessEvent(id);
        }

        public long getId() {
            return mId;
        }
    }
}
