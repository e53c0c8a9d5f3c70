// Stand-in for the Facebook SDK 3 WebDialog (Facebook's own web UI, not rebuilt here). show()
// publishes at once for the open session: a feed story gets a post_id, an app request a
// request id, and both are kept in published(); without an open session it completes with
// an error.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain class here, while the SDK's WebDialog is a Dialog the user sees and answers.
 */
public class WebDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private static final List<Bundle> published = new ArrayList<Bundle>();

    private final Session session;
    private final Bundle params;
    private final String idKey;
    private final OnCompleteListener listener;

    private WebDialog(Session session, Bundle params, String idKey, OnCompleteListener listener) {
        this.session = session;
        this.params = params;
        this.idKey = idKey;
        this.listener = listener;
    }

    /** What the dialogs have published so far, in order. */
    public static List<Bundle> published() {
        return published;
    }

    public void show() {
        // No web view is shown: the result arrives on the next main-loop turn without any user
        // action, whereas the SDK waits for the user to post, send or cancel.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (session == null || !session.isOpened()) {
                    listener.onComplete(null, new FacebookException("Session is not open"));
                    return;
                }
                Bundle values = new Bundle(params);
                synchronized (published) {
                    values.putString(idKey, idKey + "_" + (published.size() + 1));
                    published.add(values);
                }
                listener.onComplete(values, null);
            }
        });
    }

    public static class Builder<T extends Builder<T>> {
        private final Session session;
        private final Bundle params;
        private final String idKey;
        private OnCompleteListener listener;

        Builder(Session session, Bundle params, String idKey) {
            this.session = session;
            this.params = params;
            this.idKey = idKey;
        }

        @SuppressWarnings("unchecked")
        public T setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return (T) this;
        }

        public WebDialog build() {
            return new WebDialog(session, params, idKey, listener);
        }
    }

    public static class FeedDialogBuilder extends Builder<FeedDialogBuilder> {
        /**
         * The context is unused here because nothing is drawn.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            super(session, params, "post_id");
        }
    }

    public static class RequestsDialogBuilder extends Builder<RequestsDialogBuilder> {
        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            super(session, params, "request");
        }
    }
}
