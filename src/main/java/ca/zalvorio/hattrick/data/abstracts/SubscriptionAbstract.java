/*
 * Jackson mapping for a user's subscription: its source, active flag, auto-renew flag, and the
 * start and end of the current period, both dates parsed as ISO 8601. Null fields are left out
 * when the object is written as JSON.
 */
package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class SubscriptionAbstract {

    @JsonProperty("source")
    public abstract void setSource(String source);

    @JsonProperty("active")
    public abstract void setActive(boolean active);

    /**
     * A boxed Boolean, unlike active, so a missing auto_renew stays null rather than false.
     */
    @JsonProperty("auto_renew")
    public abstract void setAutoRenew(Boolean autoRenew);

    @JsonProperty("current_period_starts_at")
    @JsonDeserialize(using = JacksonHelper.ISO8601JsonDateDeserializer.class)
    public abstract void setStartDate(Date date);

    @JsonProperty("current_period_ends_at")
    @JsonDeserialize(using = JacksonHelper.ISO8601JsonDateDeserializer.class)
    public abstract void setEndDate(Date date);
}
