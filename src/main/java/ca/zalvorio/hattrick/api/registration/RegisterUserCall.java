/*
 * Sends a new user's sign-up details to the server and, when the server answers, makes the
 * returned user the only current user in the local database. It then stores that user's API key
 * through the token store, identifies the user to Airship, posts a SuccessEvent on the event
 * bridge and logs an account-creation analytics event. Failures are logged and posted as an
 * ErrorEvent carrying the Retrofit error. Callers call registerUser and then listen on the bridge
 * given to the constructor for one of the two event types.
 */
package ca.zalvorio.hattrick.api.registration;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.api.user.UserCall;
import ca.zalvorio.hattrick.api.user.UserRequest;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.data.gen.UserDao;
import ca.zalvorio.hattrick.library.AuthTokenStore;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.library.airship.AirshipHelper;
import ca.zalvorio.hattrick.util.Analytics;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class handles the calls to register a new user
 */
public class RegisterUserCall {
    private static final String TAG = RegisterUserCall.class.getSimpleName();

    private EventBridge mEventBridge;

    public RegisterUserCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    /**
     * Builds a User from the form values and sends it wrapped in a UserRequest. The method returns
     * at once, and the outcome only arrives later as an event on the bridge.
     */
    public void registerUser(String firstName, String lastName, String email, String password, String state,
                             Long roleId, Long positionId, Long[] ageGroupIds) {

        User user = new User();
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setEmail(email);
        user.setState(state);
        user.setRoleId(roleId);
        user.password = password;
        user.setPositionId(positionId);
        user.ageGroupIds = ageGroupIds;

        HatTrickApiFactory.getApi().registerUser(new UserRequest(user), registerUserCallback);
    }

    /**
     * One callback serves every registerUser call on this instance, and it reads mEventBridge, so
     * all results go to the bridge passed to the constructor.
     */
    private Callback<UserCall.UserResponse> registerUserCallback = new Callback<UserCall.UserResponse>() {
        @Override
        public void success(UserCall.UserResponse userResponse, Response response) {
            // Set any existing users to not be the current user or else we can have multiple
            // users and pick up the wrong one.
            UserDao userDao = App.mDaoSession.getUserDao();
            List<User> currentUserList = userDao.queryBuilder().where(UserDao.Properties.CurrentUser.eq(true)).list();
            for (User notCurrentUser : currentUserList) {
                notCurrentUser.setCurrentUser(false);
                notCurrentUser.update();
            }

            // Save user and auth token
            User newUser = userResponse.getUser();
            // The flag is set before the insert so the stored row is already marked current.
            // insertOrReplace overwrites a row with the same key instead of failing on a
            // duplicate, so registering an id that is already stored keeps one row.
            newUser.setCurrentUser(true);
            userDao.insertOrReplace(newUser);
            // The token is stored only after the user row is saved, and the success event is
            // posted after both. Listeners reacting to it therefore find the user and token in
            // place.
            AuthTokenStore.encryptAndStoreAuthToken(newUser.apiKey);
            AirshipHelper.identifyUser(newUser.getUuid());
            mEventBridge.post(SuccessEvent.create());

            Analytics.logEvent(Analytics.Event.CREATE_ACCOUNT, null);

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
