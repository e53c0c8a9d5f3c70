/*
 * Receives the loaded list of cities, or an error as code or text.
 */
package com.eldebex.REST_API.CallBacks;

import com.eldebex.Holders.CityDataHolder;

import java.util.ArrayList;

public interface GetCitiesCallback {
	
	public void done(ArrayList<CityDataHolder> res);

	public void error(int error);
	public void error(String text);

}
