/*
 * Jackson mapping for a team. The id, name, invite link and age group id come from JSON, unknown
 * keys are ignored, and the membership list and the resolved AgeGroup are kept out of JSON.
 */
package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.TeamMembership;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class TeamAbstract {
    @JsonProperty("id")
    public abstract void setId(Long id);

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("invite_url")
    public abstract void setInviteLink(String url);

    @JsonIgnore
    public abstract List<TeamMembership> getTeamMembershipList();

    @JsonProperty("name")
    public abstract void setName(String name);

    /**
     * The annotation sits on the getter, so age_group_id is written out when a team is serialized.
     */
    @JsonProperty("age_group_id")
    public abstract Long getAgeGroupId();

    @JsonIgnore
    public abstract AgeGroup getAgeGroup();
}
