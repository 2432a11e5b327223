/*
 * Writes every EmptyRequest as {}, ignoring the instance; HatTrickApiFactory registers it so that
 * the favourite and read PUT requests send an empty object body.
 */
package ca.zalvorio.hattrick.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class EmptyRequestSerializer extends JsonSerializer<EmptyRequest> {

    @Override
    public void serialize(EmptyRequest request, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        jgen.writeEndObject();
    }
}
