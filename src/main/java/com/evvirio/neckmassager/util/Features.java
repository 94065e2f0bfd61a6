/*
 * Reports whether the location requirements for BLE scanning hold: fine location permission is
 * granted and at least one location provider, GPS or network, is enabled.
 */
package com.evvirio.neckmassager.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

public class Features {

    /**
     * A BLE scan needs the location permission and location turned on.
     */
    public static boolean isLocationSatisfied(Context context) {
        // Checked first, so a missing permission returns false without querying the location
        // service.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
