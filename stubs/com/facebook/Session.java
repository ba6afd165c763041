// Stand-in for the Facebook SDK (no sign-in service: the session is never open).
package com.facebook;

import android.app.Activity;

import java.util.Collections;
import java.util.List;

public class Session {
    private static final Session sActiveSession = new Session();

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public boolean isOpened() {
        return false;
    }

    public List<String> getPermissions() {
        return Collections.emptyList();
    }

    /**
     * Does nothing here; the SDK starts a dialog asking the user for the extra permissions.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }
    }
}
