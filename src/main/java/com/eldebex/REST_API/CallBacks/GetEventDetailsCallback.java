/*
 * Receives one event's full details, or an error as code or text.
 */
package com.eldebex.REST_API.CallBacks;

import com.eldebex.Holders.EventFullDataHolder;

public interface GetEventDetailsCallback {
	
	public void done(EventFullDataHolder res);

	public void error(int error);
	public void error(String text);

}
