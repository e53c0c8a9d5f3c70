/*
 * Receives the UploadImageAT outcome: done on success, otherwise an error.
 */
package com.eldebex.REST_API.CallBacks;

public interface UploadImageCallback {
	
	public void done(); 
	public void error(int error);
	public void error(String exception);

}
