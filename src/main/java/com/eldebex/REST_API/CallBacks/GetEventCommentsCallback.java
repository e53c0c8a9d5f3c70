/*
 * Receives the loaded list of event comments, or an error as code or text.
 */
package com.eldebex.REST_API.CallBacks;

import com.eldebex.Holders.CommentsDataHolder;

import java.util.ArrayList;

public interface GetEventCommentsCallback {
	
	public void done(ArrayList<CommentsDataHolder> res);

	public void error(int error);
	public void error(String text);

}
