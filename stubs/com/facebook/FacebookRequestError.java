// Stand-in for the Facebook SDK (no sign-in service: the session is never open).
package com.facebook;

/**
 * Holds only a message, unlike the SDK class, which also carries error codes.
 */
public class FacebookRequestError {
    private final String mErrorMessage;

    public FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
