/*
 * Tests the static queries the app builds on: the signed-in user, shared-with-me and shared-by-me
 * checks, complete and incomplete downloads, tag clean-up, sync parsing and schema upgrade. Each
 * test inserts its rows straight through the generated DAO sessions App.mDaoSession and
 * App.mLocalDaoSession, with the small helpers filling only the fields a rule reads. The tests
 * assume every table starts empty, which the first assertions of the sign-in test confirm. The
 * last test opens its own database file, so the upgrade helper runs against a schema one version
 * old.
 */
package ca.zalvorio.hattrick.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.HostTestRunner;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.abstracts.ContentBlockAbstract;
import ca.zalvorio.hattrick.data.abstracts.ContentListAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentBlock;
import ca.zalvorio.hattrick.data.gen.ContentList;
import ca.zalvorio.hattrick.data.gen.DaoMaster;
import ca.zalvorio.hattrick.data.gen.DaoSession;
import ca.zalvorio.hattrick.data.gen.GroupShare;
import ca.zalvorio.hattrick.data.gen.MetaTag;
import ca.zalvorio.hattrick.data.gen.MetaTagToContent;
import ca.zalvorio.hattrick.data.gen.SeriesToContent;
import ca.zalvorio.hattrick.data.gen.Share;
import ca.zalvorio.hattrick.data.gen.SharedItem;
import ca.zalvorio.hattrick.data.gen.Subscription;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.DatabaseUpgradeHelper;
import ca.zalvorio.hattrick.util.JacksonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/**
 * The rules of the data layer that the jobs rest on, on the app's own two databases.
 */
@RunWith(HostTestRunner.class)
public class DataLayerTest {

    /**
     * The subscription is inserted first so its row exists before the user refers to it;
     * setCurrentUser(true) is the flag User.getSignedInUser looks for.
     */
    private static User signIn(long id, boolean activeSubscription) {
        Subscription subscription = new Subscription();
        subscription.setActive(activeSubscription);
        App.mDaoSession.getSubscriptionDao().insert(subscription);
        User user = new User(id);
        user.setFirstName("Jane");
        user.setLastName("Coach");
        user.setCurrentUser(true);
        user.setSubscription(subscription);
        App.mDaoSession.getUserDao().insert(user);
        return user;
    }

    /**
     * Takes the session as a parameter so the same helper can fill either database; the type is
     * stored by its typeNum.
     */
    private static Content content(DaoSession session, long id, ContentAbstract.Type type, boolean downloaded) {
        Content content = new Content(id);
        content.setTitle("Content " + id);
        content.setType(type.typeNum);
        content.setDownloaded(downloaded);
        session.getContentDao().insert(content);
        return content;
    }

    /**
     * contents holds inline markup for text blocks and download holds the file URL for file
     * blocks; the callers pass null for whichever one is unused.
     */
    private static void block(DaoSession session, long id, long contentId, ContentBlockAbstract.Type type, String contents, String download) {
        ContentBlock block = new ContentBlock(id);
        block.setContentId(contentId);
        block.setType(type.typeNum);
        block.setContents(contents);
        block.setDownload(download);
        session.getContentBlockDao().insert(block);
    }

    /**
     * One link row puts one content in one series; an article can sit in several series, as the
     * download test does with 1001.
     */
    private static void inSeries(DaoSession session, long seriesId, long contentId) {
        SeriesToContent link = new SeriesToContent();
        link.setSeriesId(seriesId);
        link.setContentId(contentId);
        session.getSeriesToContentDao().insert(link);
    }

    @Test
    public void appOpensTwoSeparateDatabases() {
        // The row goes only into the local database, and the counts show the two sessions do not
        // share a content table.
        content(App.mLocalDaoSession, 1, ContentAbstract.Type.ARTICLE, true);
        assertEquals(1, App.mLocalDaoSession.getContentDao().count());
        assertEquals(0, App.mDaoSession.getContentDao().count());
    }

    @Test
    public void signedInUserIsTheFlaggedOneAndItsSubscriptionDecides() {
        // With no user at all, and then with a user whose current flag is false, there is no
        // signed-in user.
        assertNull(User.getSignedInUser());
        User other = new User(9L);
        other.setCurrentUser(false);
        App.mDaoSession.getUserDao().insert(other);
        assertNull(User.getSignedInUser());

        signIn(7, false);
        assertEquals(Long.valueOf(7), User.getSignedInUser().getId());
        assertFalse(User.getSignedInUser().hasValidSubscription());
        // Nothing is written back to the database here, so the next assertion passes only if
        // getSignedInUser returns the same in-memory subscription that was just changed.
        User.getSignedInUser().getSubscription().setActive(true);
        assertTrue(User.getSignedInUser().hasValidSubscription());
    }

    @Test
    public void sharedWithMeCountsMyItemsGroupSharesAndTheFirstSeries() {
        // Shared items point at team memberships, not at users: item 71 is on membership 51, which
        // is user 7's, so it counts; item 72 is on membership 52, which is not theirs.
        signIn(7, false);
        TeamMembership mine = new TeamMembership(51L);
        mine.setUserId(7);
        mine.setTeamId(41);
        App.mDaoSession.getTeamMembershipDao().insert(mine);
        for (long id : new long[]{1001, 1002, 1003, 2001}) {
            content(App.mDaoSession, id, ContentAbstract.Type.ARTICLE, false);
        }
        inSeries(App.mDaoSession, 2001, 1003);

        SharedItem forMe = new SharedItem(71L);
        forMe.setContentId(1001);
        forMe.setTeamMembershipId(51);
        // 86400000 ms is 24 hours, so each share is still live when the checks run.
        forMe.setExpiresAt(new Date(System.currentTimeMillis() + 86400000L));
        SharedItem forSomeoneElse = new SharedItem(72L);
        forSomeoneElse.setContentId(1002);
        forSomeoneElse.setTeamMembershipId(52);
        forSomeoneElse.setExpiresAt(new Date(System.currentTimeMillis() + 86400000L));
        App.mDaoSession.getSharedItemDao().insertInTx(forMe, forSomeoneElse);
        assertTrue(ContentAbstract.isContentSharedWithMe(1001));
        assertFalse(ContentAbstract.isContentSharedWithMe(1002));

        // 1003 is reachable only through series 2001, and until a group share for 2001 exists it
        // does not count.
        assertFalse(ContentAbstract.isContentSharedWithMe(1003));
        GroupShare groupShare = new GroupShare(81L);
        groupShare.setContentId(2001);
        groupShare.setExpiresAt(new Date(System.currentTimeMillis() + 86400000L));
        App.mDaoSession.getGroupShareDao().insert(groupShare);
        assertTrue(ContentAbstract.isContentSharedWithMe(2001));
        // Once 2001 is group-shared, 1003 counts too, through its SeriesToContent link to 2001.
        assertTrue(ContentAbstract.isContentSharedWithMe(1003));
    }

    @Test
    public void sharedByMeIsAShareIHaveSent() {
        signIn(7, true);
        Share mine = new Share(61L);
        // The sender id is compared with the signed-in user's id 7: share 61 counts and share 62,
        // sent by 8, does not. No content rows are needed for this check.
        mine.setSenderId(7L);
        mine.setContentId(1001);
        Share theirs = new Share(62L);
        theirs.setSenderId(8L);
        theirs.setContentId(1002);
        App.mDaoSession.getShareDao().insertInTx(mine, theirs);

        assertTrue(ContentAbstract.isContentSharedByMe(1001));
        assertFalse(ContentAbstract.isContentSharedByMe(1002));
    }

    @Test
    public void completeDownloadsNeedEveryBlockOfEveryArticle() {
        // Works only on the local database, which holds the downloaded copies.
        DaoSession local = App.mLocalDaoSession;
        content(local, 1001, ContentAbstract.Type.ARTICLE, true);
        block(local, 5001, 1001, ContentBlockAbstract.Type.TEXT, "<p>Text</p>", null);
        block(local, 5002, 1001, ContentBlockAbstract.Type.PDF, null, "file:///doc.pdf");
        content(local, 1002, ContentAbstract.Type.ARTICLE, true);
        block(local, 5003, 1002, ContentBlockAbstract.Type.VIDEO, null, "file:///video.mp4");
        content(local, 1003, ContentAbstract.Type.ARTICLE, true);
        content(local, 2001, ContentAbstract.Type.SERIES, true);
        inSeries(local, 2001, 1001);
        content(local, 2002, ContentAbstract.Type.SERIES, true);
        inSeries(local, 2002, 1001);
        inSeries(local, 2002, 1002);

        // A video without its poster, an article without blocks and a series with such an
        // article are all still downloading.
        assertEquals(new HashSet<>(Arrays.asList(1001L, 2001L)),
                new HashSet<>(ContentAbstract.getIdsFromContent(ContentAbstract.getAllCompleteDownloads())));
        // 1002 has only a video file, 1003 has no blocks, and 2002 contains 1002; 1001 has both of
        // its blocks, and 2001 holds only 1001, so both are complete.
        assertEquals(new HashSet<>(Arrays.asList(1002L, 1003L, 2002L)), ContentAbstract.getIncompleteDownloadIds());
        // The count covers every downloaded content row, complete or not: 1001, 1002, 1003, 2001
        // and 2002 make 5.
        assertEquals(5, ContentAbstract.getDownloadCount());
    }

    @Test
    public void orphanCleanUpDropsDeadLinksThenUnusedTags() {
        // Content 1001 exists, so the link from tag 20 is live, while the link from tag 21 points
        // at content 9999, which was never inserted.
        content(App.mDaoSession, 1001, ContentAbstract.Type.ARTICLE, false);
        for (long id : new long[]{20, 21, 22}) {
            MetaTag tag = new MetaTag(id, "Tag " + id, "#E53935");
            App.mDaoSession.getMetaTagDao().insert(tag);
        }
        MetaTagToContent live = new MetaTagToContent();
        live.setMetaTagId(20L);
        live.setContentId(1001L);
        MetaTagToContent dead = new MetaTagToContent();
        dead.setMetaTagId(21L);
        dead.setContentId(9999L);
        App.mDaoSession.getMetaTagToContentDao().insertInTx(live, dead);

        // Dead links are dropped before unused tags, so tag 21 loses its only link and goes in the
        // same call; tag 22 never had one.
        MetaTag.cleanupOrphans(App.mDaoSession);

        assertEquals(1, App.mDaoSession.getMetaTagToContentDao().count());
        assertEquals(1, App.mDaoSession.getMetaTagDao().count());
        assertEquals("Tag 20", App.mDaoSession.getMetaTagDao().load(20L).getName());
    }

    @Test
    public void syncTakesBlocksOfUnknownKindAndListsWithoutIds() throws Exception {
        // Audio is not one of ContentBlockAbstract.Type, yet parsing succeeds, and getType answers
        // null for its number instead of throwing.
        ContentBlock block = JacksonHelper.getObjectMapper().readValue(
                "{\"id\":5009,\"type\":\"Audio\",\"content\":\"<p>Listen</p>\"}", ContentBlock.class);
        assertNull(ContentBlockAbstract.Type.getType(block.getType()));

        // ContentList is keyed by a string, so the id "new" loads back as is; with no item ids
        // sent, its item list is empty, not null.
        ContentList list = JacksonHelper.getObjectMapper().readValue("{\"id\":\"new\",\"title\":\"New\"}", ContentList.class);
        ContentListAbstract.insertInDb(new ContentList[]{list});
        assertEquals("New", App.mDaoSession.getContentListDao().load("new").getTitle());
        assertTrue(ContentListAbstract.getContentListItems("new").isEmpty());
    }

    @Test
    public void upgradeKeepsRowsAndAddsMissingTables() {
        // DevOpenHelper creates the current schema in old.db. Dropping GROUP_SHARE and lowering
        // the version by one mimics a database from the previous version that lacks that table.
        SQLiteDatabase old = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "old.db", null).getWritableDatabase();
        new DaoMaster(old).newSession().getContentDao().insert(new Content(5L));
        old.execSQL("DROP TABLE GROUP_SHARE");
        old.setVersion(DaoMaster.SCHEMA_VERSION - 1);
        // Closing before reopening makes the upgrade helper see the lower version and run its
        // upgrade.
        old.close();

        SQLiteDatabase upgraded = new DatabaseUpgradeHelper(RuntimeEnvironment.getApplication(), "old.db", null).getWritableDatabase();
        DaoSession session = new DaoMaster(upgraded).newSession();
        // The content row survives the upgrade, and counting GROUP_SHARE would throw
        // SQLiteException if the table had not been recreated.
        assertEquals(1, session.getContentDao().count());
        assertEquals(0, session.getGroupShareDao().count());
    }
}
