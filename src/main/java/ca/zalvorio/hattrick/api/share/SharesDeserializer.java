/*
 * Turns the JSON body of a shares reply into a SharesResponse that the two share calls store and
 * post. deserialize reads the whole body as a tree and lets DeserializerHelper rewrite parts of
 * it. Then it converts the content, shared item, share, group share and user arrays and reads the
 * total count from the meta block. Missing arrays become empty lists, so readers of the response
 * never meet a null list from this path. SharesResponse holds the four share-specific lists and
 * inherits contents and count from ContentCall.ContentResponse.
 */
package ca.zalvorio.hattrick.api.share;

import ca.zalvorio.hattrick.api.DeserializerHelper;
import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.GroupShare;
import ca.zalvorio.hattrick.data.gen.Share;
import ca.zalvorio.hattrick.data.gen.SharedItem;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharesDeserializer extends JsonDeserializer<SharesDeserializer.SharesResponse> {
    private static final String TAG = SharesDeserializer.class.getSimpleName();
    /**
     * JSON keys read from the top level of the reply, except PAGE, which sits under META, and
     * TOTAL, which sits under PAGE.
     */
    private static final String CONTENT_ITEMS = "content_items";
    private static final String USERS = "users";
    private static final String TOTAL = "total";
    private static final String SHARED_ITEMS = "shared_items";
    private static final String GROUP_SHARES = "group_shares";
    private static final String META = "meta";
    private static final String PAGE = "page";
    private static final String SHARES = "shares";

    @Override
    public SharesResponse deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        ObjectMapper objectMapper = JacksonHelper.getObjectMapper();
        // The whole body is read as a tree so that it can be rewritten before any of it is bound
        // to classes.
        JsonNode root = jp.readValueAsTree();
        // These helpers run before every conversion below, so the converted objects see whatever
        // changes they make to the tree.
        DeserializerHelper.updateAgeGroups(root);
        DeserializerHelper.updateMetaTags(root);
        DeserializerHelper.updateTags(root);
        DeserializerHelper.updatePlayerDevelopments(root);

        // A missing key makes root.get return null, and Jackson converts a null node to null; the
        // null checks below then replace the result with an empty list.
        Content[] content = objectMapper.convertValue(
                root.get(CONTENT_ITEMS),
                Content[].class);

        SharedItem[] sharedItems = objectMapper.convertValue(
                root.get(SHARED_ITEMS),
                SharedItem[].class);

        Share[] shares = objectMapper.convertValue(
                root.get(SHARES),
                Share[].class);

        GroupShare[] groupShares = objectMapper.convertValue(
                root.get(GROUP_SHARES),
                GroupShare[].class);

        // Users are checked for a missing node explicitly, unlike the other arrays; either way the
        // result is null when the key is absent.
        JsonNode userNode = root.get(USERS);
        User[] users = null;
        if (userNode != null) {
            users = objectMapper.convertValue(
                    userNode,
                    User[].class);
        }

        JsonNode metaNode = root.get(META);
        JsonNode pageNode;
        JsonNode totalNode;
        // Stays 0 unless meta.page.total exists and fits an int. For example, a total of 42 gives
        // 42, a missing page gives 0, and 3000000000 fails canConvertToInt and also gives 0.
        int count = 0;
        // Each assignment sits inside the && chain, so a missing meta or page stops the checks
        // before get is called on null.
        if (metaNode != null && ((pageNode = metaNode.get(PAGE)) != null)
                && (totalNode = pageNode.get(TOTAL)) != null && totalNode.canConvertToInt()) {
            count = totalNode.asInt();
        }
        SharesResponse sr = new SharesResponse();
        // Arrays.asList gives a fixed-size list backed by the parsed array, while the empty
        // fallbacks are growable ArrayLists, so code that adds to these lists works only in the
        // empty case.
        if (sharedItems != null) {
            sr.setSharedItems(Arrays.asList(sharedItems));
        } else {
            sr.setSharedItems(new ArrayList<SharedItem>());
        }

        if (shares != null) {
            sr.setShares(Arrays.asList(shares));
        } else {
            sr.setShares(new ArrayList<Share>());
        }

        if (groupShares != null) {
            sr.setGroupShares(Arrays.asList(groupShares));
        } else {
            sr.setGroupShares(new ArrayList<GroupShare>());
        }

        // The share calls later replace this list via setContents with rows reloaded from the
        // database.
        if (content != null) {
            sr.setContents(Arrays.asList(content));
        } else {
            sr.setContents(new ArrayList<Content>());
        }

        if (users != null) {
            sr.setUsers(Arrays.asList(users));
        } else {
            sr.setUsers(new ArrayList<User>());
        }
        // Count comes only from meta.page.total; it is not the length of any list in the reply.
        sr.setCount(count);
        return sr;
    }

    /**
     * Unknown JSON fields are ignored if this class is ever bound directly; deserialize above
     * fills it through setters instead.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SharesResponse extends ContentCall.ContentResponse {
        private List<SharedItem> mSharedItems;
        private List<Share> mShares;
        private List<GroupShare> mGroupShares;
        private List<User> mUsers;

        public SharesResponse(){
        }

        public List<SharedItem> getSharedItems() {
            return mSharedItems;
        }

        public void setSharedItems(List<SharedItem> sharedItems) {
            mSharedItems = sharedItems;
        }

        public List<Share> getShares() {
            return mShares;
        }

        public void setShares(List<Share> shares) {
            mShares = shares;
        }

        public List<GroupShare> getGroupShares() {
            return mGroupShares;
        }

        public void setGroupShares(List<GroupShare> groupShares) {
            this.mGroupShares = groupShares;
        }

        public List<User> getUsers() {
            return mUsers;
        }

        public void setUsers(List<User> mUsers) {
            this.mUsers = mUsers;
        }
    }
}
