/*
 * Pager of favorite media that pairs FavoriteMediaListWidget with FavoriteMediaWidget through
 * MediaInfoPagerWidget, under its own label and layout.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

import com.brivalor.BundleListWidget;

public class FavoritesWidget extends MediaInfoPagerWidget {

    @Override
    protected int getLabelId() {
        return R.string.tritonApp_favorites_media_label;
    }


    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_favorites_media;
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs) {
        // Same rule as FavoriteMediaListWidget: shown only for a selected station whose
        // HasSongHistory flag is true, so the pager and its list appear under the same condition.
        return (station != null && station.getBoolean("HasSongHistory"));
    }


    @Override
    protected Class<? extends BundleListWidget> getMediaListWidgetClass() {
        return FavoriteMediaListWidget.class;
    }


    @Override
    protected Class<? extends MediaWidget> getMediaWidgetClass() {
        return FavoriteMediaWidget.class;
    }
}
