/*
 * Parses the registration info JSON tree and, as a side effect of parsing, replaces three local
 * tables. For age groups, positions and roles in turn, every stored row is deleted and the
 * response's array is inserted in one transaction. Only age groups and positions are returned, as
 * lists backed by the parsed arrays; roles are only written to the database.
 */
package ca.zalvorio.hattrick.api.registration;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.AgeGroupDao;
import ca.zalvorio.hattrick.data.gen.Position;
import ca.zalvorio.hattrick.data.gen.PositionDao;
import ca.zalvorio.hattrick.data.gen.Role;
import ca.zalvorio.hattrick.data.gen.RoleDao;
import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;

/**
 * This class converts the registration info json into age groups, positions and roles
 * and replaces the stored ones with them
 */
public class RegistrationInfoDeserializer extends JsonDeserializer<RegistrationInfoCall.RegistrationInfo> {
    private static final String TAG = RegistrationInfoDeserializer.class.getSimpleName();
    private static final String ROLES = "roles";
    private static final String POSITIONS = "positions";
    private static final String AGE_GROUPS = "age_groups";

    @Override
    public RegistrationInfoCall.RegistrationInfo deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        ObjectMapper mapper = JacksonHelper.getObjectMapper();
        // Reads the whole body as a tree so the three arrays can be pulled out by key regardless
        // of their order in the JSON.
        JsonNode jsonNode = jp.readValueAsTree();

        // Convert age groups from json to objects
        JsonNode jsonAgeGroups = jsonNode.get(AGE_GROUPS);
        AgeGroup[] ages = mapper.convertValue(jsonAgeGroups, AgeGroup[].class);

        AgeGroupDao ageGroupDao = App.mDaoSession.getAgeGroupDao();
        // Deleting all rows first means an entry the server no longer lists disappears locally:
        // stored ids 1, 2 and 3 with a response of 2 and 3 leaves only 2 and 3. The delete and the
        // insert are separate calls, so the table is empty between them.
        ageGroupDao.deleteAll();
        ageGroupDao.insertOrReplaceInTx(ages);

        // Convert positions from json to objects
        JsonNode jsonPositions = jsonNode.get(POSITIONS);
        Position[] positions = mapper.convertValue(jsonPositions, Position[].class);

        PositionDao positionDao = App.mDaoSession.getPositionDao();
        positionDao.deleteAll();
        positionDao.insertOrReplaceInTx(positions);

        JsonNode jsonRoles = jsonNode.get(ROLES);
        Role[] roles = mapper.convertValue(jsonRoles, Role[].class);

        RoleDao roleDao = App.mDaoSession.getRoleDao();
        roleDao.deleteAll();
        roleDao.insertOrReplaceInTx(roles);

        // Arrays.asList wraps the arrays without copying, so the returned lists are fixed-size
        // views of the parsed objects.
        return new RegistrationInfoCall.RegistrationInfo(Arrays.asList(ages), Arrays.asList(positions));
    }

}
