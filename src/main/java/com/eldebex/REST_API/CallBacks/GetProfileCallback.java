/*
 * Receives a user's profile data, or an error code or text.
 */
package com.eldebex.REST_API.CallBacks;

import com.eldebex.Holders.UserDataHolder;

public interface GetProfileCallback {
	
	public void done(UserDataHolder res);

	public void error(int error);
	public void error(String text);

}
