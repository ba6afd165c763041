// Stand-in for the Facebook SDK (no sign-in service: the session is never open).
package com.facebook;

/**
 * Holds only an error, unlike the SDK's Response, which also carries the returned graph object.
 */
public class Response {
    private final FacebookRequestError mError;

    Response(FacebookRequestError error) {
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}
