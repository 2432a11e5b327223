/*
 * Parses an update-membership reply into TeamMembershipUpdateCall.MembershipResponse. It takes the
 * object under the "team_membership" key, converts it to a TeamMembership, and upserts it into the
 * local database before returning the wrapper. The stored row therefore already reflects the
 * server's copy when the update callback posts its success event.
 */
package ca.zalvorio.hattrick.api.team;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class TeamMembershipDeserializer extends JsonDeserializer<TeamMembershipUpdateCall.MembershipResponse> {

    private static final String TAG = TeamMembershipDeserializer.class.getSimpleName();

    private static final String MEMBERSHIP = "team_membership";

    @Override
    public TeamMembershipUpdateCall.MembershipResponse deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        final ObjectMapper mapper = JacksonHelper.getObjectMapper();
        final JsonNode node = jp.readValueAsTree();


        // The membership sits under the same "team_membership" key that TeamMembershipSerializer
        // writes for requests.
        JsonNode membershipNode = node.get(MEMBERSHIP);
        final TeamMembership membership = mapper.convertValue(membershipNode, TeamMembership.class);
        // There is a single upsert, so no transaction is used. A membership with an existing id
        // replaces the stored row.
        App.mDaoSession.getTeamMembershipDao().insertOrReplace(membership);

        return new TeamMembershipUpdateCall.MembershipResponse(membership);
    }

}
