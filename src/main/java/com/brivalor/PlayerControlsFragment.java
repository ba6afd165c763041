package com.brivalor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.brivalor.media.MediaViewHolder;
import com.brivalor.player.MediaPlayer;
import com.brivalor.station.StationViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.StringUtil;

/**
 * This fragment basically manage the Play and Stop button.
 */
public abstract class PlayerControlsFragment extends Fragment {

    private MediaViewHolder mMediaViewHolder;
    private StationViewHolder mStationViewHolder;

    private View mPlaybackButton;
    private boolean mPlaybackButtonPlayMode;


    /**
     * Global broadcast receiver for player events. The player's cue point updates and received cue
     * points are handled identically.
     */
    private BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.brivalor.stationplayer.action.CUE_POINT_RECEIVED")) {
                PlayerControlsFragment.this.onCuePointReceived(intent);
            } else if (action.equals("com.brivalor.stationplayer.action.CUE_POINT_UPDATED")) {
                PlayerControlsFragment.this.onCuePointReceived(intent);
            } else if (action.equals("com.brivalor.stationplayer.action.STATE_CHANGED")) {
                PlayerControlsFragment.this.onPlayerStateChanged(intent);
            } else {
                // The filter registers only the three actions above, so any other action is
                // reported as unhandled.
                Assert.failUnhandledValue(getTag(), action);
            }
        }
    };

    /**
     * Station changes arrive through LocalBroadcastManager. A missing station extra reaches
     * onStationUpdated as null.
     */
    private BroadcastReceiver mStationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle station = intent.getBundleExtra("com.brivalor.intent.extra.STATION");
            PlayerControlsFragment.this.onStationUpdated(station);
        }
    };

    /**
     * Each instance builds its own filters in the constructor. Player and station actions are kept
     * apart because they are registered with different broadcast mechanisms.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();
    private final IntentFilter STATION_RECEIVER_FILTER;


    /**
     * Constructor
     */
    public PlayerControlsFragment() {
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.stationplayer.action.CUE_POINT_RECEIVED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.stationplayer.action.CUE_POINT_UPDATED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.stationplayer.action.STATE_CHANGED");

        STATION_RECEIVER_FILTER = new IntentFilter();
        STATION_RECEIVER_FILTER.addAction("com.brivalor.action.STATION_CHANGED");
        STATION_RECEIVER_FILTER.addAction("com.brivalor.action.STATION_UPDATED");
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get the view
        View view = getView();

        // Media view holder
        BitmapMemoryCache bitmapCache = ((MainActivity) getActivity()).getBitmapMemoryCache();
        // The host activity must be a MainActivity, because the shared bitmap cache comes from it.
        mMediaViewHolder = new MediaViewHolder(view, bitmapCache, true);
        mStationViewHolder = new StationViewHolder(view, bitmapCache);

        // Get the playback button
        mPlaybackButton = view.findViewById(R.id.tritonApp_playerControls_button_playback);
        if (mPlaybackButton != null) {
            // The button stays disabled until a station with a non-empty "Callsign" arrives
            // through onStationUpdated.
            mPlaybackButton.setEnabled(false);
            mPlaybackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlayerControlsFragment.this.onPlaybackButtonClick();
                }
            });
        }
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onStart() {
        super.onStart();
        // The receivers are registered here and unregistered in onStop, so updates only arrive
        // while the fragment is started.
        MainActivity mainActivity = (MainActivity) getActivity();

        // Register Player receiver
        Intent intent = mainActivity.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
        // registerReceiver returns the last matching sticky broadcast, or null if there is none.
        // Feeding it to both handlers sets up the media and button state before the first live
        // event. A null intent clears the media and means STOPPED.
        onCuePointReceived(intent);
        onPlayerStateChanged(intent);

        // Register Station receiver
        Bundle station = mainActivity.getSelectedStation();
        // The current station is applied before the receiver is registered, so the screen starts
        // from the selected station rather than waiting for a change event.
        onStationUpdated(station);
        LocalBroadcastManager.getInstance(mainActivity)
                .registerReceiver(mStationReceiver, STATION_RECEIVER_FILTER);
    }


    @Override
    public void onStop() {
        Activity activity = getActivity();

        // Unregister player receiver
        activity.unregisterReceiver(mPlayerReceiver);

        // Unregister the station receiver
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mStationReceiver);

        // super is called last, so both receivers are unregistered while the activity is still
        // reachable.
        super.onStop();
    }


    @Override
    public void onDestroyView() {
        // If the view have a holder (see MediaViewHolder)
        if (mMediaViewHolder != null) {
            mMediaViewHolder.release();
            mMediaViewHolder = null;
        }

        // If the view have a holder (see StationViewHolder)
        if (mStationViewHolder != null) {
            mStationViewHolder.release();
            mStationViewHolder = null;
        }

        // The holders and the button are cleared, so later callbacks skip view updates through
        // their null checks instead of touching a destroyed view.
        mPlaybackButton = null;

        // Complete the processing.
        super.onDestroyView();
    }


    protected void onPlaybackButtonClick() {
        // Play mode is true for every state except CONNECTING and PLAYING. A click in those two
        // states therefore stops playback. getStation returns null once the fragment is detached.
        if (mPlaybackButtonPlayMode) {
            TritonPlayerService.intentPlay(getActivity(), getStation());
        } else {
            TritonPlayerService.intentStop(getActivity());
        }
    }


    /**
     * Extracts the cue point from the player intent.
     */
    private void onCuePointReceived(Intent intent) {
        // A null intent means no player broadcast exists yet, so the media display is cleared.
        if (intent == null) {
            onCuePointReceived(null, null);
        } else {
            String cuePointType = intent.getStringExtra("com.brivalor.extra.cuepointtype");
            Bundle cuePoint = intent.getBundleExtra("com.brivalor.extra.decodedcuepoint");
            onCuePointReceived(cuePointType, cuePoint);
        }
    }

    /**
     * This method will be called whenever a cue point is received.
     */
    protected void onCuePointReceived(String cuePointType, Bundle decodedCuePoint) {
        // Update media only if it's a track
        if ("track".equals(cuePointType)) {
            // Only "track" cue points carry media. Any other type, including a null type, clears
            // the displayed media.
            onMediaUpdated(decodedCuePoint);
        } else {
            onMediaUpdated(null);
        }
    }

    /**
     * This method will be called whenever the player's media is updated.
     */
    protected void onMediaUpdated(Bundle media) {
        if (mMediaViewHolder != null) {
            mMediaViewHolder.update(media);
        }
    }

    /**
     * This method will be called whenever the player's state is changed.
     */
    private void onPlayerStateChanged(Intent intent) {
        // If the intent is null, we assume the state is STOPPED.
        if (intent == null) {
            // A null intent is treated as STOPPED, so the button shows play.
            onPlayerStateChanged(MediaPlayer.State.STOPPED);
        }
        // If the intent is not null.
        else {
            MediaPlayer.State state = (MediaPlayer.State) intent.getSerializableExtra("com.brivalor.extra.state");
            // If the state extra is missing, state is null, and the button is put in play mode.
            onPlayerStateChanged(state);

            // The error extra is read only for the ERROR state. onPlayerStateChanged runs first,
            // so the button is already in play mode when onPlayerError is called.
            if (state == MediaPlayer.State.ERROR) {
                MediaPlayer.Error error = (MediaPlayer.Error) intent.getSerializableExtra("com.brivalor.extra.error");
                onPlayerError(error);
            }
        }
    }


    /**
     * This method will be called whenever the player's state changes.
     */
    protected void onPlayerStateChanged(MediaPlayer.State state) {
        // A null state also counts as play mode.
        mPlaybackButtonPlayMode = (state != MediaPlayer.State.CONNECTING) &&
                (state != MediaPlayer.State.PLAYING);

        if (mPlaybackButton != null) {
            syncPlaybackButtonMode(mPlaybackButton, mPlaybackButtonPlayMode);
        }
    }


    /**
     * This method will be called whenever a error occur on the player.
     */
    protected abstract void onPlayerError(MediaPlayer.Error error);


    /**
     * This method will be called whenever the station is updated.
     */
    protected void onStationUpdated(Bundle station) {
        // A null station still reaches the holder, but it leaves the button's enabled state
        // unchanged.
        if (mStationViewHolder != null) {
            mStationViewHolder.update(station);
        }

        if ((station != null) && (mPlaybackButton != null)) {
            boolean enabled = !StringUtil.isNullOrEmpty(station.getString("Callsign"));
            mPlaybackButton.setEnabled(enabled);
        }
    }


    /**
     * This method sync the actual state of the playback button.
     */
    protected abstract void syncPlaybackButtonMode(View playbackButton, boolean playMode);


    private Bundle getStation() {
        MainActivity mainActivity = (MainActivity) getActivity();
        return (mainActivity == null) ? null : mainActivity.getSelectedStation();
    }
}
