/*
 * Posts only the token and user id to the add-opening endpoint, as name and value pairs given to
 * JsonPostAT.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.content.Context;

import com.eldebex.R;

/**
 * Records that the logged-in user opened the app. Nothing waits for the reply.
 */
public class AddOpeningAT extends JsonPostAT {

	public AddOpeningAT(int userId, String authToken, Context context) {
		super(R.string.rest_add_opening, context, "restToken", authToken, "userId", userId);
	}
}
