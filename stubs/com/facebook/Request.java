// Stand-in for the Facebook SDK (no sign-in service: the session is never open).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Sends nothing: executeAsync only posts onCompleted, with an error, to the main thread.
 */
public class Request {
    private final Callback mCallback;

    private Request(Callback callback) {
        mCallback = callback;
    }

    /**
     * Session and message are ignored here, whereas the SDK builds a feed post from them.
     */
    public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
        return new Request(callback);
    }

    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(new Response(new FacebookRequestError("No Facebook service")));
            }
        });
    }

    public interface Callback {
        void onCompleted(Response response);
    }
}
