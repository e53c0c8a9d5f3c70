/*
 * Receives a downloaded image's file name, a missing-image signal, or error text.
 */
package com.eldebex.REST_API.CallBacks;

public interface DownloadImagesCallback {
	
	public void done(String file_name); 
	public void imageDoesNotExists();
	public void error(String text);

}
