package com.eldebex.REST_API.CallBacks;

/**
 * done receives the installation's token, and error receives a text message.
 */
public interface AddInstallationCallback {
	
	public void done(String token); 
	public void error(String text);
	
}
