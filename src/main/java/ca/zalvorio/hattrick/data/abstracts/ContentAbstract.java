/*
 * Binds content items (articles and series) from JSON onto greenDAO entities and keeps their link
 * tables in step across two DAO sessions, App.mDaoSession and App.mLocalDaoSession. JSON is bound
 * through the annotated setters and the public id arrays. insertContentItemsInDb or
 * insertContentInDb then writes each item inside a transaction: it first copies the downloaded and
 * favourite flags from the App.mLocalDaoSession row through refreshLocalContent, then rebuilds
 * links and child rows from the id arrays. Download bookkeeping reads App.mLocalDaoSession, where
 * an article counts as complete only when it has blocks and every block reports finished, and a
 * series only when every linked article does. updateDownloadContent copies an item and its
 * metadata into a chosen session, the cleanup methods delete rows nothing references any more, and
 * the sharing checks combine shared items, group shares and the signed-in user's team memberships.
 */
package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.CardImage;
import ca.zalvorio.hattrick.data.ShareDescription;
import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.AgeGroupDao;
import ca.zalvorio.hattrick.data.gen.AgeGroupToContent;
import ca.zalvorio.hattrick.data.gen.AgeGroupToContentDao;
import ca.zalvorio.hattrick.data.gen.BannerContentToSection;
import ca.zalvorio.hattrick.data.gen.BannerContentToSectionDao;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentBlock;
import ca.zalvorio.hattrick.data.gen.ContentBlockDao;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.ContentToContentList;
import ca.zalvorio.hattrick.data.gen.ContentToContentListDao;
import ca.zalvorio.hattrick.data.gen.DaoSession;
import ca.zalvorio.hattrick.data.gen.GroupShare;
import ca.zalvorio.hattrick.data.gen.GroupShareDao;
import ca.zalvorio.hattrick.data.gen.MetaTag;
import ca.zalvorio.hattrick.data.gen.MetaTagDao;
import ca.zalvorio.hattrick.data.gen.MetaTagToContent;
import ca.zalvorio.hattrick.data.gen.MetaTagToContentDao;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopment;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopmentDao;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopmentToContent;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopmentToContentDao;
import ca.zalvorio.hattrick.data.gen.SearchToContent;
import ca.zalvorio.hattrick.data.gen.SearchToContentDao;
import ca.zalvorio.hattrick.data.gen.SeriesToContent;
import ca.zalvorio.hattrick.data.gen.SeriesToContentDao;
import ca.zalvorio.hattrick.data.gen.Share;
import ca.zalvorio.hattrick.data.gen.ShareDao;
import ca.zalvorio.hattrick.data.gen.SharedItem;
import ca.zalvorio.hattrick.data.gen.SharedItemDao;
import ca.zalvorio.hattrick.data.gen.Tag;
import ca.zalvorio.hattrick.data.gen.TagDao;
import ca.zalvorio.hattrick.data.gen.TagToContent;
import ca.zalvorio.hattrick.data.gen.TagToContentDao;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.util.JacksonHelper;
import ca.zalvorio.hattrick.util.Util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import de.greenrobot.dao.query.WhereCondition;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Unknown JSON fields are skipped instead of failing the Jackson conversion in
 * insertContentItemsInDb, so only the annotated setters and arrays receive values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ContentAbstract implements CardImage {

    /**
     * Takes a number and a string, e.g. String.format(FILE_FORMAT, 42L, "img") gives
     * "localcontent_42_img", which FILE_FORMAT_REGEX matches.
     */
    public static final String FILE_FORMAT = "localcontent_%d_%s";
    /**
     * Matches names built from FILE_FORMAT; \d* also accepts zero digits and .+ needs at least one
     * character, so "localcontent__x" matches as well.
     */
    public static final String FILE_FORMAT_REGEX = "localcontent_\\d*_.+";

    private static final String TAG = ContentAbstract.class.getSimpleName();

    /**
     * Used by cleanupMetaTags as the IN list that picks which MetaTag rows get linked; ids with no
     * MetaTag row produce no link.
     */
    @JsonProperty("meta_tag_ids")
    public Long[] metaTagIds;

    /**
     * Used by cleanupTags in the same way: only ids that exist in the Tag table end up linked.
     */
    @JsonProperty("tag_ids")
    public Long[] tagIds;

    /**
     * Used by cleanupPlayerDevelopments; ids absent from the PlayerDevelopment table are dropped
     * when links are rebuilt.
     */
    @JsonProperty("player_development_ids")
    public Long[] playerDevelopmentIds;

    /**
     * Used by cleanupAgeGroups; only ids found in the AgeGroup table are linked.
     */
    @JsonProperty("age_group_ids")
    public Long[] ageGroupIds;

    /**
     * For a series, the member item ids in series order; insertContentInDb orders its query by
     * this array, so the links follow it rather than id order.
     */
    @JsonProperty("content_item_ids")
    public Long[] contentItemIds;

    /**
     * For an article, its block ids in display order; each block's position here becomes its
     * order, and a null array is handled as empty, which removes every current block.
     */
    @JsonProperty("content_block_ids")
    public Long[] contentBlockIds;

    /**
     * Paired by position with the items insertContentInDb finds for contentItemIds, and used only
     * when the two counts match.
     */
    @JsonProperty("content_item_durations")
    public Integer[] contentItemDurations;

    public abstract Long getId();

    @JsonProperty("id")
    public abstract void setId(Long val);

    public abstract Long getAdminId();

    @JsonProperty("admin_id")
    public abstract void setAdminId(Long val);

    @JsonProperty("user_id")
    public abstract void setUserId(Long val);

    public abstract Long getUserId();

    public abstract Integer getDuration();

    /**
     * Set from the JSON key "series_duration"; for a series, insertContentInDb overwrites it with
     * the sum of the item durations.
     */
    @JsonProperty("series_duration")
    public abstract void setDuration(Integer val);

    public abstract boolean getFavourite();

    /**
     * The JSON value is replaced by the App.mLocalDaoSession copy in refreshLocalContent whenever
     * a row for this id exists there.
     */
    @JsonProperty("user_favorite")
    public abstract void setFavourite(boolean val);

    public abstract Boolean getPremium();

    @JsonProperty("premium")
    public abstract void setPremium(Boolean val);

    public abstract String getTitle();

    @JsonProperty("title")
    public abstract void setTitle(String val);

    public abstract String getSubtitle();

    public abstract void setSubtitle(String val);

    public abstract String getNotes();

    @JsonProperty("notes")
    public abstract void setNotes(String val);

    public abstract Integer getType();

    /**
     * Maps the JSON type text onto its enum case-insensitively and stores the number, e.g.
     * "series" gives SERIES and stores 2.
     */
    @JsonProperty("type")
    public void setType(String type) {
        setType(Type.getType(type).typeNum);
    }

    public abstract void setType(Integer val);

    public abstract boolean getDownloaded();

    public abstract void setDownloaded(boolean val);

    @JsonProperty("related_content_list_id")
    public abstract void setRelatedContentListId(String val);

    public abstract Long getPublished_at();

    public abstract void setPublished_at(Long val);

    public abstract Long getUpdated_at();

    public abstract void setUpdated_at(Long val);

    @JsonProperty("feature_image_is_placeholder")
    public abstract void setFeatureImageIsPlaceholder(boolean val);

    @JsonProperty("feature_image_lg_url")
    public abstract void setFeatureImageLargeUrl(String val);

    @JsonProperty("feature_image_md_url")
    public abstract void setFeatureImageMediumUrl(String val);

    @JsonProperty("feature_image_sm_url")
    public abstract void setFeatureImageSmallUrl(String val);

    /**
     * refresh and update are both abstract; saveFavourite and insertContentInDb call update after
     * changing fields so the changes reach the row.
     */
    public abstract void refresh();

    public abstract void update();

    /**
     * Reads the MetaTagToContent link rows for the id from App.mDaoSession and resolves each one
     * to its MetaTag; the list is empty when there are no links and keeps the order of the link
     * query.
     */
    public static List<MetaTag> getMetaTags(long contentId) {

        List<MetaTagToContent> metaTagToContentList = App.mDaoSession.getMetaTagToContentDao()
                .queryBuilder()
                .where(MetaTagToContentDao.Properties.ContentId.eq(contentId))
                .list();

        List<MetaTag> metaTagList = new ArrayList<>();

        for (MetaTagToContent metaTagToContent : metaTagToContentList) {
            metaTagList.add(metaTagToContent.getMetaTag());
        }

        return metaTagList;
    }

    /**
     * Same link-table lookup as getMetaTags, through TagToContent in App.mDaoSession.
     */
    public static List<Tag> getTags(long contentId) {

        List<TagToContent> tagToContentList = App.mDaoSession.getTagToContentDao()
                .queryBuilder()
                .where(TagToContentDao.Properties.ContentId.eq(contentId))
                .list();

        List<Tag> tagList = new ArrayList<>();

        for (TagToContent tagToContent : tagToContentList) {
            tagList.add(tagToContent.getTag());
        }

        return tagList;
    }

    /**
     * Same link-table lookup as getMetaTags, through PlayerDevelopmentToContent in
     * App.mDaoSession.
     */
    public static List<PlayerDevelopment> getPlayerDevelopments(long contentId) {

        List<PlayerDevelopmentToContent> playerDevelopmentToContentList = App.mDaoSession.getPlayerDevelopmentToContentDao()
                .queryBuilder()
                .where(PlayerDevelopmentToContentDao.Properties.ContentId.eq(contentId))
                .list();

        List<PlayerDevelopment> playerDevelopmentList = new ArrayList<>();

        for (PlayerDevelopmentToContent playerDevelopmentToContent : playerDevelopmentToContentList) {
            playerDevelopmentList.add(playerDevelopmentToContent.getPlayerDevelopment());
        }

        return playerDevelopmentList;
    }

    /**
     * Same link-table lookup as getMetaTags, through AgeGroupToContent in App.mDaoSession.
     */
    public static List<AgeGroup> getAgeGroups(long contentId) {

        List<AgeGroupToContent> ageGroupToContentList = App.mDaoSession.getAgeGroupToContentDao()
                .queryBuilder()
                .where(AgeGroupToContentDao.Properties.ContentId.eq(contentId))
                .list();

        List<AgeGroup> ageGroupList = new ArrayList<>();

        for (AgeGroupToContent ageGroupToContent : ageGroupToContentList) {
            ageGroupList.add(ageGroupToContent.getAgeGroup());
        }

        return ageGroupList;
    }

    /**
     * Queries App.mDaoSession rather than App.mLocalDaoSession, so it lists favourites among all
     * stored content, downloaded or not.
     */
    public static List<Content> getAllFavourites() {

        return App.mDaoSession.getContentDao()
                .queryBuilder()
                .where(ContentDao.Properties.Favourite.eq(true))
                .list();
    }

    /**
     * Gathers, from App.mLocalDaoSession, the ids that have to be fetched again. An id is that of
     * a directly downloaded article or that of a series, so a partly stored series is always
     * reported as a whole. Results go into a set, so an id hit by both passes below appears once.
     */
    public static Set<Long> getIncompleteDownloadIds() {

        ContentDao contentDaoLocal = App.mLocalDaoSession.getContentDao();
        List<ContentBlock> contentBlockList = App.mLocalDaoSession.getContentBlockDao()
                .loadAll();

        Set<Long> downloadIdSet = new HashSet<>();

        // First pass, driven by blocks: each unfinished block points back to its content, and
        // blocks with no content row are passed over.
        for (ContentBlock contentBlock : contentBlockList) {
            if (!contentBlock.isDownloadComplete()) {
                Content contentItem = contentBlock.getContent();

                if (contentItem != null) {
                    // A downloaded article reports its own id. One that is not downloaded but
                    // belongs to series reports every series id it is in, so those series are
                    // fetched again.
                    if (contentItem.getDownloaded()) {
                        downloadIdSet.add(contentBlock.getContentId());
                    } else if (contentItem.getSeriess() != null && contentItem.getSeriess().size() > 0) {
                        for (SeriesToContent seriesToContent : contentItem.getSeriess()) {
                            downloadIdSet.add(seriesToContent.getSeriesId());
                        }
                    }
                }
            }
        }

        // Second pass, driven by content: it catches articles whose blocks were never stored and
        // series missing items, which the block-driven pass cannot see.
        List<Content> downloadComplete = contentDaoLocal.loadAll();
        for (Content content : downloadComplete) {
            // Clears the cached block list so getContentBlockList reloads from the database
            // instead of returning a list read earlier.
            content.resetContentBlockList();
            if (Type.ARTICLE == Type.getType(content.getType()) &&
                    (content.getContentBlockList() == null || content.getContentBlockList().size() == 0)) {
                // An article with no blocks that belongs to series reports those series. Otherwise
                // it reports its own id only when it is flagged downloaded, so an unflagged,
                // unlinked article adds nothing.
                if (content.getSeriess() != null && content.getSeriess().size() > 0) {
                    for (SeriesToContent seriesToContent : content.getSeriess()) {
                        downloadIdSet.add(seriesToContent.getSeriesId());
                    }
                } else {
                    if (content.getDownloaded()) {
                        downloadIdSet.add(content.getId());
                    }
                }
            } else if (Type.SERIES == Type.getType(content.getType())) {
                // Drops any cached item list so the series' links are read fresh before they are
                // checked.
                content.resetContents();
                List<SeriesToContent> seriesToContents = content.getContents();
                // A series with no item links counts as incomplete, e.g. a series row saved before
                // its links.
                if (seriesToContents.size() == 0) {
                    downloadIdSet.add(content.getId());
                }
                // Stops at the first missing or unfinished item, since one such item is enough to
                // report the series id.
                for (SeriesToContent seriesToContent : seriesToContents) {
                    Content seriesContent = seriesToContent.getContent();
                    if (seriesContent == null) {
                        downloadIdSet.add(content.getId());
                        break;
                    } else if (!isArticleComplete(seriesContent)) {
                        downloadIdSet.add(content.getId());
                        break;
                    }
                }
            }
        }

        return downloadIdSet;
    }

    /**
     * Returns the downloaded content of App.mLocalDaoSession that is fully stored. Any type other
     * than ARTICLE, including a code getType maps to null, goes down the series path and needs at
     * least one item with every item complete. For example, a series of three items where the
     * second has one unfinished block is left out.
     */
    public static List<Content> getAllCompleteDownloads() {

        List<Content> contentList = App.mLocalDaoSession.getContentDao()
                .queryBuilder()
                .where(ContentDao.Properties.Downloaded.eq(true))
                .list();

        List<Content> completeContentList = new ArrayList<>();

        for (Content content : contentList) {
            content.resetContentBlockList();
            boolean isComplete = false;

            if (Type.ARTICLE != Type.getType(content.getType())) {
                content.resetContents();
                List<SeriesToContent> seriesToContents = content.getContents();
                // An empty series starts as false, so a series with no links is never listed as
                // complete.
                isComplete = seriesToContents.size() != 0;
                for (SeriesToContent seriesToContent : seriesToContents) {
                    Content seriesContent = seriesToContent.getContent();
                    if (seriesContent == null) {
                        isComplete = false;
                        break;
                    } else if (!isArticleComplete(seriesContent)) {
                        isComplete = false;
                        break;
                    }
                }
            } else {
                isComplete = isArticleComplete(content);
            }

            if (isComplete) {
                completeContentList.add(content);
            }
        }

        return completeContentList;
    }

    /**
     * Counts rows flagged downloaded without checking their blocks, so it can be larger than the
     * size of getAllCompleteDownloads.
     */
    public static long getDownloadCount() {

        return App.mLocalDaoSession.getContentDao()
                .queryBuilder()
                .where(ContentDao.Properties.Downloaded.eq(true))
                .count();
    }

    /**
     * Reloads the block list first, then returns false when there are no blocks or any block is
     * unfinished. For example, blocks [done, done, pending] give false, and an empty list gives
     * false rather than true.
     */
    private static boolean isArticleComplete(Content content) {

        content.resetContentBlockList();

        if (content.getContentBlockList() == null || content.getContentBlockList().size() <= 0) {
            return false;
        }

        for (ContentBlock contentBlock : content.getContentBlockList()) {
            if (!contentBlock.isDownloadComplete()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets the flag and writes it straight away through update; callers need no separate save.
     */
    public void saveFavourite(boolean isFavourite) {
        setFavourite(isFavourite);
        update();
    }

    /**
     * Jackson turns the JSON array into Content objects, running the annotated setters, and the
     * list form is handed to the other overload.
     */
    public static void insertContentItemsInDb(final JsonNode node) {

        final List<Content> contentList = Arrays.asList(JacksonHelper.getObjectMapper()
                .convertValue(node, Content[].class));

        insertContentItemsInDb(contentList);
    }

    /**
     * The whole list is written in one App.mDaoSession transaction. For each item,
     * refreshLocalContent must come before the write so the stored row carries the flags from
     * App.mLocalDaoSession, and cleanupMetadata runs after it because it links against the item's
     * id and arrays.
     */
    public static void insertContentItemsInDb(final List<Content> contentList) {

        App.mDaoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                for (final Content content : contentList) {

                    content.refreshLocalContent();

                    insertOrUpdateContentItem(content);

                    cleanupMetadata(content);
                }
            }
        });
    }

    /**
     * A new id is inserted in full. An existing row only gets the fields copied below, so its
     * type, duration, downloaded flag, timestamps and user and admin ids stay as they were.
     */
    public static void insertOrUpdateContentItem(final Content content) {

        ContentDao contentDao = App.mDaoSession.getContentDao();
        Content oldContent = contentDao.queryBuilder()
                .where(ContentDao.Properties.Id.eq(content.getId()))
                .unique();
        if (oldContent == null) {
            contentDao.insertOrReplaceInTx(content);
        } else {
            oldContent.setTitle(content.getTitle());
            oldContent.setSubtitle(content.getSubtitle());
            oldContent.setNotes(content.getNotes());
            oldContent.setPremium(content.getPremium());
            oldContent.setFeatureImageLargeUrl(content.getFeatureImageLargeUrl());
            oldContent.setFeatureImageMediumUrl(content.getFeatureImageMediumUrl());
            oldContent.setFeatureImageSmallUrl(content.getFeatureImageSmallUrl());
            oldContent.setFeatureImageIsPlaceholder(content.getFeatureImageIsPlaceholder());
            oldContent.setFavourite(content.getFavourite());
            oldContent.update();
        }
    }

    /**
     * Each step rewrites only its own link table for this content, so the four calls do not depend
     * on one another's order.
     */
    private static void cleanupMetadata(Content content) {

        cleanupPlayerDevelopments(content);

        cleanupMetaTags(content);

        cleanupTags(content);

        cleanupAgeGroups(content);
    }

    /**
     * Deletes every player development link of the content, then relinks it to the ids in
     * playerDevelopmentIds that exist in the PlayerDevelopment table. The (Object[]) cast spreads
     * the array into the varargs of in(). For example, ids [3, 7, 3] with only 3 stored give one
     * link to 3, because the IN query returns each row once.
     */
    private static void cleanupPlayerDevelopments(Content content) {

        PlayerDevelopmentToContentDao playerDevelopmentToContentDao
                = App.mDaoSession.getPlayerDevelopmentToContentDao();

        List<PlayerDevelopmentToContent> playerDevelopmentToContentList = playerDevelopmentToContentDao
                .queryBuilder()
                .where(PlayerDevelopmentToContentDao.Properties.ContentId.eq(content.getId()))
                .list();

        playerDevelopmentToContentDao.deleteInTx(playerDevelopmentToContentList);

        List<PlayerDevelopment> playerDevelopmentList = App.mDaoSession.getPlayerDevelopmentDao()
                .queryBuilder()
                .where(PlayerDevelopmentDao.Properties.Id.in((Object[]) content.playerDevelopmentIds))
                .list();

        for (PlayerDevelopment playerDevelopment : playerDevelopmentList) {
            PlayerDevelopmentToContent playerDevelopmentToContent = new PlayerDevelopmentToContent();
            playerDevelopmentToContent.setContentId(content.getId());
            playerDevelopmentToContent.setPlayerDevelopmentId(playerDevelopment.getId());
            playerDevelopmentToContentDao.insert(playerDevelopmentToContent);
        }
    }

    /**
     * Same delete-then-relink as cleanupPlayerDevelopments, built from metaTagIds against the
     * MetaTag table.
     */
    private static void cleanupMetaTags(Content content) {

        MetaTagToContentDao metaTagToContentDao = App.mDaoSession.getMetaTagToContentDao();

        List<MetaTagToContent> metaTagToContentList = metaTagToContentDao
                .queryBuilder()
                .where(MetaTagToContentDao.Properties.ContentId.eq(content.getId()))
                .list();

        metaTagToContentDao.deleteInTx(metaTagToContentList);

        List<MetaTag> metaTagList = App.mDaoSession.getMetaTagDao()
                .queryBuilder()
                .where(MetaTagDao.Properties.Id.in((Object[]) content.metaTagIds))
                .list();

        for (MetaTag metaTag : metaTagList) {
            MetaTagToContent metaTagToContent = new MetaTagToContent();
            metaTagToContent.setContentId(content.getId());
            metaTagToContent.setMetaTagId(metaTag.getId());
            metaTagToContentDao.insert(metaTagToContent);
        }
    }

    /**
     * Same delete-then-relink as cleanupPlayerDevelopments, built from tagIds against the Tag
     * table.
     */
    private static void cleanupTags(Content content) {

        TagToContentDao tagToContentDao = App.mDaoSession.getTagToContentDao();

        List<TagToContent> tagToContentList = tagToContentDao
                .queryBuilder()
                .where(TagToContentDao.Properties.ContentId.eq(content.getId()))
                .list();

        tagToContentDao.deleteInTx(tagToContentList);

        List<Tag> tagList = App.mDaoSession.getTagDao()
                .queryBuilder()
                .where(TagDao.Properties.Id.in((Object[]) content.tagIds))
                .list();

        for (Tag tag : tagList) {
            TagToContent tagToContent = new TagToContent();
            tagToContent.setContentId(content.getId());
            tagToContent.setTagId(tag.getId());
            tagToContentDao.insert(tagToContent);
        }
    }

    /**
     * Same delete-then-relink as cleanupPlayerDevelopments, built from ageGroupIds against the
     * AgeGroup table.
     */
    private static void cleanupAgeGroups(Content content) {

        AgeGroupToContentDao ageGroupToContentDao = App.mDaoSession.getAgeGroupToContentDao();

        List<AgeGroupToContent> ageGroupToContentList = ageGroupToContentDao
                .queryBuilder()
                .where(AgeGroupToContentDao.Properties.ContentId.eq(content.getId()))
                .list();

        ageGroupToContentDao.deleteInTx(ageGroupToContentList);

        List<AgeGroup> ageGroupList = App.mDaoSession.getAgeGroupDao()
                .queryBuilder()
                .where(AgeGroupDao.Properties.Id.in((Object[]) content.ageGroupIds))
                .list();

        for (AgeGroup ageGroup : ageGroupList) {
            AgeGroupToContent ageGroupToContent = new AgeGroupToContent();
            ageGroupToContent.setContentId(content.getId());
            ageGroupToContent.setAgeGroupId(ageGroup.getId());
            ageGroupToContentDao.insert(ageGroupToContent);
        }
    }

    /**
     * Writes one fully fetched item in a single App.mDaoSession transaction. Unlike
     * insertOrUpdateContentItem, insertOrReplaceInTx stores every field from the incoming object.
     * An article then has its blocks synced, and any other type has its series links rebuilt.
     */
    public static void insertContentInDb(final Content content) {

        App.mDaoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                ContentDao contentDao = App.mDaoSession.getContentDao();

                content.refreshLocalContent();

                contentDao.insertOrReplaceInTx(content);

                final Type contentType = Type.getType(content.getType());

                // Only ARTICLE owns blocks; a null or series type takes the series branch.
                if (contentType == Type.ARTICLE) {
                    //Get all the current contentBlocks for this content
                    ContentBlockDao contentBlockDao = App.mDaoSession.getContentBlockDao();
                    List<ContentBlock> currentContentBlockList = contentBlockDao.queryBuilder()
                            .where(ContentBlockDao.Properties.ContentId.eq(content.getId()))
                            .list();

                    List<Long> newContentBlockIds;
                    // A null block id array is treated as empty, which deletes every block
                    // currently attached to the article.
                    if (content.contentBlockIds == null) {
                        newContentBlockIds = new ArrayList<>();
                    } else {
                        newContentBlockIds = Arrays.asList(content.contentBlockIds);
                    }

                    //remove the contentBlocks that are not in the new list
                    for (ContentBlock contentBlock : currentContentBlockList) {
                        if (!newContentBlockIds.contains(contentBlock.getId())) { //the new list does not contain the current item, delete it
                            contentBlockDao.delete(contentBlock);
                        }
                    }

                    // Looks the blocks up by id across the whole table, so a block that was
                    // attached to other content is moved here; ids with no stored block are
                    // skipped.
                    List<ContentBlock> finalContentBlockList = contentBlockDao.queryBuilder()
                            .where(ContentBlockDao.Properties.Id.in(newContentBlockIds))
                            .list();


                    for (ContentBlock contentBlock : finalContentBlockList) {
                        contentBlock.setContentId(content.getId());
                        // The order is the position in the id array, e.g. ids [12, 5, 9] give
                        // block 5 order 1. With a repeated id, indexOf returns the first position.
                        contentBlock.setOrder(newContentBlockIds.indexOf(contentBlock.getId()));
                        contentBlock.update();
                    }
                } else {
                    // Series links are deleted and rebuilt rather than compared, so the stored
                    // order always follows contentItemIds.
                    SeriesToContentDao seriesToContentDao = App.mDaoSession.getSeriesToContentDao();
                    List<SeriesToContent> currentSeriesToContentList = seriesToContentDao.queryBuilder()
                            .where(SeriesToContentDao.Properties.SeriesId.eq(content.getId()))
                            .list();

                    seriesToContentDao.deleteInTx(currentSeriesToContentList);

                    // Builds a raw ORDER BY from the id array over the _id column so the query
                    // returns items in array order; ids with no content row are simply absent.
                    String orderBy = Util.orderRawCreator(Arrays.asList(content.contentItemIds), "_id");

                    List<Content> itemList = contentDao.queryBuilder()
                            .where(ContentDao.Properties.Id.in((Object[]) content.contentItemIds))
                            .orderRaw(orderBy)
                            .list();

                    boolean hasDurations = false;
                    int contentTotalDuration = 0;

                    // Durations are paired with items by index only when the counts match. For
                    // example, four ids with only three items found and four durations give no
                    // durations and a total of 0.
                    if (itemList.size() == content.contentItemDurations.length) {
                        hasDurations = true;
                    }

                    for (int i = 0; i < itemList.size(); i++) {

                        SeriesToContent seriesToContent = new SeriesToContent();
                        seriesToContent.setSeriesId(content.getId());
                        seriesToContent.setContentId(itemList.get(i).getId());
                        if (hasDurations) {
                            seriesToContent.setDuration(content.contentItemDurations[i]);
                            contentTotalDuration += content.contentItemDurations[i];
                        }

                        seriesToContentDao.insert(seriesToContent);
                    }

                    // The series duration becomes the sum of its item durations, e.g. 120 + 300 =
                    // 420, or 0 when durations were not used, replacing the JSON value.
                    content.setDuration(contentTotalDuration);
                    content.update();
                }
            }
        });
    }

    /**
     * Downloaded is true only when App.mLocalDaoSession holds this id with its flag set. Favourite
     * is copied only when that row exists, otherwise the value from JSON stays.
     */
    public void refreshLocalContent() {
        ContentDao contentDao = App.mLocalDaoSession.getContentDao();

        Content localContent = contentDao.load(getId());

        setDownloaded(localContent != null && localContent.getDownloaded());
        if (localContent != null) {
            setFavourite(localContent.getFavourite());
        }
    }

    /**
     * Deletes content that nothing references any more. It starts from the given ids, or from
     * every content id when the argument is null, and removes from that list any id still
     * referenced. It returns as soon as no candidate remains, which skips the remaining queries.
     * The passed list is changed in place by these removals.
     */
    public static void cleanupOrphans(final List<Long> contentIdList) {

        App.mDaoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                List<Long> deleteCandidates = contentIdList;

                ContentDao contentDao = App.mDaoSession.getContentDao();

                if (deleteCandidates == null) {
                    deleteCandidates = getIdsFromContent(contentDao.loadAll());
                }

                // The signed-in user's own series are never deleted; with no signed-in user this
                // step is skipped.
                User user = User.getSignedInUser();
                if (user != null) {
                    Long myId = user.getId();

                    List<Content> mySeriesList = App.mDaoSession.getContentDao()
                            .queryBuilder()
                            .where(ContentDao.Properties.Type.eq(Type.SERIES.typeNum),
                                    ContentDao.Properties.UserId.eq(myId))
                            .list();

                    for (Content content : mySeriesList) {
                        // getId returns a Long, so remove matches by value instead of treating it
                        // as an index.
                        deleteCandidates.remove(content.getId());
                    }

                    if (deleteCandidates.isEmpty()) {
                        return;
                    }
                }

                // Each referencing table is read through Util.getParentedData with the content id
                // column, the content table name and that table's content-id column, and every id
                // it returns is dropped from the candidates.
                ShareDao shareDao = App.mDaoSession.getShareDao();
                List<Share> shareList = Util.getParentedData(ContentDao.Properties.Id.columnName,
                        ContentDao.TABLENAME,
                        ShareDao.Properties.ContentId.columnName,
                        shareDao);

                for (Share share : shareList) {
                    // Long.valueOf makes the argument an object so List.remove matches by value
                    // rather than by index.
                    deleteCandidates.remove(Long.valueOf(share.getContentId()));
                }

                if (deleteCandidates.isEmpty()) {
                    return;
                }

                SearchToContentDao searchToContentDao = App.mDaoSession.getSearchToContentDao();
                List<SearchToContent> searchToContentList = Util.getParentedData(ContentDao.Properties.Id.columnName,
                        ContentDao.TABLENAME,
                        SearchToContentDao.Properties.ContentId.columnName,
                        searchToContentDao);

                for (SearchToContent searchToContent : searchToContentList) {
                    deleteCandidates.remove(Long.valueOf(searchToContent.getContentId()));
                }

                if (deleteCandidates.isEmpty()) {
                    return;
                }

                SeriesToContentDao seriesToContentDao = App.mDaoSession.getSeriesToContentDao();
                // Items that belong to a series are kept even if nothing else points at them.
                List<SeriesToContent> seriesToContentList = Util.getParentedData(ContentDao.Properties.Id.columnName,
                        ContentDao.TABLENAME,
                        SeriesToContentDao.Properties.ContentId.columnName,
                        seriesToContentDao);

                for (SeriesToContent seriesToContent : seriesToContentList) {
                    deleteCandidates.remove(Long.valueOf(seriesToContent.getContentId()));
                }

                if (deleteCandidates.isEmpty()) {
                    return;
                }

                ContentToContentListDao contentToContentListDao = App.mDaoSession.getContentToContentListDao();
                List<ContentToContentList> contentToContentLists = Util.getParentedData(ContentDao.Properties.Id.columnName,
                        ContentDao.TABLENAME,
                        ContentToContentListDao.Properties.ContentId.columnName,
                        contentToContentListDao);

                for (ContentToContentList contentToContentList : contentToContentLists) {
                    deleteCandidates.remove(Long.valueOf(contentToContentList.getContentId()));
                }

                if (deleteCandidates.isEmpty()) {
                    return;
                }

                BannerContentToSectionDao bannerContentToSectionDao = App.mDaoSession.getBannerContentToSectionDao();
                // Banner rows reference content through BannerContentToSection.BannerContentId
                // rather than a ContentId column.
                List<BannerContentToSection> bannerContentToSectionList = Util.getParentedData(ContentDao.Properties.Id.columnName,
                        ContentDao.TABLENAME,
                        BannerContentToSectionDao.Properties.BannerContentId.columnName,
                        bannerContentToSectionDao);

                for (BannerContentToSection bannerContentToSection : bannerContentToSectionList) {
                    deleteCandidates.remove(Long.valueOf(bannerContentToSection.getBannerContentId()));
                }

                if (deleteCandidates.isEmpty()) {
                    return;
                }

                // Reached only when some candidates survived every check. After deleting them by
                // key, the cleanupOrphans calls for blocks, meta tags, tags and age groups run on
                // the same session inside the transaction.
                contentDao.deleteByKeyInTx(deleteCandidates);

                ContentBlock.cleanupOrphans(App.mDaoSession);
                MetaTag.cleanupOrphans(App.mDaoSession);
                Tag.cleanupOrphans(App.mDaoSession);
                AgeGroup.cleanupOrphans(App.mDaoSession);
            }
        });
    }

    /**
     * Keeps the input order and returns a new ArrayList, which cleanupOrphans can remove from.
     */
    public static List<Long> getIdsFromContent(List<Content> contentList) {
        List<Long> contentIdList = new ArrayList<>();

        for (Content content : contentList) {
            contentIdList.add(content.getId());
        }

        return contentIdList;
    }

    /**
     * Copies the scalar fields of content onto this object without saving it; a caller that needs
     * the row itself written has to store it. The four link sets are written directly into
     * daoSession from the links content has in App.mDaoSession, because the Content.get* lookups
     * read that session.
     */
    public void updateDownloadContent(ContentAbstract content, DaoSession daoSession) {
        setId(content.getId());
        setDuration(content.getDuration());
        setFavourite(content.getFavourite());
        setPremium(content.getPremium());
        setTitle(content.getTitle());
        setSubtitle(content.getSubtitle());
        setNotes(content.getNotes());
        setType(content.getType());
        setDownloaded(content.getDownloaded());
        setFeatureImageIsPlaceholder(content.getFeatureImageIsPlaceholder());
        setPublished_at(content.getPublished_at());
        setUpdated_at(content.getUpdated_at());
        setAdminId(content.getAdminId());
        setUserId(content.getUserId());

        updateMetaTags(content, daoSession);

        updateTags(content, daoSession);

        updatePlayerDevelopments(content, daoSession);

        updateAgeGroups(content, daoSession);
    }

    /**
     * Deletes this id's player development links in daoSession, then copies each player
     * development linked in App.mDaoSession (id, name, position) with insertOrReplace and links it
     * again. Finally it clears orphaned player developments in daoSession.
     */
    private void updatePlayerDevelopments(ContentAbstract content, DaoSession daoSession) {

        PlayerDevelopmentToContentDao playerDevelopmentToContentDao
                = daoSession.getPlayerDevelopmentToContentDao();

        List<PlayerDevelopmentToContent> playerDevelopmentToContentList = playerDevelopmentToContentDao
                .queryBuilder()
                .where(PlayerDevelopmentToContentDao.Properties.ContentId.eq(getId()))
                .list();

        playerDevelopmentToContentDao.deleteInTx(playerDevelopmentToContentList);

        PlayerDevelopmentDao playerDevelopmentDao = daoSession.getPlayerDevelopmentDao();

        for (PlayerDevelopment playerDevelopment : Content.getPlayerDevelopments(content.getId())) {
            playerDevelopmentDao.insertOrReplace(new PlayerDevelopment(
                    playerDevelopment.getId(),
                    playerDevelopment.getName(),
                    playerDevelopment.getPosition()
            ));

            PlayerDevelopmentToContent playerDevelopmentToContent = new PlayerDevelopmentToContent();
            playerDevelopmentToContent.setContentId(getId());
            playerDevelopmentToContent.setPlayerDevelopmentId(playerDevelopment.getId());
            playerDevelopmentToContentDao.insert(playerDevelopmentToContent);
        }

        PlayerDevelopment.cleanupOrphans(daoSession);
    }

    /**
     * Same copy-and-relink as updatePlayerDevelopments for meta tags, copying id, name and color.
     */
    private void updateMetaTags(ContentAbstract content, DaoSession daoSession) {

        MetaTagToContentDao metaTagToContentDao = daoSession.getMetaTagToContentDao();

        List<MetaTagToContent> metaTagToContentList = metaTagToContentDao
                .queryBuilder()
                .where(MetaTagToContentDao.Properties.ContentId.eq(getId()))
                .list();

        metaTagToContentDao.deleteInTx(metaTagToContentList);

        MetaTagDao metaTagDao = daoSession.getMetaTagDao();

        for (MetaTag metaTag : Content.getMetaTags(content.getId())) {
            metaTagDao.insertOrReplace(new MetaTag(
                    metaTag.getId(),
                    metaTag.getName(),
                    metaTag.getColor()
            ));

            MetaTagToContent metaTagToContent = new MetaTagToContent();
            metaTagToContent.setContentId(getId());
            metaTagToContent.setMetaTagId(metaTag.getId());
            metaTagToContentDao.insert(metaTagToContent);
        }

        MetaTag.cleanupOrphans(daoSession);
    }

    /**
     * Same copy-and-relink as updatePlayerDevelopments for tags, copying id and name.
     */
    private void updateTags(ContentAbstract content, DaoSession daoSession) {

        TagToContentDao tagToContentDao = daoSession.getTagToContentDao();

        List<TagToContent> tagToContentList = tagToContentDao
                .queryBuilder()
                .where(TagToContentDao.Properties.ContentId.eq(getId()))
                .list();

        tagToContentDao.deleteInTx(tagToContentList);

        TagDao tagDao = daoSession.getTagDao();

        for (Tag tag : Content.getTags(content.getId())) {
            tagDao.insertOrReplace(new Tag(
                    tag.getId(),
                    tag.getName()
            ));

            TagToContent tagToContent = new TagToContent();
            tagToContent.setContentId(getId());
            tagToContent.setTagId(tag.getId());
            tagToContentDao.insert(tagToContent);
        }

        Tag.cleanupOrphans(daoSession);
    }

    /**
     * Same copy-and-relink as updatePlayerDevelopments for age groups, copying id, name and
     * position.
     */
    private void updateAgeGroups(ContentAbstract content, DaoSession daoSession) {

        AgeGroupToContentDao ageGroupToContentDao = daoSession.getAgeGroupToContentDao();

        List<AgeGroupToContent> ageGroupToContentList = ageGroupToContentDao
                .queryBuilder()
                .where(AgeGroupToContentDao.Properties.ContentId.eq(getId()))
                .list();

        ageGroupToContentDao.deleteInTx(ageGroupToContentList);

        AgeGroupDao ageGroupDao = daoSession.getAgeGroupDao();

        for (AgeGroup ageGroup : Content.getAgeGroups(content.getId())) {
            ageGroupDao.insertOrReplace(new AgeGroup(
                    ageGroup.getId(),
                    ageGroup.getName(),
                    ageGroup.getPosition()
            ));

            AgeGroupToContent ageGroupToContent = new AgeGroupToContent();
            ageGroupToContent.setContentId(getId());
            ageGroupToContent.setAgeGroupId(ageGroup.getId());
            ageGroupToContentDao.insert(ageGroupToContent);
        }

        AgeGroup.cleanupOrphans(daoSession);
    }

    /**
     * Works on App.mLocalDaoSession. It first drops series links whose series id is not a stored
     * series row. It then deletes content that is neither flagged downloaded nor still in any
     * series. For example, if series 10 is gone, link (10, 55) is deleted, and item 55, if not
     * downloaded and in no other series, is deleted as well.
     */
    public static void cleanupDownloadOrphans() {

        DaoSession daoSession = App.mLocalDaoSession;

        ContentDao contentDao = daoSession.getContentDao();

        Set<Long> downloadIds = new HashSet<>();

        List<Content> seriesList = contentDao
                .queryBuilder()
                .where(ContentDao.Properties.Type.eq(Type.SERIES.typeNum))
                .list();

        for (Content content : seriesList) {
            downloadIds.add(content.getId());
        }

        SeriesToContentDao seriesToContentDao = daoSession.getSeriesToContentDao();

        List<SeriesToContent> seriesToContentList = seriesToContentDao
                .queryBuilder()
                .where(SeriesToContentDao.Properties.SeriesId.notIn(downloadIds))
                .list();

        seriesToContentDao.deleteInTx(seriesToContentList);

        // Links are reloaded after the delete so only memberships of surviving series protect
        // their items.
        seriesToContentList = seriesToContentDao.loadAll();

        Set<Long> contentIds = new HashSet<>();

        for (SeriesToContent seriesToContent : seriesToContentList) {
            contentIds.add(seriesToContent.getContentId());
        }

        contentDao.deleteInTx(contentDao
                .queryBuilder()
                .where(ContentDao.Properties.Downloaded.eq(false),
                        ContentDao.Properties.Id.notIn(contentIds))
                .list());

        ContentBlock.cleanupOrphans(daoSession);
        MetaTag.cleanupOrphans(daoSession);
        Tag.cleanupOrphans(daoSession);
    }

    /**
     * Expects a signed-in user. The count adds shared items for this content addressed to any of
     * the user's team memberships plus all group shares of the content. When both are 0, the same
     * two counts are run for the series the content belongs to.
     */
    public static boolean isContentSharedWithMe(final long contentId) {

        SharedItemDao sharedItemDao = App.mDaoSession.getSharedItemDao();
        GroupShareDao groupShareDao = App.mDaoSession.getGroupShareDao();

        List<Long> teamMembershipIds = new ArrayList<>();

        User user = User.getSignedInUser();
        List<TeamMembership> teamMembershipList = user.getTeamMembershipList();

        for (TeamMembership teamMembership : teamMembershipList) {
            teamMembershipIds.add(teamMembership.getId());
        }

        long amount = sharedItemDao
                .queryBuilder()
                .where(SharedItemDao.Properties.ContentId.eq(contentId),
                        SharedItemDao.Properties.TeamMembershipId.in(teamMembershipIds))
                .count();

        amount += groupShareDao
                .queryBuilder()
                .where(GroupShareDao.Properties.ContentId.eq(contentId))
                .count();

        if (amount == 0) { //check if this content's series is shared with me
            List<SeriesToContent> seriesToContentList = App.mDaoSession.getSeriesToContentDao()
                    .queryBuilder()
                    .where(SeriesToContentDao.Properties.ContentId.eq(contentId))
                    .list();

            // Only the first series link is checked, e.g. an article in series 10 and 11 looks
            // only at 10.
            if (seriesToContentList != null && seriesToContentList.size() > 0) {
                amount = sharedItemDao
                        .queryBuilder()
                        .where(SharedItemDao.Properties.ContentId.eq(seriesToContentList.get(0).getSeriesId()),
                                SharedItemDao.Properties.TeamMembershipId.in(teamMembershipIds))
                        .count();
                amount += groupShareDao
                        .queryBuilder()
                        .where(GroupShareDao.Properties.ContentId.eq(seriesToContentList.get(0).getSeriesId()))
                        .count();
            }
        }

        return amount > 0;
    }

    /**
     * Counts Share rows for the content whose sender is the signed-in user, so a signed-in user is
     * required.
     */
    public static boolean isContentSharedByMe(final long contentId) {

        ShareDao shareDao = App.mDaoSession.getShareDao();

        long amount = shareDao
                .queryBuilder()
                .where(ShareDao.Properties.ContentId.eq(contentId),
                        ShareDao.Properties.SenderId.eq(User.getSignedInUser().getId()))
                .count();

        return amount > 0;
    }

    /**
     * Returns the expiry and sharer name of the longest-lived share, or null when there is none.
     * The flag picks shared items whose team membership is outside the user's memberships (true)
     * or inside them (false), and sorting by expiry, descending, puts the longest first.
     */
    public ShareDescription getShareDescriptionWithLongestExpiry(final boolean isSharedWithMe) {

        SharedItemDao sharedItemDao = App.mDaoSession.getSharedItemDao();

        List<Long> teamMembershipIds = new ArrayList<>();

        User user = User.getSignedInUser();
        List<TeamMembership> teamMembershipList = user.getTeamMembershipList();

        for (TeamMembership teamMembership : teamMembershipList) {
            teamMembershipIds.add(teamMembership.getId());
        }

        WhereCondition teamMembershipWhere = SharedItemDao.Properties.TeamMembershipId.in(teamMembershipIds);

        if (isSharedWithMe) {
            teamMembershipWhere = SharedItemDao.Properties.TeamMembershipId.notIn(teamMembershipIds);
        }

        List<SharedItem> sharedItemList = sharedItemDao
                .queryBuilder()
                .where(SharedItemDao.Properties.ContentId.eq(getId()),
                        teamMembershipWhere)
                .orderDesc(SharedItemDao.Properties.ExpiresAt)
                .list();

        ShareDescription shareDescription = null;

        if (sharedItemList != null && !sharedItemList.isEmpty()) {
            SharedItem sharedItem = sharedItemList.get(0);
            shareDescription = new ShareDescription(sharedItem.getExpiresAt().getTime(),
                    sharedItem.getSharedByUserName());
        }

        // When the flag is false, the latest group share also competes and wins only with a
        // strictly later expiry. For example, a shared item expiring at 100 and a group share at
        // 200 give the group share, labelled with R.string.shared_by_backend.
        if (!isSharedWithMe) { //check if shared by backend
            List<GroupShare> groupShareList = App.mDaoSession.getGroupShareDao()
                    .queryBuilder()
                    .where(GroupShareDao.Properties.ContentId.eq(getId()))
                    .orderDesc(GroupShareDao.Properties.ExpiresAt)
                    .limit(1)
                    .list();

            if (groupShareList != null && !groupShareList.isEmpty()) {
                GroupShare groupShare = groupShareList.get(0);
                if (shareDescription == null ||
                        groupShare.getExpiresAt().getTime() > shareDescription.expireTime) {
                    shareDescription = new ShareDescription(groupShare.getExpiresAt().getTime(),
                            App.sAppContext.getResources().getString(R.string.shared_by_backend));
                }
            }
        }

        return shareDescription;
    }

    /**
     * Equal only when the id and the favourite and downloaded flags all match, e.g. two copies of
     * id 5 that differ only in favourite are not equal; title and other fields are ignored, and
     * any object that is not a ContentAbstract is never equal.
     */
    @Override
    public boolean equals(Object candidate) {
        boolean equal = false;
        if (candidate instanceof ContentAbstract) {
            ContentAbstract other = (ContentAbstract) candidate;
            if (other.getId().equals(this.getId()) &&
                    other.getFavourite() == this.getFavourite() &&
                    other.getDownloaded() == this.getDownloaded()) {
                equal = true;
            }
        }
        return equal;
    }

    /**
     * Links the stored integer type to the text used in JSON: 1 is "Article" and 2 is "Series".
     */
    public enum Type {
        ARTICLE(1, "Article"),
        SERIES(2, "Series");

        public final int typeNum;
        public final String typeString;

        Type(int typeNum, String typeString) {
            this.typeNum = typeNum;
            this.typeString = typeString;
        }

        /**
         * Scans the enum cases and returns null for an unknown code such as 3, so comparisons like
         * Type.ARTICLE == getType(x) are then false.
         */
        public static Type getType(int typeNum) {

            for (Type type : Type.values()) {
                if (typeNum == type.typeNum) {
                    return type;
                }
            }

            return null;
        }

        /**
         * Compares after lower-casing both sides, so "ARTICLE" and "article" both give ARTICLE;
         * text that matches no case gives null.
         */
        public static Type getType(String type) {

            for (Type currType : Type.values()) {
                if (type.toLowerCase().equals(currType.typeString.toLowerCase())) {
                    return currType;
                }
            }

            return null;
        }
    }

    /**
     * A PRIMARY-strength collator for the default locale compares only base letters, so titles
     * differing just in case or accents compare as equal; a new collator is made on each compare
     * call.
     */
    public static class TitleComparator implements Comparator<Content> {

        @Override
        public int compare(Content item1, Content item2) {
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);

            return collator.compare(item1.getTitle(), item2.getTitle());
        }
    }

    /**
     * Sorts by updated_at with the arguments swapped, giving descending order, e.g. 200 comes
     * before 100.
     */
    public static class UpdatedAtComparator implements Comparator<Content> {

        @Override
        public int compare(Content item1, Content item2) {
            //latest is first.
            return item2.getUpdated_at().compareTo(item1.getUpdated_at());
        }
    }
}
