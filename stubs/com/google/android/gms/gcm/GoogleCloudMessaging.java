// Stand-in for Google Cloud Messaging (a push service that cannot be had here): registering
// gives this install a registration id for the sender ids asked for, the same one each time.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * No network call is made: the id is generated locally and kept in private preferences under
     * the sender ids joined by commas, for example "1,2".
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0].isEmpty()) {
            throw new IOException("MISSING_SENDER");
        }
        String key = String.join(",", senderIds);
        String regId = prefs.getString(key, null);
        if (regId == null) {
            regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, regId).commit();
        }
        return regId;
    }
}
