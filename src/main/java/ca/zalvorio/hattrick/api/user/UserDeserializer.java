/*
 * Turns the user response JSON into a UserCall.UserResponse and, while parsing, syncs the related
 * local tables. It reads the user, age groups, position, role, teams and memberships from fixed
 * top-level keys, upserts each into its DAO, and points the user at the position and role ids. The
 * teams table is replaced as a whole, while age-group links and memberships are replaced only for
 * this user. After that, memberships for teams that were not received are removed. The returned
 * user itself is not saved here.
 */
package ca.zalvorio.hattrick.api.user;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.Position;
import ca.zalvorio.hattrick.data.gen.PositionDao;
import ca.zalvorio.hattrick.data.gen.Role;
import ca.zalvorio.hattrick.data.gen.RoleDao;
import ca.zalvorio.hattrick.data.gen.Team;
import ca.zalvorio.hattrick.data.gen.TeamDao;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.data.gen.TeamMembershipDao;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.data.gen.UserToAgeGroup;
import ca.zalvorio.hattrick.data.gen.UserToAgeGroupDao;
import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserDeserializer extends JsonDeserializer<UserCall.UserResponse> {
    private static final String TAG = "UserDeserializer";
    private static final String USER = "user";
    private static final String AGE_GROUPS = "age_groups";
    private static final String POSITION = "position";
    private static final String ROLE = "role";
    private static final String TEAMS = "teams";
    private static final String MEMBERSHIPS = "memberships";

    @Override
    public UserCall.UserResponse deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        ObjectMapper mapper = JacksonHelper.getObjectMapper();
        // The whole body is read into a tree so that each key can be converted to its own type.
        JsonNode root = jsonParser.readValueAsTree();

        // Parse all the user info properly
        User user = mapper.convertValue(root.get(USER), User.class);

        // User's age groups
        AgeGroup[] ageGroupArray = mapper.convertValue(root.get(AGE_GROUPS), AgeGroup[].class);
        App.mDaoSession.getAgeGroupDao().insertOrReplaceInTx(ageGroupArray);

        UserToAgeGroupDao userToAgeGroupDao = App.mDaoSession.getUserToAgeGroupDao();
        // This user's old links are deleted before the new ones go in, so links to groups missing
        // from the response do not remain.
        List<UserToAgeGroup> oldAgeGroups = userToAgeGroupDao.queryBuilder().where(UserToAgeGroupDao.Properties.UserId.eq(user.getId())).list();
        userToAgeGroupDao.deleteInTx(oldAgeGroups);

        for (AgeGroup group : ageGroupArray){
            userToAgeGroupDao.insert(new UserToAgeGroup(user.getId().longValue(), group.getId().longValue(), null));
        }

        // User's position
        Position position = mapper.convertValue(root.get(POSITION), Position.class);
        // Position may be absent; the user's position id then keeps the value parsed from the user
        // object.
        if (position != null) {
            PositionDao positionDao = App.mDaoSession.getPositionDao();
            positionDao.insertOrReplaceInTx(new Position[]{position});
            user.setPositionId(position.getId());
        }

        // User's role
        Role role = mapper.convertValue(root.get(ROLE), Role.class);
        RoleDao roleDao = App.mDaoSession.getRoleDao();
        // Stored as a one-element array through the batch upsert, the same way as position.
        roleDao.insertOrReplaceInTx(new Role[]{role});
        user.setRoleId(role.getId());

        // User's current teams
        Team[] teams = mapper.convertValue(root.get(TEAMS), Team[].class);
        TeamDao teamDao = App.mDaoSession.getTeamDao();

        // Replace all stored teams with the received ones
        teamDao.deleteAll();
        if(teams != null) {
            teamDao.insertOrReplaceInTx(teams);
        }

        TeamMembership[] teamMemberships = mapper.convertValue(root.get(MEMBERSHIPS), TeamMembership[].class);
        TeamMembershipDao teamMembershipDao = App.mDaoSession.getTeamMembershipDao();
        // Only this user's memberships are swapped here; other users' rows are left for the sweep
        // below.
        List<TeamMembership> oldTeamMemberships = teamMembershipDao.queryBuilder().where(TeamMembershipDao.Properties.UserId.eq(user.getId())).list();
        teamMembershipDao.deleteInTx(oldTeamMemberships);
        if(teamMemberships != null) {
            teamMembershipDao.insertOrReplaceInTx(teamMemberships);
        }

        List<Long> teamIds = new ArrayList<>();
        if (teams != null) {
            for(Team team: teams){
                teamIds.add(team.getId());
            }
        }

        // Drop memberships of teams that are no longer stored
        oldTeamMemberships = teamMembershipDao.queryBuilder().where(TeamMembershipDao.Properties.TeamId.notIn(teamIds)).list();
        teamMembershipDao.deleteInTx(oldTeamMemberships);

        return new UserCall.UserResponse(user);
    }
}
