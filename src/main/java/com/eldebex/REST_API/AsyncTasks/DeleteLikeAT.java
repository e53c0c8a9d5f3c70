/*
 * Posts the token, user id and post id through JsonPostAT. Because onMessage and onError are left
 * at their empty defaults, any reply or failure is only logged.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.content.Context;

import com.eldebex.R;

/**
 * Takes the user's like off a post. Nothing waits for the reply.
 */
public class DeleteLikeAT extends JsonPostAT {

	public DeleteLikeAT(int userId, int postId, String authToken, Context context) {
		super(R.string.rest_get_delete_like, context, "restToken", authToken, "userId", userId, "postId", postId);
	}
}
