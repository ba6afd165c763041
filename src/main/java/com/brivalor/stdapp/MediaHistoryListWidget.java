/*
 * Provides the history list's layouts and its share action, and allows item selection only when
 * the selected station has the "HasNpe" flag set.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

public class MediaHistoryListWidget extends com.brivalor.media.MediaHistoryListWidget {
    @Override
    protected int getDefaultLayoutId(){
        return R.layout.stdapp_list_light;
    }


    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_medialist_item;
    }


    @Override
    public void onListItemShareClick(AbsListView listView, View view, int idx, Bundle bundle) {
        // The tapped row's bundle is turned into a played-song share bundle and shown in a dialog
        // rather than replacing the current page.
        Bundle shareWidgetBundle = ShareWidget.createSharePlayedSongBundle(bundle);
        showWidgetInDialog(shareWidgetBundle);
    }


    @Override
    protected void updateListChoiceMode() {
        com.brivalor.MainActivity mainActivity = (com.brivalor.MainActivity) getActivity();
        // With no activity attached, the choice mode is left as it is.
        if (mainActivity != null) {
            // Media selection is only enabled for stations with NPE.
            Bundle station = mainActivity.getSelectedStation();
            // A missing station counts as no NPE, so rows cannot be selected and the detail pages
            // never open from this list.
            if (station != null && station.getBoolean("HasNpe")) {
                super.updateListChoiceMode();
            }
            else
                setListChoiceMode(AbsListView.CHOICE_MODE_NONE);
        }
    }
}
