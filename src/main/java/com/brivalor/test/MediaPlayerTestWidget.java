/*
 * Provides a test screen that drives a media player with play and stop buttons and shows the
 * player's state and its latest cue point. Subclasses supply the player through createMediaPlayer.
 * Views are looked up in onCreateView, the player is built and registered as listener in
 * onActivityCreated, and all of them are dropped in onDestroyView. Each callback checks its label
 * for null, so a call that arrives after the views are gone changes nothing.
 */
package com.brivalor.test;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivalor.BundleWidget;
import com.brivalor.R;
import com.brivalor.player.MediaPlayer;

/**
 * MediaPlayerTestWidget is a widget used for testing a media player.
 */
public abstract class MediaPlayerTestWidget extends BundleWidget implements View.OnClickListener, MediaPlayer.OnCuePointReceivedListener, MediaPlayer.OnMediaPlayerStateChangedListener {
    /**
     * Views are looked up by ID and may be null when the layout lacks them; each later use checks
     * for null.
     */
    private TextView mCuePointView;
    private View mPlayButton;
    private View mStopButton;
    /**
     * Set in onActivityCreated and cleared in onDestroyView; onClick ignores taps while it is
     * null.
     */
    private MediaPlayer mPlayer;
    private TextView mPlayerStateView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The IDs below are looked up in whatever view the superclass returns.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mCuePointView = (TextView) view.findViewById(R.id.tritonApp_playerTest_textView_cuePoint);
        mPlayerStateView = (TextView) view.findViewById(R.id.tritonApp_playerTest_textView_state);

        mPlayButton = view.findViewById(R.id.tritonApp_playerTest_button_play);
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        mStopButton = view.findViewById(R.id.tritonApp_playerTest_button_stop);
        if (mStopButton != null) {
            mStopButton.setOnClickListener(this);
        }

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The labels already exist at this point, so the listeners registered next can update
        // them.
        mPlayer = createMediaPlayer();
        mPlayer.setOnCuePointReceivedListener(this);
        mPlayer.setOnMediaPlayerStateChangedListener(this);

        // Shows the player's initial state right away instead of waiting for the first
        // state-change callback.
        onMediaPlayerStateChanged(mPlayer, mPlayer.getState());
    }


    @Override
    public void onDestroyView() {
        // Listeners are cleared and references dropped so this widget holds neither the destroyed
        // views nor the released player.
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(null);
            mPlayButton = null;
        }

        if (mStopButton != null) {
            mStopButton.setOnClickListener(null);
            mStopButton = null;
        }

        if (mPlayer != null) {
            // The player is released before super.onDestroyView, and the field is nulled so later
            // taps are ignored.
            mPlayer.release();
            mPlayer = null;
        }

        mCuePointView = null;
        mPlayerStateView = null;

        super.onDestroyView();
    }


    /**
     * When returning true, the widget is shown.
     */
    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs) {
        // Shown for any app config, station or widget arguments.
        return true;
    }


    @Override
    public void onClick(View view) {
        // Taps before the player exists or after it is released are ignored, as are taps on any
        // view other than the two buttons.
        if (mPlayer != null) {
            if (view == mPlayButton) {
                mPlayer.play();
            } else if (view == mStopButton) {
                mPlayer.stop();
            }
        }
    }


    /**
     * Called when we get the metadata (CuePoint).
     */
    @Override
    public void onCuePointReceived(MediaPlayer player, Bundle cuePoint) {
        if (mCuePointView != null) {
            // A null cue point clears the label.
            if (cuePoint == null) {
                mCuePointView.setText(null);
            } else {
                String txt = "";
                // Each entry becomes one underlined line, its key and value escaped. For example
                // {"artist": "X"} gives "<u>artist:</u> X<br>". An empty bundle gives an empty label.
                for (String key : cuePoint.keySet()) {
                    txt += "<u>" + TextUtils.htmlEncode(key) + ":</u> " + TextUtils.htmlEncode(String.valueOf(cuePoint.get(key))) + "<br>";
                }
                // Html.fromHtml turns the underline and line-break tags into styled text.
                mCuePointView.setText(Html.fromHtml(txt));
            }
        }
    }


    /**
     * Called when the player state changed.
     */
    @Override
    public void onMediaPlayerStateChanged(MediaPlayer player, MediaPlayer.State state) {
        if (mPlayerStateView != null) {
            // Shows the state's toString text.
            mPlayerStateView.setText(state.toString());
        }
    }


    /**
     * Override this method to create the media player.
     */
    protected abstract MediaPlayer createMediaPlayer();
}
