/*
 * Fetches the signed-in user from the server and makes it the only stored user flagged as current.
 * The success callback clears that flag on every stored user, then flags the received one. It
 * clears downloads when a stored old-user uuid differs from the received one, and carries over the
 * previous user's subscription. It then saves the user and identifies it to analytics, Airship and
 * Crashlytics before posting a SuccessEvent. UserDeserializer produces the UserResponse body type.
 */
package ca.zalvorio.hattrick.api.user;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.data.gen.UserDao;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.library.airship.AirshipHelper;
import ca.zalvorio.hattrick.util.Util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserCall {
    private static final String TAG = "UserCall";

    private EventBridge mEventBridge;

    public UserCall(EventBridge eventBridge){
        mEventBridge = eventBridge;
    }

    public void getUser(){
        HatTrickApiFactory.getApi().getUser(userCallback);
    }

    private Callback<UserResponse> userCallback = new Callback<UserResponse>() {
        @Override
        public void success(UserCall.UserResponse userResponse, Response response) {
            UserDao userDao = App.mDaoSession.getUserDao();
            // Captured before the current flags are cleared below; its subscription is later
            // copied onto the received user.
            User currentUser = User.getSignedInUser();

            // set all previous saved current user to not current
            List<User> userList = userDao.queryBuilder().where(UserDao.Properties.CurrentUser.eq(true)).list();
            for(User user: userList){
                user.setCurrentUser(false);
                user.update();
            }

            User user = userResponse.getUser();
            user.setCurrentUser(true);

            String uuid = Util.getPermanentPrefs().getString(App.PERM_PREFS_SETTING_OLD_CURRENT_USER_UUID, null);
            // Downloads are cleared only when the stored uuid is non-null and differs from the
            // received user's. The stored uuid is then reset to null, so a later fetch skips this
            // step.
            if(uuid != null && !uuid.equals(user.getUuid())){
                Util.clearDownloads();
                Util.getPermanentPrefs().edit().putString(App.PERM_PREFS_SETTING_OLD_CURRENT_USER_UUID, null).apply();
            }

            if(currentUser != null){
                // The previously stored subscription overrides the one in the response; with no
                // prior user, the response's value is kept.
                user.setSubscription(currentUser.getSubscription());
            }

            userDao.insertOrReplace(user);

            user.sendParamsToAnalytics();
            AirshipHelper.identifyUser(user.getUuid());
            // Crashlytics is given the numeric id as text, while Airship is given the uuid.
            FirebaseCrashlytics.getInstance().setUserId(Long.toString(user.getId()));

            mEventBridge.post(SuccessEvent.create());
        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(ErrorEvent.create(error));
        }
    };

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserResponse {
        private User mUser;

        public UserResponse(User user) {
            mUser = user;
        }

        public User getUser() {
            return mUser;
        }

        public void setUser(User user) {
            mUser = user;
        }
    }

    public static class SuccessEvent{
        public static SuccessEvent create(){
            return new SuccessEvent();
        }
    }

    public static class ErrorEvent{
        public Exception mException;

        public ErrorEvent(Exception exception) {
            mException = exception;
        }

        public static ErrorEvent create(Exception exception){
            return new ErrorEvent(exception);
        }
    }
}
