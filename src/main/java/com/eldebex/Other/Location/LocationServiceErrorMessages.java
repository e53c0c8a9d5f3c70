/*
 * Translates a Play services ConnectionResult error code into a readable message from the app's
 * string resources, with one resource for each listed code. getErrorString needs the Context only
 * to reach Resources. Any code without a case, including SUCCESS, falls through to the
 * unknown-error message.
 */
package com.eldebex.Other.Location;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;
import com.eldebex.R;

public class LocationServiceErrorMessages {
    
    /**
     * Private constructor, so the class is used only through its static lookup.
     */
    private LocationServiceErrorMessages() {}
    
    public static String getErrorString(Context context, int errorCode) {
        Resources mResources = context.getResources();
        
        switch (errorCode) {
        case ConnectionResult.SERVICE_MISSING:
            return mResources.getString(R.string.connection_error_missing);
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            return mResources.getString(R.string.connection_error_outdated);
        case ConnectionResult.SERVICE_DISABLED:
            return mResources.getString(R.string.connection_error_disabled);
        case ConnectionResult.SIGN_IN_REQUIRED:
            return mResources.getString(R.string.connection_error_sign_in_required);
        case ConnectionResult.INVALID_ACCOUNT:
            return mResources.getString(R.string.connection_error_invalid_account);
        case ConnectionResult.RESOLUTION_REQUIRED:
            return mResources.getString(R.string.connection_error_needs_resolution);
        case ConnectionResult.NETWORK_ERROR:
            return mResources.getString(R.string.connection_error_network);
        case ConnectionResult.INTERNAL_ERROR:
            return mResources.getString(R.string.connection_error_internal);
        case ConnectionResult.SERVICE_INVALID:
            return mResources.getString(R.string.connection_error_invalid);
        case ConnectionResult.DEVELOPER_ERROR:
            return mResources.getString(R.string.connection_error_misconfigured);
        case ConnectionResult.LICENSE_CHECK_FAILED:
            return mResources.getString(R.string.connection_error_license_check_failed);
        default:
            return mResources.getString(R.string.connection_error_unknown);
        }
    }
}
