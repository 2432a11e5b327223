/*
 * Fetches the shares made with the signed-in user, stores them locally and reports the result on
 * the event bridge. getShares saves the query map and the initial flag in fields and starts the
 * asynchronous request, and the shared callback reads those fields when the reply arrives. On
 * success, one transaction may first clear received shares, their items and all group shares, then
 * writes shares, items, users, group shares and content. The content is reloaded from the database
 * and posted in a SuccessEvent. On failure the error is logged and an ErrorEvent is posted
 * instead.
 */
package ca.zalvorio.hattrick.api.share;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.GroupShareDao;
import ca.zalvorio.hattrick.data.gen.ShareDao;
import ca.zalvorio.hattrick.data.gen.SharedItem;
import ca.zalvorio.hattrick.data.gen.SharedItemDao;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.EventBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SharedWithMeCall extends ContentCall {
    private static final String TAG = SharedWithMeCall.class.getSimpleName();
    /**
     * Query map from the latest getShares call, never null once set; it is echoed back in the
     * SuccessEvent.
     */
    private Map<String, String> mQueryParams;
    private boolean mInitial = false;

    public SharedWithMeCall(EventBridge eb) {
        super(eb);
    }

    /**
     * One callback serves every request from this instance, so a second getShares before the first
     * reply changes the flag and map that reply uses.
     */
    private Callback<SharesDeserializer.SharesResponse> sharesCallback =
            new Callback<SharesDeserializer.SharesResponse>() {
        @Override
        public void success(final SharesDeserializer.SharesResponse shareResponse, Response response) {
            final List<Content> contents = shareResponse.getContents();
            // All clearing and inserting happen in one transaction, so a failure partway through
            // does not leave a half-cleared set of received shares.
            App.mDaoSession.runInTx(new Runnable() {
                @Override
                public void run() {
                    ShareDao shareDao = App.mDaoSession.getShareDao();
                    SharedItemDao sharedItemDao = App.mDaoSession.getSharedItemDao();
                    GroupShareDao groupShareDao = App.mDaoSession.getGroupShareDao();
                    // Only an initial call clears stored data; otherwise the reply's rows are
                    // added or replaced by key.
                    if (mInitial) {
                        // Ids of the signed-in user's team memberships, used to find items shared
                        // with that user.
                        List<Long> teamIds = new ArrayList<>();
                        User u = User.getSignedInUser();
                        for (TeamMembership tm: u.getTeamMembershipList()) {
                            teamIds.add(tm.getId());
                        }

                        // Deletes every stored Share whose sender is someone other than the
                        // signed-in user.
                        shareDao.deleteInTx(shareDao.queryBuilder()
                                .where(ShareDao.Properties.SenderId.notEq(u.getId()))
                                .list());

                        // Remove all SharedItems whose TM id is in the above list - these items
                        // are shared with the current user
                        List<SharedItem> sis = sharedItemDao
                                .queryBuilder()
                                .where(SharedItemDao.Properties.TeamMembershipId.in(teamIds))
                                .list();

                        // Store ID of every Content item that are shared with current user
                        // These items should be deleted from the Content table
                        Set<Long> orphans = new HashSet<>();
                        for (SharedItem si: sis) {
                            orphans.add(si.getContentId());
                        }
                        sharedItemDao.deleteInTx(sis);
                        // Group shares are cleared without any filter, so an initial load removes
                        // every stored group share, not only those tied to the deleted items.
                        groupShareDao.deleteAll();

                        // Runs after the shared items are deleted, so the removed rows no longer
                        // point at these content ids.
                        ContentAbstract.cleanupOrphans(new ArrayList<>(orphans));
                    }
                    // Shares and items go in before the content that they reference;
                    // insertOrReplace overwrites rows with matching keys instead of duplicating
                    // them.
                    shareDao.insertOrReplaceInTx(shareResponse.getShares());
                    sharedItemDao.insertOrReplaceInTx(shareResponse.getSharedItems());
                    // The reply's users are stored as well, which the sent-shares call does not
                    // do.
                    App.mDaoSession.getUserDao().insertOrReplaceInTx(shareResponse.getUsers());
                    groupShareDao.insertOrReplaceInTx(shareResponse.getGroupShares());
                    ContentAbstract.insertContentItemsInDb(contents);
                }
            });

            // Each returned content row is reloaded by id after the transaction, so listeners get
            // the stored rows in the reply's order.
            ContentDao contentDao = App.mDaoSession.getContentDao();
            List<Content> contentResponse = new ArrayList<>();
            for (Content c: contents) {
                contentResponse.add(contentDao.load(c.getId()));
            }
            shareResponse.setContents(contentResponse);
            // Posted only after the transaction has finished, so the data it refers to is
            // committed.
            mEventBridge.post(new SuccessEvent(mQueryParams, shareResponse));
        }

        @Override
        public void failure(RetrofitError error) {
            // A failed request leaves the database unchanged.
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(new ContentCall.ErrorEvent(error));
        }
    };
    /**
     * Get all of the shares that have been made with the user
     *
     * @param queryParams Query Parameters
     * @param initial whether previously stored shares with the user should be cleared first
     */
    public void getShares(Map<String, String> queryParams, boolean initial) {
        // A null map becomes an empty one for the event, while the request itself still receives
        // the argument as passed.
        mQueryParams = (queryParams == null ? new HashMap<String, String>() : queryParams);
        mInitial = initial;
        HatTrickApiFactory.getApi().getSharedWithMe(queryParams, sharesCallback);
    }
}
