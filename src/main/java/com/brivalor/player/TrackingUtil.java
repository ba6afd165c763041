/*
 * Supplies values for listener tracking: a per-install id that is generated once, cached in a
 * static field and persisted, and location query parameters added to a URI builder.
 */
package com.brivalor.player;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.brivalor.util.LocationUtil;

import java.util.UUID;

/**
 * Listener tracking parameters: an app-local id and the location.
 */
public abstract class TrackingUtil {
    private static String sTrackingId;

    /**
     * Loads (or creates) the tracking id ahead of its first use.
     */
    public static void prefetchAdvertisingId(Context context) {
        // Only fills the static cache; the returned id is dropped.
        getTrackingId(context);
    }


    /**
     * A random id made on the first call and kept in the app's preferences.
     */
    public static synchronized String getTrackingId(Context context) {
        // The static field serves every call after the first; synchronized keeps two threads from
        // making two different ids.
        if (sTrackingId == null) {
            android.content.SharedPreferences prefs = context.getSharedPreferences("com.brivalor.player.TrackingUtil", Context.MODE_PRIVATE);
            sTrackingId = prefs.getString("TrackingId", null);
            if (sTrackingId == null) {
                sTrackingId = UUID.randomUUID().toString();
                // apply writes in the background; the static field already holds the id, so later
                // calls don't wait on the write.
                prefs.edit().putString("TrackingId", sTrackingId).apply();
            }
        }
        return sTrackingId;
    }


    /**
     * Adds "lat" and "long" when a location is known.
     */
    public static void appendLocationParams(Context context, Uri.Builder builder) {
        Location location = LocationUtil.getLastKnownLocation(context);
        if (location != null) {
            builder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
            builder.appendQueryParameter("long", String.valueOf(location.getLongitude()));
        }
    }
}
