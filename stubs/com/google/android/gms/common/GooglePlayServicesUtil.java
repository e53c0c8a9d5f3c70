// Stand-in for Google Play services' GooglePlayServicesUtil: the services are there when the
// host has a location service to hand on to.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * This checks for no installed package or version, unlike the real method.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
