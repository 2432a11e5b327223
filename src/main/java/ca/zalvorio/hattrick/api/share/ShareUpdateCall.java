/*
 * Creates, updates or removes the signed-in user's share of one article or series on the server,
 * and mirrors a removal in the local tables. updateShare chooses the request: if the content is
 * already shared by me and my share is stored, an empty selection deletes the share and a
 * non-empty one updates it; otherwise a new share is created. The choice is kept in mShare,
 * mIsDelete and mContentId, which the single callback reads afterwards, so an instance should run
 * one update at a time. Results are posted to the event bridge as a SuccessEvent or an ErrorEvent.
 */
package ca.zalvorio.hattrick.api.share;

import android.text.TextUtils;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.Share;
import ca.zalvorio.hattrick.data.gen.ShareDao;
import ca.zalvorio.hattrick.data.gen.SharedItem;
import ca.zalvorio.hattrick.data.gen.SharedItemDao;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.util.Analytics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class handles changing who an object is shared with
 */
public class ShareUpdateCall {
    private static final String TAG = ShareUpdateCall.class.getSimpleName();

    private EventBridge mEventBridge;
    private Share mShare;
    private boolean mIsDelete;
    private long mContentId;

    public ShareUpdateCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    /**
     * Examples: for content shared by me, selection {3, 7} sends an update of my share and an
     * empty selection sends a delete. For content not shared by me, a create is sent even with an
     * empty selection.
     */
    public void updateShare(String contentType, long contentId, Set<Long> selectedTeamMembershipIds) {

        mContentId = contentId;
        // Set again below only for a delete, so an earlier delete on this instance does not carry
        // over.
        mIsDelete = false;

        // The request is built up front for the create and update paths.
        ShareRequest shareRequest = new ShareRequest(new ShareUpdateBody(contentType, contentId, selectedTeamMembershipIds));

        if (Content.isContentSharedByMe(contentId)) {
            ShareDao shareDao = App.mDaoSession.getShareDao();
            Share myShare = shareDao.queryBuilder().where(
                    ShareDao.Properties.ContentId.eq(contentId),
                    ShareDao.Properties.SenderId.eq(User.getSignedInUser().getId())).unique();
            // Without a stored share there is no id for the delete or update endpoints. In that
            // case no request is sent, and only an ErrorEvent with the generic error string is
            // posted.
            if (myShare != null) {
                mShare = myShare;
                if (selectedTeamMembershipIds.size() == 0) {
                    mIsDelete = true;
                    HatTrickApiFactory.getApi().deleteShare(mShare.getId(), updateShareCallback);
                } else {
                    HatTrickApiFactory.getApi().updateShare(mShare.getId(), shareRequest, updateShareCallback);
                }
            } else {
                // My share of this content is not stored locally
                mEventBridge.post(ErrorEvent.create(new Exception(App.sAppContext.getString(R.string.generic_error))));
            }

        } else {
            // mShare is left untouched here; because mIsDelete is false, the callback does not act
            // on it.
            HatTrickApiFactory.getApi().createShare(shareRequest, updateShareCallback);
        }
    }

    private Callback<ContentSharesCall.ShareResponse> updateShareCallback = new Callback<ContentSharesCall.ShareResponse>() {
        @Override
        public void success(ContentSharesCall.ShareResponse shareResponse, Response response) {

            // Both conditions are checked because mShare can still hold a share from an earlier
            // call on this instance; mIsDelete alone marks this call as a delete.
            if (mIsDelete && mShare != null) {
                // Delete the shared items
                SharedItemDao sharedItemDao = App.mDaoSession.getSharedItemDao();

                // Shared items are removed by share id before the share row itself.
                List<SharedItem> deleteSharedItems = sharedItemDao.queryBuilder().where(SharedItemDao.Properties.ShareId.eq(mShare.getId())).list();
                sharedItemDao.deleteInTx(deleteSharedItems);

                // Delete the share
                mShare.delete();
            }

            // The analytics event is logged only for creates and updates, and only when the
            // content is stored locally; load returns null otherwise.
            Content content = App.mDaoSession.getContentDao().load(mContentId);
            if (content != null && !mIsDelete) {
                Analytics.logEvent(Analytics.Event.CONTENT_SHARE, Analytics.createContentBundle(content));
            }

            // Posted after any local deletion, so listeners see the updated tables.
            mEventBridge.post(SuccessEvent.create());

        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(ErrorEvent.create(error));
        }
    };

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShareUpdateBody {
        @JsonProperty("shareable_type")
        String mType;

        @JsonProperty("shareable_id")
        long mId;

        @JsonProperty("team_membership_ids")
        String mMemberIds;

        /**
         * TextUtils.join turns the set into one comma-separated string in the set's iteration
         * order; for example, {3, 7} becomes "3,7".
         */
        public ShareUpdateBody(String contentType, long contentid, Set<Long> selectedTeamMembershipIds) {
            mType = contentType;
            mId = contentid;
            mMemberIds = TextUtils.join(",", selectedTeamMembershipIds);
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
