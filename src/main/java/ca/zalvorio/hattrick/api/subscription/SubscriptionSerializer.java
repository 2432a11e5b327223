/*
 * Writes a SubscriptionRequest as a JSON object whose only field is "receipt", holding the
 * Receipt's own serialized fields.
 */
package ca.zalvorio.hattrick.api.subscription;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class SubscriptionSerializer extends JsonSerializer<SubscriptionRequest> {


    @Override
    public void serialize(SubscriptionRequest value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        // The receipt's inner fields are serialized through the generator's normal object
        // handling, not written by hand.
        jgen.writeObjectField("receipt", value.receipt);
        jgen.writeEndObject();
    }
}
