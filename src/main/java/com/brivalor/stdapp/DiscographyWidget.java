package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

/**
 * Shows a discography list with this app's list and item layouts and names this package's
 * AlbumWidget as its album widget class. An item's share action opens a share dialog.
 */
public class DiscographyWidget extends com.brivalor.media.DiscographyWidget {

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_list_light;
    }


    @Override
    public int getDefaultListItemLayoutId() {
        return R.layout.stdapp_discography_item;
    }


    @Override
    public String getAlbumWidgetClass() {
        return AlbumWidget.class.getName();
    }


    @Override
    public void onListItemShareClick(AbsListView listView, View view, int idx, Bundle mediaBundle) {
        // Shares the tapped row's media bundle as an album, not any album selected elsewhere.
        Bundle widgetArgs = ShareWidget.createShareAlbumBundle(mediaBundle);
        showWidgetInDialog(widgetArgs);
    }
}
