/*
 * Runs the media player test against a single stream described by a bundle. onCreate fills in a
 * default stream when no bundle is set, and createMediaPlayer builds a StreamPlayer from that same
 * bundle through getStream. Label and layout come from resources.
 */
package com.brivalor.test;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.brivalor.R;
import com.brivalor.player.MediaPlayer;
import com.brivalor.player.StreamPlayer;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.viewholder.StreamViewHolder;
import com.brivalor.viewholder.ViewHolder;

/**
 * StreamPlayerTestWidget is a widget used for testing the stream player.
 */
public class StreamPlayerTestWidget extends MediaPlayerTestWidget {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults apply only when no bundle exists yet; an existing bundle is kept as is, even if
        // it lacks these keys.
        if (mBundle == null) {
            mBundle = new Bundle();
            // These three keys reach the StreamPlayer as part of the bundle passed in
            // createMediaPlayer.
            mBundle.putParcelable("Uri", Uri.parse("http://live.stream.example:80/MOBILEFM_AACV2"));
            mBundle.putString("Container", "flv");
            mBundle.putString("MimeType", "audio/aac");
        }
    }


    /**
     * Return the resource ID assigned to the widget's label.
     */
    @Override
    protected int getLabelId() {
        return R.string.tritonApp_streamPlayerTest_label;
    }


    /**
     * Get the default layout ID.
     */
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.tritonapp_streamplayertest;
    }


    @Override
    protected ViewHolder createViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {
        // The npeEnabled flag is not passed on.
        return new StreamViewHolder(rootView, bitmapMemoryCache);
    }


    @Override
    protected MediaPlayer createMediaPlayer() {
        // Called from the base onActivityCreated, which runs after onCreate has set the default
        // bundle.
        return new StreamPlayer(getActivity(), getStream());
    }


    /**
     * Return the stream.
     */
    public Bundle getStream() {
        return getBundle();
    }
}
