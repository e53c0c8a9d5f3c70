/*
 * Sends the new name, gender flag and birth date, together with the mail and token, through
 * JsonPostAT. It then turns the reply code into a call to the callback's done or error. The
 * JsonPostAT constructor packs the arguments, and once the task has run, its onPostExecute calls
 * onMessage or onError here on the main thread.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.content.Context;

import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.ChangeProfileDataCallback;
import com.eldebex.REST_API.ResponseCodes;

/**
 * Changes the profile's name, gender (1 female) and birth date. 103 is done; any other code
 * goes to error(int).
 */
public class ChangeProfileDataAT extends JsonPostAT {
	private ChangeProfileDataCallback callback;

	public ChangeProfileDataAT(String userMail, String authToken, String newName, int newIsFemale, String newBirthdate,
			ChangeProfileDataCallback callback, Context context) {
		// The birth date string and the gender int go out unchanged under "birthDate" and
		// "gender"; nothing here checks their format or range.
		super(R.string.rest_change_profile_datas, context, "restToken", authToken, "email", userMail, "name", newName,
				"gender", newIsFemale, "birthDate", newBirthdate);
		this.callback = callback;
	}

	@Override
	protected void onMessage(int message) {
		if (message == ResponseCodes.CHANGE_EMAIL_SUCCESFULLY_CHANGED_DATA) {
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
