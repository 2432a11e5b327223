/*
 * Holds the JSON body of a failed server response: a top-level message, an error string and an
 * array of per-field errors, each with its own message. Jackson fills these through the setters,
 * and unknown properties are skipped on both classes, so extra server fields don't fail parsing.
 */
package ca.zalvorio.hattrick.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The error body the server sends with a failed request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackendError {

    private String mMessage;
    private String mError;
    /**
     * Stays null when the body has no errors array.
     */
    private FieldError[] mErrors;

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getError() {
        return mError;
    }

    public void setError(String error) {
        mError = error;
    }

    public FieldError[] getErrors() {
        return mErrors;
    }

    public void setErrors(FieldError[] errors) {
        mErrors = errors;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FieldError {
        private String mMessage;

        public String getMessage() {
            return mMessage;
        }

        public void setMessage(String message) {
            mMessage = message;
        }
    }
}
