/*
 * Posts the current mail and password together with the new ones, then maps JsonPostAT's reply
 * code onto the callback. newMail is kept for the success path.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.content.Context;

import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.ChangeDatasCallback;
import com.eldebex.REST_API.ResponseCodes;

/**
 * Changes the account's mail or password; the current mail and password identify it. 103 is
 * done and the new mail is written to the local profile; 40, a wrong password, and the other codes
 * go to error(int).
 */
public class ChangeDatasAT extends JsonPostAT {
	private String newMail;
	private ChangeDatasCallback callback;

	public ChangeDatasAT(String oldMail, String password, String authToken, String newMail, String newPassword,
			ChangeDatasCallback callback, Context context) {
		super(R.string.rest_change_datas, context, "restToken", authToken, "email", oldMail, "password", password,
				"newEmail", newMail, "newPassword", newPassword);
		this.newMail = newMail;
		this.callback = callback;
	}

	@Override
	protected void onMessage(int message) {
		if (message == ResponseCodes.CHANGE_EMAIL_SUCCESFULLY_CHANGED_DATA) {
			// With a null or empty new mail the local profile is left as it is. Otherwise the
			// logged-in user's DB row gets the new mail before done() runs, so the callback
			// already sees it.
			if (newMail != null && !newMail.isEmpty()) {
				UniversalConstants universalConstants = UniversalConstants.getInstance();
				universalConstants.DB.updateEmail(universalConstants.getUserId(), newMail);
			}
			callback.done();
		} else {
			// Every other code (user, installation or entity missing, 42, ...) goes to the
			// caller as it is.
			callback.error(message);
		}
	}

	@Override
	protected void onError(String text) {
		// Failures that arrive as text instead of a reply code go to the string overload of error.
		callback.error(text);
	}
}
