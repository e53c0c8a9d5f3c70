/*
 * Facebook SDK broadcast receiver for the outcome of a share app call; it only logs success or
 * failure and passes nothing back to the app.
 */
package com.eldebex.Other;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookBroadcastReceiver;

public class ShareFacebookBroadcastReceiver extends FacebookBroadcastReceiver {

	@Override
	protected void onSuccessfulAppCall(String appCallId, String action, Bundle extras)
	{
		Log.wtf("ShareFacebookBroadcastReceiver", "Posted Succesfull");
	}
	@Override
	protected void onFailedAppCall(String appCallId, String action,Bundle extras)
	{
		Log.wtf("ShareFacebookBroadcastReceiver", "Posted Fail");
	}
}
