/*
 * Writes a TeamRequest as a JSON object with a single "team" field holding the serialized team.
 */
package ca.zalvorio.hattrick.api.team;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class TeamSerializer extends JsonSerializer<TeamRequest> {


    @Override
    public void serialize(TeamRequest value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException {

        jgen.writeStartObject();
        // The team's own fields are serialized through the generator's normal object handling
        // inside that key.
        jgen.writeObjectField("team", value.mTeam);
        jgen.writeEndObject();
    }
}
