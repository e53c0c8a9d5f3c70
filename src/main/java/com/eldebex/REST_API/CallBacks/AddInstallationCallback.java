package com.eldebex.REST_API.CallBacks;

/**
 * done receives a String id, and error receives a text message.
 */
public interface AddInstallationCallback {
	
	public void done(String id); 
	public void error(String text);
	
}
