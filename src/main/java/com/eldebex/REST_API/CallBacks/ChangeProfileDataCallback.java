/*
 * Receives completion of a profile data change, or an error.
 */
package com.eldebex.REST_API.CallBacks;

public interface ChangeProfileDataCallback {
	
	void done();

	void error(int e);
	void error(String e);

}
