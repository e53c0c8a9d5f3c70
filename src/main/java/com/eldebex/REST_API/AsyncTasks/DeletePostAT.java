/*
 * Posts the token, user id and post id through JsonPostAT and maps the reply code onto the
 * DeletePostCallback.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.content.Context;

import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.DeletePostCallback;
import com.eldebex.REST_API.ResponseCodes;

/**
 * Removes one of the user's own posts. 110 is done; any other code goes to error(int).
 */
public class DeletePostAT extends JsonPostAT {
	private DeletePostCallback callback;

	public DeletePostAT(int userId, int postId, String authToken, DeletePostCallback callback, Context context) {
		super(R.string.rest_get_remove_post, context, "restToken", authToken, "userId", userId, "postId", postId);
		this.callback = callback;
	}

	@Override
	protected void onMessage(int message) {
		// Only the one named success constant counts as done. Failures that happen before any code
		// is read arrive as text through onError instead of as an int.
		if (message == ResponseCodes.REMOVE_POST_POST_REMOVED_SUCCESFULLY) {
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
