/*
 * Jackson mapping for a share record: the id, sender id, shareable type and shareable id feed the
 * abstract setters, unknown keys are ignored, and the linked Content stays out of JSON.
 */
package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.data.gen.Content;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ShareAbstract {
    @JsonProperty("id")
    public abstract void setId(Long id);

    @JsonProperty("sender_id")
    public abstract void setSenderId(Long id);

    @JsonProperty("shareable_type")
    public abstract void setType(String type);

    /**
     * shareable_id is bound to setContentId, so it is stored as a content id.
     */
    @JsonProperty("shareable_id")
    public abstract void setContentId(long id);

    @JsonIgnore
    public abstract Content getContent();
}
