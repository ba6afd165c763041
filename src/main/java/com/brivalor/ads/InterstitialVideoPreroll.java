/*
 * Plays a video ad before a station starts. onStationChanged builds a preroll VAST URI from the
 * station's on-demand ads URI. onPlayerConnecting downloads and parses it with a VastParser, and a
 * successful parse starts VideoPrerollActivity with the ad bundle and the layout. The parser is
 * created on first use, reused for later requests and released by destroy. Nothing is requested
 * while the station has no on-demand ads URI.
 */
package com.brivalor.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.brivalor.parser.Parser;
import com.brivalor.player.TrackingUtil;

/**
 * Display a video before the station starts to play.
 */
class InterstitialVideoPreroll extends Interstitial implements Parser.ParserListener {

    private VastParser mVastParser;
    private Uri mStationVastUri;
    private int mLayout;
    /**
     * Set when a request starts; used to log the download and parse time.
     */
    private long mLoadAdStartTimestamp;


    public InterstitialVideoPreroll(Activity activity, int layoutRes) {
        super(activity);
        mLayout = layoutRes;
    }


    @Override
    public void destroy() {
        if (mVastParser != null) {
            mVastParser.release();
            mVastParser = null;
        }

        super.destroy();
    }


    @Override
    public void onStationChanged(Bundle station) {
        // A null station keeps the previous URI.
        if (station != null) {
            // Extract the on-demand ads URI
            Uri onDemandUri = station.getParcelable("OnDemandAdsUri");

            if (onDemandUri == null)
                mStationVastUri = null;
            else {
                String stationId = station.getString("Id");

                // Add the preroll VAST query parameters for this station
                Uri.Builder uriBuilder = onDemandUri.buildUpon();
                // For example, base?x=1 becomes base?x=1&type=preroll&fmt=vast&stn= followed by
                // the station id.
                uriBuilder.appendQueryParameter("type", "preroll");
                uriBuilder.appendQueryParameter("fmt", "vast");
                uriBuilder.appendQueryParameter("stn", stationId);

                mStationVastUri = uriBuilder.build();
            }
        }
    }


    @Override
    public void onPlayerConnecting() {
        loadAd();
    }


    @Override
    public void onParseCancelled(Parser parser) {
    }


    @SuppressWarnings("unused")
    @Override
    public void onParseFailed(Parser parser, Parser.Result result) {
    }


    @Override
    public void onParseSuccess(Parser parser) {
        // Results from any other parser are ignored.
        if (parser == mVastParser) {
            long parseTime = SystemClock.elapsedRealtime() - mLoadAdStartTimestamp;
            Log.w("Ads interstitial", "VAST download and parse time: " + parseTime);

            Bundle ad = mVastParser.getAd();
            Bundle videoMediaBundle = VideoPrerollActivity.getVideoAdMediaBundle(ad);
            // The video starts only when the ad has video media and the activity still has window
            // focus, so a parse that finishes after the user has left shows nothing.
            if (videoMediaBundle != null && mActivity.hasWindowFocus())
                launchVideoActivity(ad);
        }
    }


    /**
     * Download the VAST ad.
     */
    private void loadAd() {
        if (mStationVastUri != null) {
            mLoadAdStartTimestamp = SystemClock.elapsedRealtime();

            // Reused for each request; setUri and then parseAsync start a new run.
            if (mVastParser == null) {
                mVastParser = new VastParser(mActivity);
                mVastParser.setParserListener(this);
            }

            // Create the final URL for the parser
            Uri.Builder uriBuilder = mStationVastUri.buildUpon();

            // Add the "Library Stream Id" to the URL query
            uriBuilder.appendQueryParameter("lsid", TrackingUtil.getTrackingId(mActivity));

            // Add the "Location Parameters" to the URL query
            TrackingUtil.appendLocationParams(mActivity, uriBuilder);

            // Start the parser
            Uri vastUri = uriBuilder.build();
            mVastParser.setUri(vastUri);
            mVastParser.parseAsync();
        }
    }


    private void launchVideoActivity(Bundle ad) {
        Intent intent = new Intent(mActivity, VideoPrerollActivity.class);
        intent.putExtra("Ad", ad);
        // The layout resource given to the constructor is passed on to the video activity.
        intent.putExtra("Layout", mLayout);
        mActivity.startActivity(intent);
    }
}
