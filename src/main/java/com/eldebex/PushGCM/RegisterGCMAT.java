/*
 * Runs GCM registration on a background thread and reports on the main thread. On success the id
 * is logged, saved through setRegId and passed to done; on failure the caught exception's message
 * goes to error.
 */
package com.eldebex.PushGCM;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eldebex.Other.UniversalConstants;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registers this device for push messages from the project in Config and stores the registration
 * id in UniversalConstants before handing it to the callback, where getRegId finds it.
 */
public class RegisterGCMAT extends AsyncTask<Void, Void, String> {

    private Context context;
    private RegisterGCMCallback callback;
    private String error;

    public RegisterGCMAT(Context context, RegisterGCMCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return GoogleCloudMessaging.getInstance(context).register(Config.GOOGLE_PROJECT_ID);
        } catch (Exception e) {
            // The message is kept in a field because doInBackground can only return the id;
            // onPostExecute takes a null return as failure.
            error = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String regId) {
        if (regId != null) {
            Log.wtf("RegisterGCMAT", "regId: " + regId);
            UniversalConstants.getInstance().setRegId(regId);
            callback.done(regId);
        } else {
            // Concatenating with "" turns a null message into the text "null" instead of passing
            // null on.
            callback.error("" + error);
        }
    }
}
