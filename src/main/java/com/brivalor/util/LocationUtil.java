/*
 * Reads the device location through the system LocationManager and prefers the network provider.
 * prefetchLocation asks that provider for one fix ahead of time, and getLastKnownLocation later
 * reads the cached result, falling back to other enabled providers. isLocationManagerEnabled
 * reports whether the network provider is on. All three get the manager from the application
 * context.
 */
package com.brivalor.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public abstract class LocationUtil {
    private static final String TAG = "LocationUtil";


    /**
     * Asks the network provider for one fix, so a last known location is ready when the app needs
     * it. Does nothing if the provider is off or the permission is missing.
     */
    public static void prefetchLocation(Context context) {
        try {
            LocationManager locationManager = getLocationManager(context);
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // The listener ignores every callback, so the call's only effect is the fix the
                // provider records. Callbacks go to the main looper, so the calling thread needs
                // no looper of its own.
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
            }
        } catch (Exception e) {
            // Any failure, such as a SecurityException without permission, is logged and
            // swallowed.
            Log.w(TAG, "prefetchLocation() e:" + e);
        }
    }


    /**
     * @return The last location of the network provider, else of the first enabled provider that
     * has one, else null (also without location permission).
     */
    public static Location getLastKnownLocation(Context context) {
        Location location = null;
        try {
            LocationManager locationManager = getLocationManager(context);
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                // Only enabled providers are listed, and the network provider may be asked a
                // second time here. The first non-null location wins, in the order getProviders
                // returns.
                for (String provider : locationManager.getProviders(true)) {
                    location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        break;
                    }
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "getLastKnownLocation() e:" + e);
        }
        return location;
    }


    /**
     * True when the network location provider is enabled, the one WeatherService uses.
     */
    public static boolean isLocationManagerEnabled(Context context) {
        return getLocationManager(context).isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


    private static LocationManager getLocationManager(Context context) {
        // The application context is used so the manager holds no reference to an Activity that is
        // passed in.
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
