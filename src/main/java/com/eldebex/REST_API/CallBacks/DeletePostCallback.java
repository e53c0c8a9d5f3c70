/*
 * Receives a post deletion outcome: done, cancel, or an error.
 */
package com.eldebex.REST_API.CallBacks;

public interface DeletePostCallback {
	
	public void done(); 
	public void cancel();
	public void error(int error);
	public void error(String text);

}
