/*
 * Sets or clears a content item's favourite flag optimistically. It updates the copy in the main
 * database and the copy in the local database, adjusts the stored favourite count, then sends a
 * set or unset request. On failure the callback restores the old flag in both copies, reverts the
 * count, posts an ErrorEvent with the old value and id, and passes the error to
 * Util.handleNetworkError. The instance fields hold the values from the latest call, while each
 * callback keeps its own copy.
 */
package ca.zalvorio.hattrick.api;

import android.content.SharedPreferences;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.util.Util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SetFavouriteCall {

    private static final String TAG = SetFavouriteCall.class.getSimpleName();

    private EventBridge mEventBridge;
    private long mContentId;
    private ContentAbstract mContent;
    /**
     * If the content is in neither database, this is false.
     */
    private boolean mOldValue;

    /**
     * Each request gets its own callback holding that request's id, content and old value, so a
     * later call on this instance does not change what an earlier failure rolls back.
     */
    private Callback<SetFavouriteResponse> setFavouriteCallback(final long contentId,
            final ContentAbstract content, final boolean oldValue) {
        return new Callback<SetFavouriteResponse>() {
            @Override
            public void success(SetFavouriteResponse setFavouriteResponse, Response response) {
                mEventBridge.post(SuccessEvent.create());
            }

            @Override
            public void failure(RetrofitError error) {
                LogHelper.e(TAG, "error from retrofit " + error);

                // Roll back the favourite to its old value
                if (content != null) {
                    // Reverts the count only if the flag still differs from the old value.
                    // Example: old false, set to true moved the count from 3 to 4; on failure the
                    // flag reads true, so incrementFavourite(false) brings it back to 3.
                    if (content.getFavourite() != oldValue) {
                        incrementFavourite(oldValue);
                    }
                    content.saveFavourite(oldValue);
                }

                // Loaded again at failure time, so the rollback works on the row as it is now, not
                // on the object read when the request was sent.
                Content localContent = App.mLocalDaoSession.getContentDao().load(contentId);
                if (localContent != null) {
                    // The counter is rolled back only once: through content when it was loaded,
                    // otherwise through the local copy.
                    if (content == null) {
                        if (localContent.getFavourite() != oldValue) {
                            incrementFavourite(oldValue);
                        }
                    }
                    localContent.saveFavourite(oldValue);
                }

                // The event carries the id and the old value, so listeners can restore their
                // state.
                mEventBridge.post(ErrorEvent.create(error, oldValue, contentId));
                Util.handleNetworkError(null, error, false);
            }
        };
    }

    public SetFavouriteCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    /**
     * The old value comes from the main copy when it exists, otherwise from the local copy,
     * otherwise false. Example: no main copy and a local copy marked true, called with false,
     * gives an old value of true and lowers the count by 1.
     */
    public void setFavourite(long id, boolean favour) {
        mContentId = id;
        mOldValue = false;

        mContent = App.mDaoSession.getContentDao().load(id);
        if (mContent != null) {
            mOldValue = mContent.getFavourite();
            mContent.saveFavourite(favour);
        }

        Content localContent = App.mLocalDaoSession.getContentDao().load(id);
        if (localContent != null) {
            if (mContent == null) {
                mOldValue = localContent.getFavourite();
            }
            localContent.saveFavourite(favour);
        }


        // The count moves only when the flag actually changes, so favouriting an already
        // favourited item leaves it unchanged.
        if (mOldValue != favour) {
            incrementFavourite(favour);
        }

        // Setting sends an empty body to setFavourite; clearing calls unsetFavourite, which takes
        // no body.
        if (favour) {
            EmptyRequest body = new EmptyRequest();


            HatTrickApi favouriteApi = HatTrickApiFactory.getApi();
            favouriteApi.setFavourite(id, body, setFavouriteCallback(mContentId, mContent, mOldValue));
        } else {
            HatTrickApi api = HatTrickApiFactory.getApi();
            api.unsetFavourite(id, setFavouriteCallback(mContentId, mContent, mOldValue));
        }

    }

    /**
     * Reads the stored count, treating a missing value as 0, adds +1 or -1, and writes it back
     * asynchronously with apply.
     */
    private void incrementFavourite(boolean setFavourite) {
        int incr = setFavourite ? 1 : -1;
        SharedPreferences prefs = Util.getPrefs();
        prefs.edit().putInt(App.PREFS_FAVOURITE_COUNT, incr + prefs.getInt(App.PREFS_FAVOURITE_COUNT, 0)).apply();
    }

    /**
     * No fields are read from the reply, and unknown JSON fields are ignored, so any JSON object
     * body parses.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SetFavouriteResponse {
    }

    public static class SuccessEvent {

        public static SuccessEvent create() {
            return new SuccessEvent();
        }
    }

    /**
     * mOldValue is the value both copies were restored to, so a listener can reset its toggle for
     * mContentId.
     */
    public static class ErrorEvent {
        public Exception mException;
        public boolean mOldValue;
        public long mContentId;

        public ErrorEvent(Exception e, boolean oldValue, long contentId) {
            mException = e;
            mOldValue = oldValue;
            mContentId = contentId;
        }

        public static ErrorEvent create(Exception e, boolean oldValue, long contentId) {
            return new ErrorEvent(e, oldValue, contentId);
        }
    }
}
