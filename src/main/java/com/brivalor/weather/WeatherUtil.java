package com.brivalor.weather;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.R;

import java.util.ArrayList;

/**
 * Utility class to deal with weather.
 */
public abstract class WeatherUtil {
    public static final int UNAVAILABLE_ICON_ID = R.drawable.tritonapp_ic_menu_weather_unknown;


    /**
     * Get the weather icon matching the specified icon key.
     * @param context May be null, in which case the not available icon is returned
     * @return A resource id pointing to the not available icon if the icon can't be found.
     */
    public static int getIconResId(Context context, String iconKey) {
        int resId;
        if (context == null) {
            resId = UNAVAILABLE_ICON_ID;
        }
        else {
            // A null key yields the name ending in "null", which normally resolves to the unknown
            // icon.
            String resName = "tritonapp_ic_menu_weather_" + iconKey;
            resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
            if (resId == 0) { // If resource not found
                resId = UNAVAILABLE_ICON_ID;
            }
        }
        return resId;
    }


    /**
     * Check if the weather is expired.
     */
    public static boolean isWeatherExpired(Bundle weather) {
        boolean expired = false;
        if (weather != null) {
            // Weather without a Timestamp is never reported as expired. Otherwise it expires 2
            // hours (7,200,000 ms) after the observation.
            long observationTimestamp = weather.getLong("Timestamp", -1);
            if (observationTimestamp != -1) {
                expired = (observationTimestamp < System.currentTimeMillis() - 7200000L); // 2 hours in ms
            }
        }
        return expired;
    }


    /**
     * Get the first active alert (expire date > now).
     */
    public static Bundle getFirstActiveAlert(ArrayList<Bundle> weatherAlerts) {
        if (weatherAlerts != null) {
            long nowTimestamp = System.currentTimeMillis();

            for (Bundle bundle : weatherAlerts) {
                // An alert without EndTimestamp counts as active forever. The first active alert
                // in list order wins.
                long expirationTimestamp = bundle.getLong("EndTimestamp", Long.MAX_VALUE);
                if (expirationTimestamp > nowTimestamp) {
                    return bundle;
                }
            }
        }
        return null;
    }


    /**
     * Check if the weather alert collection has active alerts.
     */
    public static boolean hasActiveAlert(ArrayList<Bundle> weatherAlerts) {
        return getFirstActiveAlert(weatherAlerts) != null;
    }
}
