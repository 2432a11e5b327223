/*
 * Changes the signed-in user's password, email or profile on the server. Email and profile edits
 * are written to the local database first and undone if the request fails. Each call copies the
 * user into mOldUser before editing, and the profile update also saves the user's previous
 * age-group links in mOldAgeGroups. The update callback stores the returned user on success, or
 * restores the saved links and user row on failure. The snapshots live in fields, so a second call
 * made before the first answers overwrites them.
 */
package ca.zalvorio.hattrick.api.user;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.data.gen.UserDao;
import ca.zalvorio.hattrick.data.gen.UserToAgeGroup;
import ca.zalvorio.hattrick.data.gen.UserToAgeGroupDao;
import ca.zalvorio.hattrick.library.EventBridge;

import java.util.List;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UpdateUserCall {
    private static final String TAG = "UpdateUserCall";

    private EventBridge mEventBridge;

    private User mOldUser;
    private List<UserToAgeGroup> mOldAgeGroups;

    public UpdateUserCall(EventBridge eventBridge){
        mEventBridge = eventBridge;
    }

    public void changePassword(String currentPassword, String newPassword){
        User user = User.getSignedInUser();
        // The password fields are set only on the in-memory user sent in the request; no local row
        // is written here.
        mOldUser = User.copy(user);

        user.currentPassword = currentPassword;
        user.password = newPassword;
        UserRequest request = new UserRequest(user);
        HatTrickApiFactory.getApi().changePassword(request, changePasswordCallback);
    }

    public void updateUser(String newEmail, String currentPassword){
        User user = User.getSignedInUser();
        mOldUser = User.copy(user);
        // No age-group links change here, so a failure restores none.
        mOldAgeGroups = null;

        user.currentPassword = currentPassword;
        user.setEmail(newEmail);
        // The edit is stored locally before the request; the failure callback writes mOldUser back
        // over it.
        user.update();

        UserRequest request = new UserRequest(user);
        HatTrickApiFactory.getApi().updateUser(request, updateUserCallback);
    }

    public void updateUser(String firstName, String lastName, String state, Long roleId, Long positionId, Long[] ageGroupIds){
        User user = User.getSignedInUser();
        mOldUser = User.copy(user);

        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setState(state);

        user.setRoleId(roleId);
        user.setPositionId(positionId);
        user.ageGroupIds = ageGroupIds;

        UserToAgeGroupDao userToAgeGroupDao = App.mDaoSession.getUserToAgeGroupDao();
        // Kept so the failure callback can reinsert exactly these rows after deleting the ones
        // inserted below.
        mOldAgeGroups = userToAgeGroupDao.queryBuilder().where(UserToAgeGroupDao.Properties.UserId.eq(user.getId())).list();
        userToAgeGroupDao.deleteInTx(mOldAgeGroups);
        if(ageGroupIds != null){
            for(Long ageGroupId: ageGroupIds){
                // For example, ageGroupIds {2, 9} for user 4 inserts the links (4, 2) and (4, 9).
                UserToAgeGroup ageUserToAgeGroup = new UserToAgeGroup(user.getId().longValue(), ageGroupId.longValue(), null);
                userToAgeGroupDao.insert(ageUserToAgeGroup);
            }
        } else {
            // A null list is sent to the server as an empty array, and locally the user is left
            // with no links after the delete above.
            user.ageGroupIds = new Long[0];
        }
        user.update();

        UserRequest request = new UserRequest(user);
        HatTrickApiFactory.getApi().updateUser(request, updateUserCallback);
    }

    private final ResponseCallback changePasswordCallback = new ResponseCallback() {
        @Override
        public void success(Response response) {
            // A password change wrote no local row, so nothing is saved or restored here.
            mEventBridge.post(SuccessEvent.create());
        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(ErrorEvent.create(error));
        }
    };

    private Callback<UserCall.UserResponse> updateUserCallback = new Callback<UserCall.UserResponse>() {
        @Override
        public void success(UserCall.UserResponse userResponse, Response response) {
            // A null body is tolerated: the local row then keeps the edits made before the
            // request, and only the event is posted.
            if(userResponse != null){
                UserDao userDao = App.mDaoSession.getUserDao();
                User user = userResponse.getUser();
                // The returned user is flagged current and overwrites the stored row with the same
                // key.
                user.setCurrentUser(true);
                userDao.insertOrReplace(user);
            }
            mEventBridge.post(SuccessEvent.create());
        }

        @Override
        public void failure(final RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            // Restore the local age groups and user that were changed before the request
            if(mOldAgeGroups != null){
                UserToAgeGroupDao userToAgeGroupDao = App.mDaoSession.getUserToAgeGroupDao();
                // Looked up by mOldUser's id because the links now in the table are the ones the
                // update inserted.
                List<UserToAgeGroup> newAgeGroups = userToAgeGroupDao.queryBuilder().where(UserToAgeGroupDao.Properties.UserId.eq(mOldUser.getId())).list();
                userToAgeGroupDao.deleteInTx(newAgeGroups);
                userToAgeGroupDao.insertInTx(mOldAgeGroups);
            }

            App.mDaoSession.getUserDao().insertOrReplace(mOldUser);
            mEventBridge.post(ErrorEvent.create(error));
        }
    };

    public static class ErrorEvent{
        public Exception mException;

        public ErrorEvent(Exception exception) {
            mException = exception;
        }

        public static ErrorEvent create(Exception exception){
            return new ErrorEvent(exception);
        }
    }

    public static class SuccessEvent{
        public static SuccessEvent create(){
            return new SuccessEvent();
        }
    }
}
