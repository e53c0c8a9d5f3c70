/*
 * Fetches the device's last known location through a Play services LocationClient and reports it
 * to a GetLocationCallback. The constructor starts connecting at once. When the connection
 * completes, onConnected calls getLocation, which checks that Play services is available, stores a
 * non-null location in UniversalConstants and calls done, or calls error otherwise. Executing the
 * task builds a high-accuracy request; onPostExecute delivers the stored location and disconnects
 * only if the client is already connected.
 */
package com.eldebex.Other.Location;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;

public class GetLocationAT extends AsyncTask<Void, Void, Location> implements
	LocationListener,
	GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener
{
	private GetLocationCallback callback;
	private Location location;
	private String error;
	private Context context;
	private LocationClient mLocationClient;
	private LocationRequest mLocationRequest;
    boolean mUpdatesRequested = false;
    SharedPreferences mPrefs;
    SharedPreferences.Editor mEditor;
	/**
	 * Connecting is asynchronous, so the result comes later through onConnected or
	 * onConnectionFailed; this object is passed twice because it serves as both listeners.
	 */
	public GetLocationAT(GetLocationCallback callback, Context context)
	{
		this.callback = callback;
		this.context = context;
		mLocationClient = new LocationClient(context, this,this);
		mLocationClient.connect();
	}

	@Override
	protected Location doInBackground(Void... params)
	{
    	// Runs off the UI thread and only prepares the periodic-update request (every 5000 ms, no
    	// faster than 1000 ms); it returns whatever getLocation has stored so far, which is null
    	// if the client has not connected yet.
    	mLocationRequest = LocationRequest.create();
    	mLocationRequest.setInterval(5000);
    	mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    	mLocationRequest.setFastestInterval(1000);
    	mUpdatesRequested = false;
    	mPrefs = context.getSharedPreferences("com.example.android.location.SHARED_PREFERENCES", Context.MODE_PRIVATE);
    	mEditor = mPrefs.edit();
		return location;
	}
	@Override
	protected void onPostExecute(Location loc)
	{
		// Before the client has connected there is no location yet: onConnected delivers it, so
		// the client is left to connect.
		if (!mLocationClient.isConnected()) {
			return;
		}
		callback.done(loc);
		// Updates are removed while the client is still connected, before disconnect closes it.
		if (mLocationClient.isConnected()) {
            stopPeriodicUpdates();
        }
        
        mLocationClient.disconnect();
	}
	
	/**
	 * Failure is reported to the callback here, so callers use the boolean only to decide whether
	 * to go on.
	 */
	private boolean servicesConnected() {
		int resultCode =
                GooglePlayServicesUtil.
                        isGooglePlayServicesAvailable(context);
		boolean result = false;
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d("LocationSample",context.getString(R.string.play_services_available));
            result = true;
        } else {
        	location = null;
    		error = "Error de conexion";
			callback.error(error);
        }
        return result;
    }
	public void getLocation(){
		if (servicesConnected()) {
			// getLastLocation can be null when no fix exists yet; that case becomes the "No
			// Location" error.
			Location receivedLocation = mLocationClient.getLastLocation();
			location = receivedLocation;
			error = "";
			if(location!=null)
			{
				// The stored location is what the map screen reads back through getGeoLocation.
				UniversalConstants.getInstance().setGeoLocation(receivedLocation);
				callback.done(receivedLocation);
			}
			else
				callback.error("No Location");
			
        }
	}
	@Override
	public void onConnected(Bundle bundle) {
		getLocation();
		
		if (mUpdatesRequested) {
            startPeriodicUpdates();
        }
	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
        // If Play services can resolve the failure, its resolution screen starts with request code
        // 9000, which requires context to be an Activity; otherwise the failure goes to the
        // callback.
        if (connectionResult.hasResolution()) {
            try {
            	connectionResult.startResolutionForResult((Activity) context, 9000);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
        	location = null;
    		error = "Error de conexion";
			callback.error(error);
        }
	}
	@Override
    public void onLocationChanged(Location location) {
    }
	private void startPeriodicUpdates() {
        mLocationClient.requestLocationUpdates(mLocationRequest, this);
    }

    private void stopPeriodicUpdates() {
        mLocationClient.removeLocationUpdates(this);
    }
}
