// Stand-in for the Facebook SDK 3 Request: the "me" request answers with the session's
// signed-in user, on the main thread, as the SDK's asynchronous requests do.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * No Graph call is made, and nothing is returned, unlike the SDK's task; a closed session
     * gives a null user and an error-free Response.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (session != null && session.isOpened()) {
                    callback.onCompleted(Session.signedInUser(), new Response());
                } else {
                    callback.onCompleted(null, new Response());
                }
            }
        });
    }
}
