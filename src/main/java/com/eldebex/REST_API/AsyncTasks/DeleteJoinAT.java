/*
 * Posts the token, user id and event id through JsonPostAT. Because onMessage and onError are left
 * at their empty defaults, any reply or failure is only logged.
 */
package com.eldebex.REST_API.AsyncTasks;

import android.content.Context;

import com.eldebex.R;

/**
 * Withdraws the user's attendance to the event. Nothing waits for the reply.
 */
public class DeleteJoinAT extends JsonPostAT {

	public DeleteJoinAT(int userId, int eventId, String authToken, Context context) {
		super(R.string.rest_get_delete_join, context, "restToken", authToken, "userId", userId, "eventId", eventId);
	}
}
