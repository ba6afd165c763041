/*
 * Shows the station's recently played songs, fetched from a URI built from the selected station's
 * callsign and a requested item count. The count comes from saved state, else the arguments, else
 * getDefaultRequestItemCount, and is saved again in onSaveInstanceState. Between onStart and
 * onStop a player broadcast receiver is registered, and each track cue point triggers
 * refreshListData. The parser results then pass through the inherited setItems.
 */
package com.brivalor.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.MainActivity;
import com.brivalor.R;
import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;

import java.util.ArrayList;

/**
 * Display a list of songs played on the station.
 */
public abstract class MediaHistoryListWidget extends MediaListWidget
{
    /**
     * Shared by all instances; the receiver below only ever receives this one action.
     */
    private static final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter("com.brivalor.stationplayer.action.CUE_POINT_RECEIVED");
    private int mRequestItemCount = getDefaultRequestItemCount();

    private BroadcastReceiver mPlayerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Assert.assertTrue( intent.getAction().equals("com.brivalor.stationplayer.action.CUE_POINT_RECEIVED") );
            onMediaCuePointReceived(intent);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a count restored after recreation is not
        // replaced by the original argument.
        final Bundle args = (savedInstanceState == null ? getArguments() : savedInstanceState);

        if (args != null)
        {
            // The number of item to request.
            mRequestItemCount = args.getInt("RequestedItemCount", mRequestItemCount);
        }

        // Without arguments or saved state, the default count is requested.
        updateDataUri();
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Registered with the activity rather than LocalBroadcastManager, and unregistered in
        // onStop; refreshing here also picks up songs played while the widget was stopped.
        getActivity().registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);

        refreshListData();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("RequestedItemCount", mRequestItemCount);
    }


    @Override
    public void onStop()
    {
        getActivity().unregisterReceiver(mPlayerReceiver);
        super.onStop();
    }


    @Override
    protected Parser createListDataParser(Context context)
    {
        return new CuePointHistoryParser(getActivity());
    }


    @Override
    public void onListDataParseSuccess(Parser parser)
    {
        ArrayList<Bundle> medias = ((CuePointHistoryParser) parser).getMediaList();
        // The cast matches the parser type from createListDataParser.
        setItems(medias);
    }


    protected int getLabelId()
    {
        return R.string.tritonApp_mediaHistory_label;
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs)
    {
        // A null station, or one without HasSongHistory set, hides the widget.
        return (station != null && station.getBoolean("HasSongHistory"));
    }


    /**
     * Returns the default number of items to be requested by this widget
     */
    public int getDefaultRequestItemCount()
    {
        return 25;
    }


    private void updateDataUri()
    {
        final MainActivity mainActivity = (MainActivity) getActivity();
        // Without an activity or a selected station, the data URI is left unchanged.
        if (mainActivity != null)
        {
            final Bundle station = mainActivity.getSelectedStation();
            if (station != null)
            {
                String callsign = station.getString("Callsign");
                Uri uri = CuePointHistoryParser.createUri(callsign, mRequestItemCount);
                setListDataUri(uri);
            }
        }
    }


    private void onMediaCuePointReceived(Intent intent)
    {
        if (intent != null)
        {
            final String cueType = intent.getStringExtra("com.brivalor.extra.cuepointtype");
            // Only track cue points change the history; other cue types are ignored.
            if (cueType != null && cueType.equals("track"))
                refreshListData();
        }
    }
}
