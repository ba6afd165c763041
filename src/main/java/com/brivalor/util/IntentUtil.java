package com.brivalor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

/**
 * Utility class for Intent.
 */
public class IntentUtil
{
    /**
     * Returns true if an application is installed on this device.
     */
    public static boolean isAppInstalled(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();

        try {
            // Only whether the package exists matters: the returned info is discarded, and a
            // missing package throws NameNotFoundException, which maps to false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean isYoutubeUri(Uri uri)
    {
        boolean isYoutubeUri = false;

        if (uri != null) {
            String uriStr = uri.toString().toLowerCase(Locale.ENGLISH);
            String scheme = uri.getScheme();

            if (scheme != null && scheme.equals("http") && uriStr.contains("youtube.com/")) {
                isYoutubeUri = true;
            }
        }

        return isYoutubeUri;
    }

    private static boolean isYoutubeWatchUri(Uri uri)
    {
        Assert.assertNotNull(uri);
        String uriStr = uri.toString().toLowerCase(Locale.ENGLISH);
        return uri.getScheme().equals("http") && uriStr.contains("youtube.com/watch");
    }

    /**
     * Launch the Youtube App, if it's not installed, open the uri in a web browser.
     * @return  Return true if the media started.
     */
    private static boolean launchYouTubeVideo(Context context, Uri youTubeUri)
    {
        Assert.assertNotNull(context);

        if (isYoutubeUri(youTubeUri)) {

            Intent intent = new Intent(Intent.ACTION_VIEW, youTubeUri);
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from any Context, including one that
            // is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);

            if (isYoutubeWatchUri(youTubeUri) && isAppInstalled(context, "com.google.android.youtube")) {
                try {
                    Log.i("IntentUtil", "Launching Youtube Uri: " + youTubeUri);
                    // Pins the intent to the app's watch activity, so no other handler is offered.
                    intent.setClassName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
                    context.startActivity(intent);
                    return true;
                }
                catch (ActivityNotFoundException e) {
                    // Nothing
                }
            }

            // Reached for non-watch YouTube links or when the app is not installed. In those cases
            // the intent has no explicit component, so the system picks any ACTION_VIEW handler.
            Log.i("IntentUtil", "Launching Youtube Uri: " + youTubeUri);

            try {
                context.startActivity(intent);
                return true;
            }
            catch (ActivityNotFoundException e) {
                return false;
            }
        }

        // Non-YouTube URIs return false, so launchVideo can fall back to its generic player
        // intent.
        return false;
    }

    /**
     * Will call launchVideo or launchAudio depending on the MimeType.
     */
    public static boolean launchMedia(Context context, Uri uri, String mimeType)
    {
        // mimeType must be non-null, since startsWith is called on it. Any type starting with
        // "audio", e.g. "audio/mpeg", goes to launchAudio; everything else, including
        // "application/x-mpegurl", is treated as video.
        if (mimeType.startsWith("audio")) {
            return launchAudio(context, uri);
        }
        else {
            return launchVideo(context, uri);
        }
    }

    /**
     * Launch a video from a uri like http://videoUri
     * @return  Return true if the media started.
     */
    public static boolean launchVideo(Context context, Uri videoUri)
    {
        if (videoUri != null) {

            if (launchYouTubeVideo(context, videoUri)) {
                return true;
            }
            else {  // Else, open it using the Android video player

                Log.i("IntentUtil", "Launching Video Uri: " + videoUri);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.setDataAndType(videoUri, "video/*");

                try {
                    context.startActivity(intent);
                    return true;
                }
                catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        }
        else {
            return false;
        }
    }

    /**
     * Launch a player directly from a uri like http://mylive.stream.m3u8
     * @return  Return true if the media started.
     */
    public static boolean launchAudio(Context context, Uri uri)
    {
        if (uri != null) {

            Log.i("IntentUtil", "Launching Audio Uri: " + uri);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            intent.setDataAndType(uri, "audio/*");

            try {
                context.startActivity(intent);
                return true;
            }
            catch (ActivityNotFoundException e) {
                return false;
            }
        }
        else {
            return false;
        }
    }
}
