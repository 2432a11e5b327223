/*
 * Writes a MySeriesRequest as an object with its body under training_plan, for example
 * {"training_plan":{"title":"A","notes":"B","entry_ids":[3]}}. The inner fields come from the
 * body's own annotations.
 */
package ca.zalvorio.hattrick.api.myseries;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class MySeriesSerializer extends JsonSerializer<MySeriesRequest> {

	@Override
	public void serialize(MySeriesRequest value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
		jgen.writeStartObject();
		jgen.writeObjectField("training_plan", value.mBody);
		jgen.writeEndObject();
	}
}
