/*
 * Player controls for this app: inflates its own layout, shows a media panel when media is present
 * and a station panel otherwise, and reports player errors as short toasts. An info button starts
 * disabled and is enabled once a station with a non-empty "Callsign" arrives, the same rule
 * NowPlayingWidget.shouldBeDisplayed uses. Pressing it opens the now-playing page on its media
 * tab.
 */
package com.brivalor.stdapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivalor.Widget;
import com.brivalor.WidgetManager;
import com.brivalor.player.MediaPlayer;
import com.brivalor.util.AnimUtil;
import com.brivalor.util.StringUtil;

public class PlayerControlsFragment extends com.brivalor.PlayerControlsFragment {
    private View mInfoButton;
    private View mMediaContainer;
    private View mStationContainer;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stdapp_playercontrols, container, false);

        mMediaContainer = rootView.findViewById(R.id.tritonApp_mediaViewHolder_container);
        mStationContainer = rootView.findViewById(R.id.tritonApp_stationViewHolder_container);

        // Info button
        mInfoButton = rootView.findViewById(R.id.stdApp_playerControls_button_dataOverlay);
        if (mInfoButton != null) {
            // Disabled at first, so it cannot open the now-playing page before onStationUpdated
            // sees a usable station.
            mInfoButton.setEnabled(false);
            mInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity activity = (MainActivity) getActivity();

                    // Select Now playing. When found, ensure to select the media tab too.
                    WidgetManager mainWidgetManager = activity.getWidgetManager();
                    // The now-playing page is selected first; if the main widget is then a
                    // NowPlayingWidget, its nested index 0, the media page, is selected as well.
                    mainWidgetManager.selectWidgetByClassName(NowPlayingWidget.class.getName());
                    Widget mainWidget = activity.getMainWidget();
                    if (mainWidget instanceof NowPlayingWidget)
                        ((NowPlayingWidget) mainWidget).getNestedWidgetManager().selectWidgetByIdx(0);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so the fragment holds no views once its view is destroyed; hideView and the null
        // check in onStationUpdated allow for the nulls.
        mInfoButton = null;
        mMediaContainer = null;
        mStationContainer = null;

        super.onDestroyView();
    }

    protected void onMediaUpdated(Bundle media) {
        super.onMediaUpdated(media);

        Context context = getActivity();

        // Null media means nothing is playing, so the station panel takes the media panel's place,
        // and the reverse happens otherwise.
        if (media == null) {
            hideView(mMediaContainer);
            AnimUtil.fadeIn(context, mStationContainer);
        }
        else {
            hideView(mStationContainer);
            AnimUtil.fadeIn(context, mMediaContainer);
        }
    }

    protected void syncPlaybackButtonMode(View playbackButton, boolean playMode) {
        // Only an ImageView gets an icon; playMode true shows the play icon and false shows the
        // stop icon.
        if (playbackButton instanceof ImageView) {
            if (playMode)
                ((ImageView) playbackButton).setImageResource(R.drawable.stdapp_ic_media_play);
            else
                ((ImageView) playbackButton).setImageResource(R.drawable.stdapp_ic_media_stop);
        }
    }

    protected void onStationUpdated(Bundle station) {
        super.onStationUpdated(station);

        if (mInfoButton != null  &&  station != null  &&  !StringUtil.isNullOrEmpty(station.getString("Callsign")))
            mInfoButton.setEnabled(true);
    }

    protected void onPlayerError(MediaPlayer.Error errorDetail) {
        int errorStrId = PlayerErrorToStringId(errorDetail);
        Toast.makeText(getActivity(), errorStrId, Toast.LENGTH_SHORT).show();
    }

    private static int PlayerErrorToStringId(MediaPlayer.Error errorCode) {
        // Any value not listed below falls back to the connection-failed string; for example
        // GEOBLOCKED maps to the geoblocked string, and any other constant keeps this default.
        int errorStrId = R.string.stdApp_playerError_connectionFailed;

        switch (errorCode) {
            case CONNECTION_TIMOUT:
                errorStrId = R.string.stdApp_playerError_connectionTimeout;
                break;

            case NO_NETWORK:
                errorStrId = R.string.stdApp_playerError_network;
                break;

            case INVALID_URI:
                errorStrId = R.string.stdApp_playerError_invalidUrl;
                break;

            case GEOBLOCKED:
                errorStrId = R.string.stdApp_playerError_geoblocked;
                break;

            case UNEXPECTED_END_OF_MEDIA:
                errorStrId = R.string.stdApp_playerError_unexpectedEndOfFile;
                break;
        }

        return errorStrId;
    }

    private static void hideView(View view) {
        if (view != null)
            view.setVisibility(View.GONE);
    }
}
