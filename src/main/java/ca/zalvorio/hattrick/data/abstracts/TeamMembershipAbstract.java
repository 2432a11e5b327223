/*
 * Maps a team membership, which links one user to one team with a role and a position, from JSON
 * ids. The resolved Role, Position, User and Team objects and the shared-item list are kept out of
 * JSON. Memberships sort by the user's first name, then by last name, ignoring case in both.
 */
package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.data.gen.Position;
import ca.zalvorio.hattrick.data.gen.Role;
import ca.zalvorio.hattrick.data.gen.SharedItem;
import ca.zalvorio.hattrick.data.gen.Team;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.data.gen.User;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class TeamMembershipAbstract implements Comparable<TeamMembership> {
    @JsonProperty("id")
    public abstract void setId(Long id);

    @JsonProperty("role_id")
    public abstract void setRoleId(Long id);
    @JsonIgnore
    public abstract Role getRole();

    @JsonProperty("position_id")
    public abstract void setPositionId(Long id);
    @JsonIgnore
    public abstract Position getPosition();

    @JsonProperty("user_id")
    public abstract void setUserId(long id);
    @JsonIgnore
    public abstract User getUser();

    @JsonProperty("team_id")
    public abstract void setTeamId(long id);
    @JsonIgnore
    public abstract Team getTeam();

    @JsonIgnore
    public abstract List<SharedItem> getSharedItemList();

    @Override
    public int compareTo(TeamMembership tm) {
        // Both memberships must resolve to a User with non-null names. Example: Anna Smith sorts
        // before anna Zed, because the first names tie when case is ignored and Smith comes before
        // Zed.
        int comparison = this.getUser().getFirstName().compareToIgnoreCase(tm.getUser().getFirstName());
        if (comparison == 0) {
            return this.getUser().getLastName().compareToIgnoreCase(tm.getUser().getLastName());
        } else {
            return comparison;
        }
    }
}
