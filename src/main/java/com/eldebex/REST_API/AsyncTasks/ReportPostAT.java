/*
 * Posts the token, user id, post id and reason code through JsonPostAT and maps the reply onto the
 * ReportPostCallback: done for the one success constant, error for anything else.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.content.Context;

import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.ReportPostCallback;
import com.eldebex.REST_API.ResponseCodes;

/**
 * Reports another user's post with a reason. 111 is done; 57, already reported, and the
 * other codes go to error(int).
 */
public class ReportPostAT extends JsonPostAT {
	private ReportPostCallback callback;

	public ReportPostAT(int userId, int postId, int reason, String authToken, ReportPostCallback callback,
			Context context) {
		// The reason int goes out unchanged; nothing here checks its range.
		super(R.string.rest_get_report_post, context, "restToken", authToken, "userId", userId, "postId", postId,
				"reason", reason);
		this.callback = callback;
	}

	@Override
	protected void onMessage(int message) {
		if (message == ResponseCodes.REPORT_POST_REPORT_ADDED_SUCCESFULLY) {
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
