/*
 * Sends an edited team membership to the server and reports the result on the event bridge.
 * updateMembership builds a new TeamMembership from the edited admin flag, role and position plus
 * the original's ids. It wraps this in a TeamMembershipRequest and sends it with the membership
 * id. The reply is parsed into MembershipResponse by TeamMembershipDeserializer, which also stores
 * it locally. The callback then posts a SuccessEvent, or logs the failure and posts an ErrorEvent.
 */
package ca.zalvorio.hattrick.api.team;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.library.EventBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TeamMembershipUpdateCall {

    private static final String TAG = TeamMembershipUpdateCall.class.getSimpleName();

    private EventBridge mEventBridge;

    public TeamMembershipUpdateCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    /**
     * A new object is sent instead of the passed one, so only the id, admin flag, role, position,
     * user and team go in the request. Any other fields of the original are left out.
     */
    public void updateMembership(boolean admin, long roleId, Long positionId, TeamMembership membership) {
        TeamMembership newMembership = new TeamMembership(membership.getId());
        newMembership.setAdmin(admin);
        newMembership.setRoleId(roleId);
        // The position id is a boxed Long, so it can be null and leave the membership without a
        // position. The role id is a primitive long and is always set.
        newMembership.setPositionId(positionId);
        newMembership.setUserId(membership.getUserId());
        newMembership.setTeamId(membership.getTeamId());

        // The membership id is passed both inside the body and as a separate argument to the API
        // method.
        HatTrickApiFactory.getApi().updateMembership(new TeamMembershipRequest(newMembership),
                membership.getId(), updateMembershipCallback);
    }

    /**
     * By the time success runs, the deserializer has already stored the updated membership. The
     * callback therefore only signals completion.
     */
    private Callback<MembershipResponse> updateMembershipCallback = new Callback<MembershipResponse>() {
        @Override
        public void success(MembershipResponse membershipResponse, Response response) {
            mEventBridge.post(SuccessEvent.create());
        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(ErrorEvent.create(error));
        }
    };

    public static class SuccessEvent {
        public static SuccessEvent create() {
            return new SuccessEvent();
        }
    }

    public static class ErrorEvent {
        public Exception mException;

        public ErrorEvent(Exception exception) {
            mException = exception;
        }

        public static ErrorEvent create(Exception exception) {
            return new ErrorEvent(exception);
        }
    }

    /**
     * Unknown reply fields are ignored. TeamMembershipDeserializer constructs this wrapper
     * directly from the parsed membership.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MembershipResponse {
        private TeamMembership mMembership;

        public MembershipResponse(TeamMembership membership) {
            mMembership = membership;
        }

        public TeamMembership getMembership() {
            return mMembership;
        }

        public void setMembership(TeamMembership membership) {
            mMembership = membership;
        }
    }
}
