/*
 * Receives the logged-in user's id and username flag, or an error.
 */
package com.eldebex.REST_API.CallBacks;

public interface LoginCallback {
	
	public void done(int id, boolean isUsernameSet); 
	public void error(int error);
	public void error(String text);

}
