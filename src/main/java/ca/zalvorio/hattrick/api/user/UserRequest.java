/*
 * Wraps a User so that UserSerializer can write it under a user key.
 */
package ca.zalvorio.hattrick.api.user;

import ca.zalvorio.hattrick.data.gen.User;

public class UserRequest {
    User mUser;

    public UserRequest(User user){
        mUser = user;
    }
}
