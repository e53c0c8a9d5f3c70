/*
 * Receives the new account id from JoinAT, or an error.
 */
package com.eldebex.REST_API.CallBacks;

public interface JoinCallback {
	
	public void done(int id); 
	public void error(int error);
	public void error(String text);

}
