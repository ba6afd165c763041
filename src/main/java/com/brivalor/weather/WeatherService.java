/*
 * Runs one weather refresh per start. While a request is under way, or when the last success is
 * less than an hour old, it does nothing more; otherwise it takes one network location fix, parses
 * the weather for it and sends the result as a sticky broadcast. The broadcast paths end in
 * stopSelf, and a one-minute timeout posted in onCreate stops the service if the fix or parse
 * never finishes. The success time is kept in elapsed-realtime milliseconds and saved to private
 * preferences in onDestroy, so the cache check carries over between service instances.
 */
package com.brivalor.weather;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.brivalor.parser.Parser;
import com.brivalor.util.ApplicationUtil;

import java.util.ArrayList;

public class WeatherService extends Service implements LocationListener, Parser.ParserListener {
    private static final String TAG = "WeatherService";

    private Bundle mCurrentWeather;
    private ArrayList<Bundle> mDailyWeatherForecasts;
    private Handler mHandler;
    private ArrayList<Bundle> mHourlyWeatherForecasts;
    /**
     * Elapsed-realtime milliseconds of the last successful parse, or 0 when there is none; only
     * onParseSuccess sets it, so failures are never cached.
     */
    private long mLastRequestTimestamp;
    /**
     * Never cleared within an instance, so a start command that arrives before this instance is
     * destroyed is only logged; a new instance starts with false.
     */
    private boolean mRequestInProgress;
    private ArrayList<Bundle> mWeatherAlerts;
    private WeatherParser mWeatherParser;
    /**
     * Runnable used to stop the service if it hangs.
     */
    private Runnable mStopServiceRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Stopping service because of timeout.");
            stopSelf();
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "Service started");

        // Load cache properties
        mLastRequestTimestamp = getSharedPreferences(TAG, MODE_PRIVATE).getLong("LastRequestTimestamp", 0);
        // elapsedRealtime restarts at boot, so a stored value above the current one predates a
        // reboot and is discarded; for example, a stored 50,000,000 with now at 2,000,000 resets
        // to 0.
        if (mLastRequestTimestamp > SystemClock.elapsedRealtime()) { // Check if the time is valid
            mLastRequestTimestamp = 0;
        }

        // Schedule a service stop in case the location request never completes
        mHandler = new Handler();
        // onDestroy removes this callback, so the timeout fires only when no other path stopped
        // the service within the minute.
        mHandler.postDelayed(mStopServiceRunnable, DateUtils.MINUTE_IN_MILLIS); // 60s timeout
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "Service stopped");

        // Save cache properties
        SharedPreferences.Editor prefsEditor = getSharedPreferences(TAG, MODE_PRIVATE).edit();
        prefsEditor.putLong("LastRequestTimestamp", mLastRequestTimestamp);
        prefsEditor.apply();

        // Stops any location updates requestLocation left registered and releases any parser still
        // held.
        removeLocationUpdates();
        releaseWeatherParser();
        mHandler.removeCallbacks(mStopServiceRunnable);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mRequestInProgress) {
            Log.i(TAG, "A weather update request is currently being handled.");
        } else {
            mRequestInProgress = true;
            // A valid cache ends the run without a new broadcast; receivers only have the sticky
            // broadcast of an earlier run.
            if (isCacheValid()) {
                Log.i(TAG, "Cached weather still valid.");
                stopSelf();
            } else {
                requestLocation();
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service for this request if the
        // process is killed.
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent i) {
        return null;
    }


    private void requestLocation() {
        Log.i(TAG, "Requesting Location.");

        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Minimum time and distance of 0 ask for updates as soon as possible;
                // onLocationChanged removes them after the first fix, so only one location is
                // used.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                return;
            }
            Log.w(TAG, "The network location provider is disabled.");
        }
        catch (Exception e) {
            // Any failure, such as a missing location permission, reaches the unavailable
            // broadcast just like a disabled provider.
            Log.w(TAG, "Requesting location exception: " + e);
        }
        broadcastWeatherUnavailable();
    }


    private void removeLocationUpdates() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        removeLocationUpdates();
        requestWeather(location);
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


    private void requestWeather(Location location) {
        // A null location produces the unavailable broadcast instead of a query.
        if (location == null) {
            broadcastWeatherUnavailable();
        }
        else {
            // WUnderground key
            String apiKey = "YOUR_WUNDERGROUND_API_KEY";

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            Uri uri = WeatherParser.createUri(apiKey, latitude, longitude, ApplicationUtil.getAppLocale(this));
            Log.i(TAG, "Query Weather Underground for: " + latitude + "," + longitude);

            // Parse the weather data from the URI
            mWeatherParser = new WeatherParser(this);
            mWeatherParser.setParserListener(this);
            mWeatherParser.setUri(uri);
            mWeatherParser.parseAsync();
        }
    }


    private void releaseWeatherParser() {
        if (mWeatherParser != null) {
            mWeatherParser.release();
            mWeatherParser = null;
        }
    }


    @Override
    public void onParseSuccess(Parser parser) {
        mLastRequestTimestamp = SystemClock.elapsedRealtime();
        mCurrentWeather = mWeatherParser.getCurrentWeather();
        mDailyWeatherForecasts = mWeatherParser.getDailyWeatherForecasts();
        mHourlyWeatherForecasts = mWeatherParser.getHourlyWeatherForecasts();
        mWeatherAlerts = mWeatherParser.getWeatherAlerts();
        broadcastWeatherUpdated();
    }


    @Override
    public void onParseFailed(Parser parser, Parser.Result result) {
        broadcastWeatherUnavailable();
    }


    @Override
    public void onParseCancelled(Parser parser) {
    }


    private boolean isCacheValid() {
        // Valid when the last success is less than an hour old: with now at 10,000,000 ms, a stamp
        // of 7,000,000 passes because it exceeds 6,400,000, while a stamp of 0 always fails.
        return (mLastRequestTimestamp != 0) && (mLastRequestTimestamp > SystemClock.elapsedRealtime() - DateUtils.HOUR_IN_MILLIS); // 1 hour in ms
    }


    private void broadcastWeatherUnavailable() {
        // Clearing the fields makes the broadcast carry null extras in place of weather data.
        mDailyWeatherForecasts = null;
        mHourlyWeatherForecasts = null;
        mCurrentWeather = null;
        mWeatherAlerts = null;
        broadcastWeatherUpdated();
    }


    private void broadcastWeatherUpdated() {
        Log.i(TAG, "Broadcast weather updated.");
        Intent intent = new Intent("com.brivalor.action.WEATHER_UPDATED");
        intent.putExtra("CurrentWeather", mCurrentWeather);
        intent.putParcelableArrayListExtra("DailyWeatherForecasts", mDailyWeatherForecasts);
        intent.putParcelableArrayListExtra("HourlyWeatherForecasts", mHourlyWeatherForecasts);
        intent.putParcelableArrayListExtra("WeatherAlerts", mWeatherAlerts);
        // A sticky broadcast stays available to receivers registered later; stopSelf then leads to
        // onDestroy, which saves the timestamp.
        sendStickyBroadcast(intent);
        stopSelf();
    }


    public static void intentRequestWeather(Context context) {
        if (context != null) {
            // A null context does nothing; onStartCommand does not check the action, so every
            // start is handled the same way.
            Intent intent = new Intent(context.getApplicationContext(), WeatherService.class);
            intent.setAction("com.brivalor.action.REQUEST_WEATHER");
            context.startService(intent);
        }
    }
}
