/*
 * Receives the loaded list of events, or an error as code or text.
 */
package com.eldebex.REST_API.CallBacks;

import com.eldebex.Holders.EventsDataHolder;

import java.util.ArrayList;

public interface GetEventsCallback {
	
	public void done(ArrayList<EventsDataHolder> res);

	public void error(int error);
	public void error(String text);

}
