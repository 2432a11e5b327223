/*
 * Writes a TeamMembershipRequest as a JSON object with a single "team_membership" field holding
 * the serialized membership.
 */
package ca.zalvorio.hattrick.api.team;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class TeamMembershipSerializer extends JsonSerializer<TeamMembershipRequest> {


    @Override
    public void serialize(TeamMembershipRequest value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException {

        jgen.writeStartObject();
        // This key matches the one TeamMembershipDeserializer reads from the reply.
        jgen.writeObjectField("team_membership", value.mMembership);
        jgen.writeEndObject();
    }
}
