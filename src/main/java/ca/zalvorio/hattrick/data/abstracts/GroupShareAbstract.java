/*
 * Jackson mapping for a share record: its id, the shared item's id and type, and an expiry date
 * parsed by JacksonHelper's ISO 8601 deserializer. Unknown keys are ignored, and getContent is
 * kept out of JSON.
 */
package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class GroupShareAbstract {
	@JsonProperty("id")
	public abstract void setId(Long id);

	@JsonProperty("shareable_id")
	public abstract void setContentId(long contentId);

	@JsonProperty("shareable_type")
	public abstract void setType(String type);

	@JsonProperty("expires_at")
	@JsonDeserialize(using = JacksonHelper.ISO8601JsonDateDeserializer.class)
	public abstract void setExpiresAt(Date expirationDate);

	@JsonIgnore
	public abstract Content getContent();
}
