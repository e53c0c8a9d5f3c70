/*
 * Receives completion of a post report, or an error code or text.
 */
package com.eldebex.REST_API.CallBacks;

public interface ReportPostCallback {
	
	public void done(); 
	public void error(int error);
	public void error(String text);

}
