/*
 * Fetches who one article or series is shared with and, when the server reports no share, removes
 * the stale local records for that content. ShareDeserializer builds the ShareResponse and already
 * stores any returned share and shared items while parsing, so this callback acts only when the
 * share is null. getShares saves the content id in a field that the callback reads, so each
 * instance should carry one request at a time. Outcomes reach listeners as a SuccessEvent or an
 * ErrorEvent on the event bridge.
 */
package ca.zalvorio.hattrick.api.share;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.Share;
import ca.zalvorio.hattrick.data.gen.ShareDao;
import ca.zalvorio.hattrick.data.gen.SharedItem;
import ca.zalvorio.hattrick.data.gen.SharedItemDao;
import ca.zalvorio.hattrick.data.gen.TeamMembership;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.EventBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class handles getting who an object is shared with
 */
public class ContentSharesCall {
    private static final String TAG = ContentSharesCall.class.getSimpleName();

    private EventBridge mEventBridge;
    private long mContentId;

    public ContentSharesCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    /**
     * As in ContentSharedCall, anything but the article type string goes to the series endpoint,
     * and a null type throws on equals.
     */
    public void getShares(String contentType, long contentId) {
        mContentId = contentId;
        if (contentType.equals(ContentAbstract.Type.ARTICLE.typeString)) {
            HatTrickApiFactory.getApi().getArticleShares(contentId, getSharesCallback);
        } else {
            HatTrickApiFactory.getApi().getSeriesShares(contentId, getSharesCallback);

        }
    }

    private Callback<ShareResponse> getSharesCallback = new Callback<ShareResponse>() {
        @Override
        public void success(ShareResponse shareResponse, Response response) {

            // Clear the shared items list if the shared object is empty
            if (shareResponse.getShare() == null) {
                // Get a list of my team IDs
                List<Long> teamMembershipIds = new ArrayList<Long>();
                // Example: with memberships 4 and 9 and content 12, shared items of content 12 for
                // membership 7 are deleted while those for 4 and 9 stay. My own share of content
                // 12 is then deleted.
                for (TeamMembership teamMembership : User.getSignedInUser().getTeamMembershipList()) {
                    teamMembershipIds.add(teamMembership.getId());
                }

                // Delete any shared items I shouldn't see
                SharedItemDao sharedItemDao = App.mDaoSession.getSharedItemDao();
                List<SharedItem> deleteSharedItems = sharedItemDao.queryBuilder().where(
                        SharedItemDao.Properties.ContentId.eq(mContentId),
                        SharedItemDao.Properties.TeamMembershipId.notIn(teamMembershipIds)).list();
                sharedItemDao.deleteInTx(deleteSharedItems);

                // Delete my old share of this content as well.
                ShareDao shareDao = App.mDaoSession.getShareDao();
                List<Share> deleteShares = shareDao.queryBuilder().where(
                        ShareDao.Properties.SenderId.eq(User.getSignedInUser().getId()),
                        ShareDao.Properties.ContentId.eq(mContentId)).list();
                shareDao.deleteInTx(deleteShares);
            }

            // A SuccessEvent is posted whether or not anything was deleted.
            mEventBridge.post(SuccessEvent.create());

        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(ErrorEvent.create(error));
        }
    };

    /**
     * Unknown JSON properties are ignored on this type; mShare is null when the response carried
     * no share.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShareResponse {

        private Share mShare;

        public ShareResponse(Share share) {
            mShare = share;
        }

        public Share getShare() {
            return mShare;
        }

        public void setShare(Share share) {
            mShare = share;
        }
    }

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
