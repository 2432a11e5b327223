/*
 * Wraps a TeamMembership as the body of the membership update request. TeamMembershipSerializer
 * nests it under "team_membership".
 */
package ca.zalvorio.hattrick.api.team;

import ca.zalvorio.hattrick.data.gen.TeamMembership;

public class TeamMembershipRequest {
    /**
     * This field is package-private so that TeamMembershipSerializer can read it directly.
     */
    TeamMembership mMembership;

    public TeamMembershipRequest(TeamMembership teamMembership) {
        mMembership = teamMembership;
    }
}
