// Stand-in for the Facebook SDK 3 FacebookBroadcastReceiver: hands the Facebook app's call
// results (action com.facebook.platform.AppCallResultBroadcast) to the two hooks.
package com.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FacebookBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String appCallId = intent.getStringExtra("com.facebook.platform.protocol.CALL_ID");
        String action = intent.getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION");
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        // Unlike the SDK, which ignores a broadcast with no call id or no action, this stub calls
        // a hook even when either is null.
        if (extras.containsKey("com.facebook.platform.status.ERROR_TYPE")) {
            onFailedAppCall(appCallId, action, extras);
        } else {
            onSuccessfulAppCall(appCallId, action, extras);
        }
    }

    protected void onSuccessfulAppCall(String appCallId, String action, Bundle extras) {
    }

    protected void onFailedAppCall(String appCallId, String action, Bundle extras) {
    }
}
