/*
 * Posts the token, user id and post id to the add-like endpoint, as alternating name and value
 * arguments to JsonPostAT.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.content.Context;

import com.eldebex.R;

/**
 * Adds the user's like to a post. Nothing waits for the reply.
 */
public class AddLikeAT extends JsonPostAT {

	public AddLikeAT(int userId, int postId, String authToken, Context context) {
		super(R.string.rest_get_add_like, context, "restToken", authToken, "userId", userId, "postId", postId);
	}
}
