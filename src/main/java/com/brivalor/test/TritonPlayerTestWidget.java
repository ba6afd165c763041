/*
 * Runs the media player test against a station. onCreate stores a demo station when none is set,
 * and createMediaPlayer builds a TritonPlayer from it. The station is the widget's bundle, so
 * getStation and setStation read and write it through getBundle and setBundle.
 */
package com.brivalor.test;

import android.os.Bundle;
import android.view.View;

import com.brivalor.R;
import com.brivalor.player.MediaPlayer;
import com.brivalor.player.TritonPlayer;
import com.brivalor.station.StationBundle;
import com.brivalor.station.StationViewHolder;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.viewholder.ViewHolder;

/**
 * Player test-widget for the TritonPlayer.
 */
public class TritonPlayerTestWidget extends MediaPlayerTestWidget {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only when no station is set; a station given beforehand is not replaced.
        if (getStation() == null) {
            Bundle bundle = new Bundle();
            bundle.putString("BroadcasterId", "Demo Broadcaster");
            bundle.putString("Callsign", "MOBILEFM_AACV2");
            bundle.putString("Id", "MOBILEFM");
            // The demo values pass through StationBundle.normalize before setStation stores them,
            // so the player built later receives that same bundle object.
            StationBundle.normalize(bundle);
            setStation(bundle);
        }
    }


    /**
     * Return the resource ID assigned to the widget's label.
     */
    @Override
    protected int getLabelId() {
        return R.string.tritonApp_stationPlayerTest_label;
    }


    /**
     * Get the default layout ID.
     */
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.tritonapp_stationplayertest;
    }


    @Override
    protected ViewHolder createViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {
        // The npeEnabled flag is not passed on.
        return new StationViewHolder(rootView, bitmapMemoryCache);
    }


    @Override
    protected MediaPlayer createMediaPlayer() {
        // Called from the base onActivityCreated, after onCreate has made sure a station is set.
        return new TritonPlayer(getActivity(), getStation());
    }


    /**
     * Return the station.
     */
    public Bundle getStation() {
        return getBundle();
    }


    /**
     * Set the station.
     */
    public void setStation(Bundle station) {
        setBundle(station);
    }
}
