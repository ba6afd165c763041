/*
 * Lists favorite media with this app's layouts and alert dialog, and shares a row as a played
 * song. It hides itself or turns off row selection depending on flags of the selected station.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

public class FavoriteMediaListWidget extends com.brivalor.media.FavoriteMediaListWidget {

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_favorites_medialist;
    }


    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_medialist_item;
    }


    @Override
    public int getDialogDefaultLayoutId() {
        return R.layout.stdapp_dialog_alert;
    }


    @Override
    public void onListItemShareClick(AbsListView listView, View view, int idx, Bundle mediaBundle) {
        Bundle widgetArgs = ShareWidget.createSharePlayedSongBundle(mediaBundle);
        showWidgetInDialog(widgetArgs);
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs) {
        // Hidden when no station is selected or the station lacks song history; a missing
        // HasSongHistory key reads as false.
        return (station != null && station.getBoolean("HasSongHistory"));
    }


    @Override
    protected void updateListChoiceMode() {
        // The cast requires the host activity to be com.brivalor.MainActivity.
        Bundle station = ((com.brivalor.MainActivity) getActivity()).getSelectedStation();
        // Only stations flagged HasNpe keep the base class's choice mode; with no station or
        // without the flag, rows cannot be selected.
        if (station != null && station.getBoolean("HasNpe")) {
            super.updateListChoiceMode();
        } else {
            setListChoiceMode(AbsListView.CHOICE_MODE_NONE);
        }
    }
}
