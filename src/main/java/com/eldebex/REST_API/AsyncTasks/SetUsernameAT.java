/*
 * Posts the token, user id and new username through JsonPostAT. On the success code, the same
 * constant ChangeProfileDataAT uses, it writes the username into the local database before telling
 * the callback. That way, code run from done already reads the new name.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.content.Context;

import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.SetUsernameCallback;
import com.eldebex.REST_API.ResponseCodes;

/**
 * Gives a username to an account that has none, as after a Facebook sign-up. 103 is done and
 * the username is written to the local profile; 50, a taken username, and the other codes go to
 * error(int).
 */
public class SetUsernameAT extends JsonPostAT {
	private int userId;
	private String username;
	private SetUsernameCallback callback;

	public SetUsernameAT(String authToken, int userId, String username, SetUsernameCallback callback,
			Context context) {
		super(R.string.rest_change_username, context, "restToken", authToken, "userId", userId, "username",
				username);
		// Kept here as well because JsonPostAT keeps its pairs private, and onMessage needs them
		// for the local update.
		this.userId = userId;
		this.username = username;
		this.callback = callback;
	}

	@Override
	protected void onMessage(int message) {
		if (message == ResponseCodes.CHANGE_EMAIL_SUCCESFULLY_CHANGED_DATA) {
			// The local row changes only on success; on error(int) or error(String) the stored
			// username stays as it was.
			UniversalConstants.getInstance().DB.updateUserUsername(userId, username);
			callback.done();
		} else {
			// Every other code (user, installation or entity missing, 42, ...) goes to the
			// caller as it is.
			callback.error(message);
		}
	}

	@Override
	protected void onError(String text) {
		callback.error(text);
	}
}
