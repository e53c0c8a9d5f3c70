/*
 * Receives a post result: new post id and tags, or an error.
 */
package com.eldebex.REST_API.CallBacks;

import com.eldebex.Holders.TagHolder;

import java.util.ArrayList;

public interface AddPostCallback {
	
	public void done(int postId, ArrayList<TagHolder> tags); 
	public void error(int error);
	public void error(String exception);

}
