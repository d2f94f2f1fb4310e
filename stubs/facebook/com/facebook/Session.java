/*
 * Stand-in for the Facebook SDK 3 Session (no sign-in service here): a session opens at once with
 * the permissions asked for, and keeps the photos uploaded through it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private static Session active;

    private SessionState state = SessionState.CREATED;

    private final List<String> permissions = new ArrayList<String>();

    private final List<byte[]> photos = new ArrayList<byte[]>();

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
            StatusCallback callback) {
        // The session opens at once with no permissions, and allowLoginUI and the fragment are
        // ignored, whereas the SDK shows its login UI when needed and, with login UI not allowed
        // and no cached token, returns null without opening.
        if (active == null) {
            active = new Session(activity);
        }
        active.open(new ArrayList<String>(), callback);
        return active;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    /** The photos uploaded through this session, in order. */
    public List<byte[]> getUploadedPhotos() {
        return photos;
    }

    public void openForPublish(OpenRequest request) {
        // Grants the asked permissions at once and calls back before returning, where the SDK asks
        // the user through its login dialog.
        open(request.permissions, request.callback);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Always false in this stub, whereas the SDK's version handles its login activity's result
        // and returns true when it did.
        return false;
    }

    private void open(List<String> asked, StatusCallback callback) {
        for (String permission : asked) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        state = SessionState.OPENED;
        if (callback != null) {
            callback.call(this, state, null);
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {

        private List<String> permissions = new ArrayList<String>();

        private StatusCallback callback;

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
