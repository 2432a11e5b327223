/*
 * Fetches who has shared one article or series and reconciles the local share tables with the
 * answer. getShares records the content id in a field and picks the article or series endpoint;
 * the success callback then uses that field to scope its deletions, so one instance should have
 * only one request in flight at a time. When the response lists no shared items or no group
 * shares, local rows for the content are pruned; everything the response does contain is then
 * inserted or replaced. A SuccessEvent or an ErrorEvent is posted at the end.
 */
package ca.zalvorio.hattrick.api.share;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.GroupShare;
import ca.zalvorio.hattrick.data.gen.GroupShareDao;
import ca.zalvorio.hattrick.data.gen.Share;
import ca.zalvorio.hattrick.data.gen.ShareDao;
import ca.zalvorio.hattrick.data.gen.SharedItem;
import ca.zalvorio.hattrick.data.gen.SharedItemDao;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.EventBridge;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class handles getting who has shared a content
 */
public class ContentSharedCall {
    private static final String TAG = ContentSharedCall.class.getSimpleName();

    private EventBridge mEventBridge;
    private long mContentId;

    public ContentSharedCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    /**
     * Any type string other than the article one goes to the series endpoint, including an unknown
     * value. contentType must not be null, since equals is called on it.
     */
    public void getShares(String contentType, long contentId) {
        mContentId = contentId;
        if (contentType.equals(ContentAbstract.Type.ARTICLE.typeString)) {
            HatTrickApiFactory.getApi().getArticleShared(contentId, getSharesCallback);
        } else {
            HatTrickApiFactory.getApi().getSeriesShared(contentId, getSharesCallback);
        }
    }

    private Callback<SharesDeserializer.SharesResponse> getSharesCallback = new Callback<SharesDeserializer.SharesResponse>() {
        @Override
        public void success(SharesDeserializer.SharesResponse sharesResponse, Response response) {

            ShareDao shareDao = App.mDaoSession.getShareDao();
            SharedItemDao sharedItemDao = App.mDaoSession.getSharedItemDao();

            // Check if we have any shared items, if we don't then this content is no longer shared with us
            if (sharesResponse.getSharedItems().size() == 0) {
                // Get a list of my team IDs

                List<Long> teamMembershipIds = new ArrayList<Long>();
                // Example: with team memberships 4 and 9 and content id 12, the queries below
                // delete shared items of content 12 whose team membership is 4 or 9, and shares of
                // content 12 sent by anyone other than me.
                for (TeamMembership teamMembership : User.getSignedInUser().getTeamMembershipList()) {
                    teamMembershipIds.add(teamMembership.getId());
                }

                // Delete any shared items I shouldn't see
                List<SharedItem> filteredSharedItems = sharedItemDao.queryBuilder().where(
                        SharedItemDao.Properties.ContentId.eq(mContentId),
                        SharedItemDao.Properties.TeamMembershipId.in(teamMembershipIds)).list();
                sharedItemDao.deleteInTx(filteredSharedItems);

                // Delete the old share I shouldn't see either.
                List<Share> filteredShares = shareDao.queryBuilder().where(
                        ShareDao.Properties.SenderId.notEq(User.getSignedInUser().getId()),
                        ShareDao.Properties.ContentId.eq(mContentId)).list();
                // My own share of the content is kept, because the query excludes my sender id.
                shareDao.deleteInTx(filteredShares);
            }

            // If no group is shared, delete all the group shares
            GroupShareDao groupShareDao = App.mDaoSession.getGroupShareDao();
            // Group shares are cleared by content id alone, with no sender or team filter.
            if (sharesResponse.getGroupShares().size() == 0) {
                List<GroupShare> groupShares = groupShareDao.queryBuilder().where(GroupShareDao.Properties.ContentId.eq(mContentId)).list();
                groupShareDao.deleteInTx(groupShares);
            }

            // Insert shares and shared items that are new or replace those that have been updated.
            shareDao.insertOrReplaceInTx(sharesResponse.getShares());
            // These run even after the pruning above. Empty lists store nothing, and rows already
            // present with the same key are overwritten rather than duplicated.
            sharedItemDao.insertOrReplaceInTx(sharesResponse.getSharedItems());
            groupShareDao.insertOrReplaceInTx(sharesResponse.getGroupShares());

            // Posted only after all database writes, so listeners can reload from the tables.
            mEventBridge.post(SuccessEvent.create());
        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(ErrorEvent.create(error));
        }
    };


    public static class SuccessEvent {

        public static SuccessEvent create() {
            return new SuccessEvent();
        }
    }
    public static class ErrorEvent {

        public Exception mException;

        public ErrorEvent(Exception exception) {
            mException = exception;
        }

        public static ErrorEvent create(Exception exception) {
            return new ErrorEvent(exception);
        }
    }
}
