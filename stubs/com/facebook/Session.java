// Stand-in for the Facebook SDK 3 Session (a sign-in service that cannot be had here).
// The signed-in account is whatever signIn() was last given (a test's own call, or the
// facebook.user system property holding the user's JSON); with none, the session does not open.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static GraphUser signedInUser;
    private static Session activeSession;

    private final SessionState state;

    private Session(SessionState state) {
        this.state = state;
    }

    /** Sets the account that the next session opens with; null signs out. */
    public static void signIn(GraphUser user) {
        signedInUser = user;
    }

    static GraphUser signedInUser() {
        if (signedInUser == null && System.getProperty("facebook.user") != null) {
            try {
                signedInUser = new GraphUser(new JSONObject(System.getProperty("facebook.user")));
            } catch (JSONException e) {
                throw new IllegalArgumentException("facebook.user is not a JSON object", e);
            }
        }
        return signedInUser;
    }

    /**
     * The permissions and allowLoginUI are ignored here, and this method always returns a session
     * and calls back; the SDK instead returns null without any callback when login UI is
     * disallowed and no cached token exists.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
                                            List<String> permissions, final StatusCallback callback) {
        final Session session = new Session(signedInUser() != null ? SessionState.OPENED
                : SessionState.CLOSED_LOGIN_FAILED);
        activeSession = session;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.call(session, session.state, session.isOpened() ? null
                        : new FacebookException("No Facebook account is signed in"));
            }
        });
        return session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    /** The stand-in shows no login screen of its own, so no result is ever its own. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
