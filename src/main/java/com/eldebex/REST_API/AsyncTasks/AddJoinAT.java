/*
 * Sends the token, user id and event id to the add-join endpoint, passed to JsonPostAT as
 * alternating names and values.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.content.Context;

import com.eldebex.R;

/**
 * Tells the server the user will attend the event. Nothing waits for the reply.
 */
public class AddJoinAT extends JsonPostAT {

	public AddJoinAT(int userId, int eventId, String authToken, Context context) {
		super(R.string.rest_get_add_join, context, "restToken", authToken, "userId", userId, "eventId", eventId);
	}
}
