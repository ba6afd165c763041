/*
 * Supplies this app's layouts for the track list and its rows, and answers a row's share tap by
 * building a share bundle for that track and showing it in a dialog.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

public class TrackListWidget extends com.brivalor.media.TrackListWidget {

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_tracklist;
    }


    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_tracklist_item;
    }


    @Override
    public void onListItemShareClick(AbsListView listView, View view, int idx, Bundle track) {
        Bundle shareWidgetBundle = ShareWidget.createSharePlayedSongBundle(track);
        showWidgetInDialog(shareWidgetBundle);
    }

}
