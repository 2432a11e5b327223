/*
 * Writes a ShareRequest as a JSON object whose only field, share, holds the ShareUpdateBody
 * serialized through the generator's codec, for example
 * {"share":{"shareable_type":"article","shareable_id":12,"team_membership_ids":"3,7"}}.
 */
package ca.zalvorio.hattrick.api.share;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * This class handles the conversion to json to post to the server
 */
public class ShareSerializer extends JsonSerializer<ShareRequest> {

    @Override
    public void serialize(ShareRequest shareRequest, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeObjectField("share", shareRequest.mBody);
        jsonGenerator.writeEndObject();
    }
}
