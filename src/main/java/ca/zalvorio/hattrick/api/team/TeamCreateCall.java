/*
 * Creates a team on the server from a name, an age group id and a state. On success it posts the
 * new team's id on the event bridge and logs an analytics event. The reply is parsed into
 * TeamCall.TeamResponse, the same type TeamDeserializer builds for team fetches. Failures are
 * logged and posted as an ErrorEvent.
 */
package ca.zalvorio.hattrick.api.team;

import android.os.Bundle;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.Team;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.util.Analytics;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TeamCreateCall {

    private static final String TAG = TeamCreateCall.class.getSimpleName();

    private EventBridge mEventBridge;

    public TeamCreateCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    /**
     * Only the name, age group id and state are set on the new Team; the server assigns the id.
     */
    public void createTeam(String teamName, long ageGroupId, String state) {
        Team team = new Team();
        team.setName(teamName);
        team.setAgeGroupId(ageGroupId);
        team.setState(state);

        // TeamRequest is wrapped so that TeamSerializer can nest the team under a "team" key in
        // the body.
        HatTrickApiFactory.getApi().createTeam(new TeamRequest(team), createTeamCallback);
    }

    private Callback<TeamCall.TeamResponse> createTeamCallback = new Callback<TeamCall.TeamResponse>() {
        @Override
        public void success(TeamCall.TeamResponse teamResponse, Response response) {
            // The team comes from the server reply, so it has the id the server assigned.
            Team team = teamResponse.getTeam();

            // Listeners are notified before the analytics payload is built, so analytics work does
            // not delay them.
            mEventBridge.post(SuccessEvent.create(team.getId()));

            Bundle analyticsPayload = new Bundle();
            analyticsPayload.putString(Analytics.Param.NAME, team.getName());
            AgeGroup ageGroup = team.getAgeGroup();
            // The age group is optional in the payload. It is added only when the team resolves
            // one, so a null age group does not fail the callback.
            if (ageGroup != null)
                analyticsPayload.putString(Analytics.TeamProps.AGE_GROUP, ageGroup.getName());
            analyticsPayload.putString(Analytics.TeamProps.STATE, team.getState());
            // This reads the same id as team.getId(), taken again from the response.
            analyticsPayload.putLong(Analytics.Param.ID, teamResponse.getTeam().getId());
            Analytics.logEvent(Analytics.Event.CREATE_TEAM, analyticsPayload);
        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(ErrorEvent.create(error));
        }
    };

    /**
     * Carries the created team's id so that a listener can open or load that team.
     */
    public static class SuccessEvent {
        private long mId;

        public SuccessEvent(long id) {
            mId = id;
        }

        public static SuccessEvent create(long id) {
            return new SuccessEvent(id);
        }

        public long getId() {
            return mId;
        }
    }

    /**
     * The exception is kept as a plain Exception, although the callback passes a RetrofitError.
     */
    public static class ErrorEvent {
        public Exception mException;

        public ErrorEvent(Exception exception) {
            mException = exception;
        }

        public static ErrorEvent create(Exception exception) {
            return new ErrorEvent(exception);
        }
    }
}
