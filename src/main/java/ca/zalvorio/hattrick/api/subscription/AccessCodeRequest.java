/*
 * Holds the single access code that is sent as the body of the access-code API request.
 */
package ca.zalvorio.hattrick.api.subscription;

public class AccessCodeRequest {
    public final String code;

    public AccessCodeRequest(String code) {
        this.code = code;
    }
}
