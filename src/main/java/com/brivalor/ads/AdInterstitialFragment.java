package com.brivalor.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.brivalor.MainActivity;
import com.brivalor.player.MediaPlayer;

import java.util.ArrayList;

/**
 * Forwards station changes and the player's CONNECTING state to a list of interstitial ads.
 * Station changes come through local broadcasts, while player state comes through a regular
 * activity broadcast whose current value is read at registration. Both receivers are registered on
 * start and unregistered on stop, and the interstitials are destroyed with the view.
 */
public class AdInterstitialFragment extends Fragment {

    // Receivers
    private static final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter("com.brivalor.stationplayer.action.STATE_CHANGED");
    private static final IntentFilter STATION_RECEIVER_FILTER = new IntentFilter("com.brivalor.action.STATION_CHANGED");
    /**
     * Built in onActivityCreated and set to null in onDestroyView; every event handler checks for
     * null first.
     */
    private ArrayList<Interstitial> mInterstitials;
    /**
     * Registered on the activity rather than through LocalBroadcastManager, so it must also be
     * unregistered on the activity.
     */
    private BroadcastReceiver mPlayerReceiver;
    private BroadcastReceiver mStationReceiver;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mInterstitials = new ArrayList<>();
        // Only a nonzero "VideoPrerollLayout" argument adds the video preroll. Without it the
        // list stays empty and every event is dropped.
        int vpLayout = getArguments() == null ? 0 : getArguments().getInt("VideoPrerollLayout");
        if (vpLayout != 0) {
            InterstitialVideoPreroll videoPreroll = new InterstitialVideoPreroll(getActivity(), vpLayout);
            mInterstitials.add(videoPreroll);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerPlayerReceiver();
        registerStationReceiver();
    }

    @Override
    public void onStop() {
        unregisterPlayerReceiver();
        unregisterStationReceiver();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mInterstitials != null) {
            for (Interstitial interstitial : mInterstitials) {
                interstitial.destroy();
            }
            mInterstitials.clear();
            mInterstitials = null;
        }
        super.onDestroyView();
    }


    private void onStationChanged(Bundle station) {
        if (station != null && mInterstitials != null) {
            for (Interstitial interstitial : mInterstitials) {
                interstitial.onStationChanged(station);
            }
        }
    }

    private void onPlayerStateChanged(Intent intent) {
        // Only the CONNECTING state reaches the interstitials; every other player state, or a
        // missing state extra, is ignored.
        if (intent != null && mInterstitials != null && intent.getSerializableExtra("com.brivalor.extra.state") == MediaPlayer.State.CONNECTING) {
            for (Interstitial interstitial : mInterstitials) {

                interstitial.onPlayerConnecting();
            }
        }
    }


    private void registerStationReceiver() {
        // The current station is applied only when the receiver is newly registered; onStop nulls
        // it, so this runs on every start.
        if (mStationReceiver == null) {
            // The cast requires the host activity to be MainActivity.
            MainActivity mainActivity = (MainActivity) getActivity();
            Bundle station = mainActivity.getSelectedStation();
            onStationChanged(station);
            mStationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle station = intent.getBundleExtra("com.brivalor.intent.extra.STATION");
                    onStationChanged(station);
                }
            };
            LocalBroadcastManager.getInstance(mainActivity).registerReceiver(mStationReceiver, STATION_RECEIVER_FILTER);
        }
    }


    private void unregisterStationReceiver() {
        if (mStationReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationReceiver);
            mStationReceiver = null;
        }
    }

    private void registerPlayerReceiver() {
        if (mPlayerReceiver == null) {
            mPlayerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onPlayerStateChanged(intent);
                }
            };
            // Context.registerReceiver returns the last sticky broadcast matching the filter, or
            // null, so passing it on lets a player that is already connecting trigger the
            // interstitials at once.
            Intent intent = getActivity().registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
            onPlayerStateChanged(intent);
        }
    }

    private void unregisterPlayerReceiver() {
        if (mPlayerReceiver != null) {
            getActivity().unregisterReceiver(mPlayerReceiver);
            mPlayerReceiver = null;
        }
    }
}
