/*
 * Fetches the shares the signed-in user has sent, stores them in the local database and reports
 * the result on the event bridge. getShares saves the query map and the initial flag in fields,
 * then starts the asynchronous request. The shared callback reads those fields when the reply
 * arrives, so calling getShares again before a reply arrives changes what that reply sees. On
 * success, one transaction may clear earlier sent shares and then writes the new rows; the content
 * is reloaded from the database and posted in a SuccessEvent.
 */
package ca.zalvorio.hattrick.api.share;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentDao;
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

public class SharedByMeCall extends ContentCall {
    private static final String TAG = SharedByMeCall.class.getSimpleName();
    /**
     * Query map from the latest getShares call, never null once set; it is echoed back in the
     * SuccessEvent.
     */
    private Map<String, String> mQueryParams;
    private boolean mInitial = false;

    public SharedByMeCall(EventBridge eb) {
        super(eb);
    }

    /**
     * One callback serves every request from this instance and keeps no per-request state, so it
     * depends on mQueryParams and mInitial.
     */
    private Callback<SharesDeserializer.SharesResponse> sharesCallback =
            new Callback<SharesDeserializer.SharesResponse>() {
        @Override
        public void success(final SharesDeserializer.SharesResponse shareResponse, Response response) {
            final List<Content> contents = shareResponse.getContents();
            // Deletes and inserts run in one transaction, so a failure partway through does not
            // leave share data half cleared and half written.
            App.mDaoSession.runInTx(new Runnable() {
                @Override
                public void run() {
                    // Only an initial call wipes stored data; with initial false the reply's rows
                    // are only added or replaced by key.
                    if (mInitial) {
                        // Ids of the signed-in user's team memberships, used below to select
                        // shared items by membership.
                        List<Long> teamIds = new ArrayList<>();
                        User u = User.getSignedInUser();
                        for (TeamMembership tm: u.getTeamMembershipList()) {
                            teamIds.add(tm.getId());
                        }

                        // Removes every stored Share whose sender is the signed-in user, the set
                        // this reply refills.
                        ShareDao shareDao = App.mDaoSession.getShareDao();
                        shareDao.deleteInTx(shareDao.queryBuilder()
                                .where(ShareDao.Properties.SenderId.eq(u.getId()))
                                .list());

                        // Find all SharedItems whose TM id is not in the above list - these items
                        // belong to other users
                        List<SharedItem> sis = App.mDaoSession.getSharedItemDao()
                                .queryBuilder()
                                .where(SharedItemDao.Properties.TeamMembershipId.notIn(teamIds))
                                .list();

                        // Store ID of every Content item that belongs to them
                        // These items should be deleted from the Content table
                        Set<Long> orphans = new HashSet<>();
                        for (SharedItem si: sis) {
                            orphans.add(si.getContentId());
                        }
                        // The items go with the Share rows removed above.
                        App.mDaoSession.getSharedItemDao().deleteInTx(sis);

                        // Called after the items are deleted, so the removed rows no longer point
                        // at these content ids when they are checked.
                        ContentAbstract.cleanupOrphans(new ArrayList<>(orphans));
                    }
                    SharedItemDao sharedItemDao = App.mDaoSession.getSharedItemDao();
                    ShareDao shareDao = App.mDaoSession.getShareDao();
                    // insertOrReplace overwrites rows with the same key, so a reply that repeats
                    // stored rows does not duplicate them.
                    shareDao.insertOrReplaceInTx(shareResponse.getShares());
                    sharedItemDao.insertOrReplaceInTx(shareResponse.getSharedItems());
                    ContentAbstract.insertContentItemsInDb(contents);
                }
            });

            // Each returned content row is reloaded by id after the transaction, so the event
            // carries the stored rows in the reply's order rather than the objects parsed from
            // JSON.
            ContentDao contentDao = App.mDaoSession.getContentDao();
            List<Content> contentResponse = new ArrayList<>();
            for (Content c: contents) {
                contentResponse.add(contentDao.load(c.getId()));
            }
            shareResponse.setContents(contentResponse);
            // Posted after the transaction has finished, so listeners read committed data.
            mEventBridge.post(new SuccessEvent(mQueryParams, shareResponse));
        }

        @Override
        public void failure(RetrofitError error) {
            // On failure no stored data is touched; only the error is logged and posted.
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(new ContentCall.ErrorEvent(error));
        }
    };
    /**
     * Get all of the shares that a user has made
     *
     * @param queryParams Query Parameters
     * @param initial whether previously stored shares of the user should be cleared first
     */
    public void getShares(Map<String, String> queryParams, boolean initial) {
        // A null map becomes an empty one for the event, while the request itself still receives
        // the argument as passed.
        mQueryParams = (queryParams == null ? new HashMap<String, String>() : queryParams);
        mInitial = initial;
        HatTrickApiFactory.getApi().getSharedByMe(queryParams, sharesCallback);
    }
}
