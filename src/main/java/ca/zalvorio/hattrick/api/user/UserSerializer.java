/*
 * Writes a UserRequest as a JSON object whose only field, "user", holds the wrapped User,
 * serialized by the generator's normal mapping for that type.
 */
package ca.zalvorio.hattrick.api.user;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class UserSerializer extends JsonSerializer<UserRequest> {

    @Override
    public void serialize(UserRequest userRequest, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
        gen.writeStartObject();
        gen.writeObjectField("user", userRequest.mUser);
        gen.writeEndObject();
    }
}
