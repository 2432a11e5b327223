package ca.zalvorio.hattrick.api.authentication;

/**
 * The body of a password reset request.
 */
public class ForgotPasswordRequest {

    public final String email;

    public ForgotPasswordRequest(String email) {
        this.email = email;
    }
}
