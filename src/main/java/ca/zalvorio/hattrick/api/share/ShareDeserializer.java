package ca.zalvorio.hattrick.api.share;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.data.gen.Share;
import ca.zalvorio.hattrick.data.gen.ShareDao;
import ca.zalvorio.hattrick.data.gen.SharedItem;
import ca.zalvorio.hattrick.data.gen.SharedItemDao;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.data.gen.User;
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

/**
 * This class converts a share response json into my share and its shared items
 * and stores them
 */
public class ShareDeserializer extends JsonDeserializer<ContentSharesCall.ShareResponse> {
    private static final String TAG = ShareDeserializer.class.getSimpleName();
    private static final String SHARES = "shares";
    private static final String SHARE = "share";
    private static final String SHARED_ITEMS = "shared_items";
    private static final String SHAREABLE_ID = "shareable_id";

    @Override
    public ContentSharesCall.ShareResponse deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        ObjectMapper mapper = JacksonHelper.getObjectMapper();
        JsonNode jsonNode = jp.readValueAsTree();

        // EXTRACT THE SHARES

        // If the json contains a shares list only its first entry is used,
        // otherwise the single share is used.
        Share shareJson = null;
        if (jsonNode.has(SHARES)) {
            if (jsonNode.get(SHARES).size() > 0) {
                shareJson = mapper.convertValue(jsonNode.get(SHARES).get(0), Share.class);
            }
        } else if (jsonNode.has(SHARE)) {
            shareJson = mapper.convertValue(jsonNode.get(SHARE), Share.class);
        }

        // Delete old shares and replace them
        User signedInUser = User.getSignedInUser();
        ShareDao shareDao = App.mDaoSession.getShareDao();
        if (shareJson != null) {

            List<Share> deleteShares = shareDao.queryBuilder().where(
                    ShareDao.Properties.SenderId.eq(signedInUser.getId()),
                    ShareDao.Properties.ContentId.eq(shareJson.getContentId())).list();
            shareDao.deleteInTx(deleteShares);

            // Insert or replace the new share that is returned
            shareDao.insertOrReplace(shareJson);
        }

        // EXTRACT THE SHARED ITEMS

        JsonNode jsonSharedItems = jsonNode.get(SHARED_ITEMS);
        SharedItem[] sharedItems = mapper.convertValue(jsonSharedItems, SharedItem[].class);
        SharedItemDao sharedItemDao = App.mDaoSession.getSharedItemDao();

        // Get a list of my team IDs
        List<Long> teamMembershipIds = new ArrayList<Long>();
        for (TeamMembership teamMembership : signedInUser.getTeamMembershipList()) {
            teamMembershipIds.add(teamMembership.getId());
        }

        // Delete the old shared items of this content that are not for my teams
        if (shareJson != null) {
            List<SharedItem> deleteSharedItems = sharedItemDao.queryBuilder().where(
                    SharedItemDao.Properties.ContentId.eq(shareJson.getContentId()),
                    SharedItemDao.Properties.TeamMembershipId.notIn(teamMembershipIds)).list();
            sharedItemDao.deleteInTx(deleteSharedItems);
        }

        // Insert or replace all the new shares items that are returned
        if (sharedItems != null) {
            sharedItemDao.insertOrReplaceInTx(sharedItems);
        }

        return new ContentSharesCall.ShareResponse(shareJson);
    }

}
