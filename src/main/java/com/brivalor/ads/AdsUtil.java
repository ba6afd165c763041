/*
 * Sends ad tracking pings without waiting for them. notifyImpression reads the "AdImpressions"
 * list from an ad bundle and hands each entry's "TrackingUri" to trackAsync, which starts one
 * background task per URI. Each task makes a single GET request, logs the response code or the
 * failure, and then disconnects; the response body is never read.
 */
package com.brivalor.ads;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brivalor.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

abstract class AdsUtil {


    public static void notifyImpression(Bundle bundle) {
        // A null bundle, a missing impression list or a missing URI is skipped without error.
        if (bundle != null) {
            ArrayList<Bundle> adImpressionList = bundle.getParcelableArrayList("AdImpressions");
            if (adImpressionList != null) {
                for (Bundle adImpression : adImpressionList) {
                    Uri trackingUri = adImpression.getParcelable("TrackingUri");
                    trackAsync(trackingUri);
                }
            }
        }
    }

    public static void trackAsync(Uri trackingUri) {
        if (trackingUri != null) {
            TrackingUriTask task = new TrackingUriTask();
            task.execute(trackingUri);
        }
    }


    // -----------------------------------------------------------------------------------------
    //  TrackingUriTask class
    private static class TrackingUriTask extends AsyncTask<Uri, Void, Void> {
        @Override
        protected Void doInBackground(Uri... trackingUriList) {
            // Only the first argument is used; trackAsync always passes exactly one URI.
            downloadUrl(trackingUriList[0].toString());
            return null;
        }

        private void downloadUrl(String url) {
            HttpURLConnection connection = null;
            try {
                URL urlObj = new URL(url);
                connection = (HttpURLConnection) urlObj.openConnection();
                // Timeouts are in milliseconds: 10 seconds for reading and 15 seconds for
                // connecting.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                // Asking for the response code sends the request; the code is only logged.
                int response = connection.getResponseCode();
                Log.d("Ads", "Ad tracking response: " + response);
            } catch (IOException e) {
                Log.e("Ads", "Tracking failed: " + url + " Exception:" + e);
            } finally {
                if (connection != null) {
                    // Runs after both success and failure so the connection is always released.
                    connection.disconnect();
                }
            }
        }
    }
}
