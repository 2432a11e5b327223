/*
 * Reads four optional arrays from the root of a parsed JSON response, converts each into generated
 * entity objects with the shared Jackson mapper, and saves them in the local database through the
 * app's DAO session, replacing any rows that have matching keys. Each method works on its own.
 * When the key is absent, the method returns an empty array and writes nothing. Otherwise the
 * caller gets back the same array that was stored.
 */
package ca.zalvorio.hattrick.api;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.MetaTag;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopment;
import ca.zalvorio.hattrick.data.gen.Tag;
import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class DeserializerHelper {
    private static final String META_TAGS = "meta_tags";
    private static final String TAGS = "tags";
    private static final String AGE_GROUPS = "age_groups";
    private static final String PLAYER_DEVELOPMENTS = "player_developments";

    /**
     * convertValue maps the subtree that is already parsed, without reading text again; the whole
     * array then goes to the DAO in a single insertOrReplaceInTx call.
     */
    public static MetaTag[] updateMetaTags(JsonNode root) {
        ObjectMapper mapper = JacksonHelper.getObjectMapper();

        // Starting with an empty array rather than null lets callers loop over the result when the
        // key is missing.
        MetaTag[] list = new MetaTag[0];
        JsonNode node;
        node = root.get(META_TAGS);
        if (node != null) {
            list = mapper.convertValue(node, MetaTag[].class);

            App.mDaoSession.getMetaTagDao().insertOrReplaceInTx(list);
        }

        return list;
    }

    public static Tag[] updateTags(JsonNode root) {
        ObjectMapper mapper = JacksonHelper.getObjectMapper();

        Tag[] list = new Tag[0];
        JsonNode node;

        node = root.get(TAGS);
        if (node != null) {
            list = mapper.convertValue(node, Tag[].class);

            App.mDaoSession.getTagDao().insertOrReplaceInTx(list);
        }

        return list;
    }

    public static AgeGroup[] updateAgeGroups(JsonNode root) {
        ObjectMapper mapper = JacksonHelper.getObjectMapper();

        AgeGroup[] list = new AgeGroup[0];
        JsonNode node;
        node = root.get(AGE_GROUPS);
        if (node != null) {
            list = mapper.convertValue(node, AgeGroup[].class);

            App.mDaoSession.getAgeGroupDao().insertOrReplaceInTx(list);
        }

        return list;
    }

    public static PlayerDevelopment[] updatePlayerDevelopments(JsonNode root) {
        ObjectMapper mapper = JacksonHelper.getObjectMapper();

        PlayerDevelopment[] list = new PlayerDevelopment[0];
        JsonNode node;
        node = root.get(PLAYER_DEVELOPMENTS);
        if (node != null) {
            list = mapper.convertValue(node, PlayerDevelopment[].class);

            App.mDaoSession.getPlayerDevelopmentDao().insertOrReplaceInTx(list);
        }

        return list;
    }
}
