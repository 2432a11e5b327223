package ca.zalvorio.hattrick.api.authentication;

/**
 * The body of a sign-in request.
 */
public class SignInRequest {

    public final String email;
    public final String password;

    public SignInRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
