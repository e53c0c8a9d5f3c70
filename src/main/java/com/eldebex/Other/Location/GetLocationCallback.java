/*
 * Receives a location from GetLocationAT through done, or a failure message through error.
 */
package com.eldebex.Other.Location;

import android.location.Location;

public interface GetLocationCallback
{
	public abstract void done(Location location);
	public abstract void error(String error_message);
}
