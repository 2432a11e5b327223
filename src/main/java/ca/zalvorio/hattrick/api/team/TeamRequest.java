/*
 * Wraps a Team as a request body, which TeamSerializer nests under a "team" key.
 */
package ca.zalvorio.hattrick.api.team;

import ca.zalvorio.hattrick.data.gen.Team;

public class TeamRequest {
    Team mTeam;

    public TeamRequest(Team team) {
        mTeam = team;
    }
}
