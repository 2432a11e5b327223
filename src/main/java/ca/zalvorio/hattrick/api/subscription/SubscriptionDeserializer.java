/*
 * Turns a subscription API reply into a SubscriptionCall.SubscriptionResponse. It reads the whole
 * body as a tree, takes the object under the "subscription" key, and converts it to a Subscription
 * with the shared mapper from JacksonHelper.
 */
package ca.zalvorio.hattrick.api.subscription;

import ca.zalvorio.hattrick.data.gen.Subscription;
import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class SubscriptionDeserializer extends JsonDeserializer<SubscriptionCall.SubscriptionResponse> {

    private static final String TAG = SubscriptionDeserializer.class.getSimpleName();

    private static final String SUBSCRIPTION = "subscription";

    @Override
    public SubscriptionCall.SubscriptionResponse deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        ObjectMapper mapper = JacksonHelper.getObjectMapper();
        // The whole body is read as a tree so that the nested object can be picked out by key
        // before any type conversion.
        JsonNode node = jp.readValueAsTree();
        // JsonNode.get returns null when the key is absent. In that case the conversion below
        // yields null, and the response holds no subscription.
        node = node.get(SUBSCRIPTION);
        Subscription subscription = mapper.convertValue(node, Subscription.class);
        return new SubscriptionCall.SubscriptionResponse(subscription);
    }

}
