/*
 * Parses a team reply and mirrors it into the local database. The team is converted outside the
 * transaction so it can be returned. Inside one DAO transaction the code stores the team and the
 * other users, and replaces this team's memberships. It then deletes users that no membership
 * references and stores positions and roles. Because the whole sync runs in one transaction, a
 * failure at any step leaves none of the writes applied.
 */
package ca.zalvorio.hattrick.api.team;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.data.gen.Position;
import ca.zalvorio.hattrick.data.gen.Role;
import ca.zalvorio.hattrick.data.gen.Team;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.data.gen.TeamMembershipDao;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.data.gen.UserDao;
import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TeamDeserializer extends JsonDeserializer<TeamCall.TeamResponse> {

    private static final String TAG = TeamDeserializer.class.getSimpleName();

    private static final String TEAM = "team";
    private static final String USERS = "users";
    private static final String MEMBERSHIPS = "memberships";
    private static final String POSITIONS = "positions";
    private static final String ROLES = "roles";

    @Override
    public TeamCall.TeamResponse deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        // One mapper and one tree feed every conversion below. The tree is final so the
        // transaction Runnable can read it.
        final ObjectMapper mapper = JacksonHelper.getObjectMapper();
        final JsonNode node = jp.readValueAsTree();

        JsonNode teamNode = node.get(TEAM);
        // The team is converted outside the transaction because it is also returned after the
        // transaction ends.
        final Team team = mapper.convertValue(teamNode, Team.class);

        // runInTx runs the Runnable on this thread within a single transaction, so all the writes
        // below succeed or fail together.
        App.mDaoSession.runInTx(new Runnable() {

            @Override
            public void run() {
                App.mDaoSession.getTeamDao().insertOrReplace(team);

                JsonNode usersNode = node.get(USERS);
                User[] users = mapper.convertValue(usersNode, User[].class);
                List<User> userList = new ArrayList<>();
                // The signed-in user's id is read so that user's local record is not overwritten
                // with the copy sent by the server.
                Long userId = User.getSignedInUser().getId();

                for (User user : users) {
                    // Long.equals compares values, not references. For example, with server users
                    // 5 and 9 and a signed-in user 5, only user 9 is stored.
                    if (!userId.equals(user.getId())) {
                        userList.add(user);
                    }
                }
                UserDao userDao = App.mDaoSession.getUserDao();
                userDao.insertOrReplaceInTx(userList);

                JsonNode membershipsNode = node.get(MEMBERSHIPS);
                TeamMembership[] memberships =
                        mapper.convertValue(membershipsNode, TeamMembership[].class);

                TeamMembershipDao tmDao = App.mDaoSession.getTeamMembershipDao();
                List<TeamMembership> tmsToDelete = tmDao.queryBuilder().where(TeamMembershipDao.Properties.TeamId.eq(team.getId())).list();
                // This team's old memberships are deleted before the new ones are inserted, so
                // memberships dropped on the server also disappear locally.
                tmDao.deleteInTx(tmsToDelete);
                tmDao.insertOrReplaceInTx(memberships);

                // cleanup users not referenced in any team memberships (except current user)
                Set<Long> membershipsIds = new HashSet<>();
                for (TeamMembership tm : tmDao.loadAll()) {
                    membershipsIds.add(tm.getUserId());
                }
                // The signed-in user is always protected, even with no memberships at all.
                membershipsIds.add(User.getSignedInUser().getId());

                List<User> usersToDelete = userDao.loadAll();
                // The loop walks backwards so that remove(i) shifts only entries already visited.
                // Example: users 1, 2 and 3 with referenced ids {1, 2}; the loop removes 2 and
                // then 1 from the list, leaving only 3 to delete.
                for (int i = usersToDelete.size() - 1; i >= 0; i--) {
                    Long uId = usersToDelete.get(i).getId();
                    if (membershipsIds.contains(uId)) {
                        usersToDelete.remove(i);
                        // Each id is also dropped from the set once it is matched; this has no
                        // effect on the result because loadAll returns each primary key once.
                        membershipsIds.remove(uId);
                    }
                }
                userDao.deleteInTx(usersToDelete);

                JsonNode positionsNode = node.get(POSITIONS);
                Position[] positions = mapper.convertValue(positionsNode, Position[].class);
                // Positions and roles are upserted and never deleted, so entries the server no
                // longer sends stay in the local tables.
                App.mDaoSession.getPositionDao().insertOrReplaceInTx(positions);

                JsonNode rolesNode = node.get(ROLES);
                Role[] roles = mapper.convertValue(rolesNode, Role[].class);
                App.mDaoSession.getRoleDao().insertOrReplaceInTx(roles);
            }
        });

        // This returns the team converted before the transaction. Its fields come only from the
        // "team" node.
        return new TeamCall.TeamResponse(team);
    }

}
