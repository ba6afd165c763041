/*
 * Media history pager: gives its label and layout, uses MediaHistoryListWidget as the first nested
 * page, and appears only for stations whose bundle has "HasSongHistory" set.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

import com.brivalor.BundleListWidget;

public class MediaHistoryWidget extends MediaInfoPagerWidget {
    @Override
    protected int getLabelId() {
        return R.string.tritonApp_mediaHistory_label;
    }


    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_mediahistory_pager;
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs) {
        // A null station hides the pager.
        return station != null  &&  station.getBoolean("HasSongHistory");
    }


    @Override
    protected Class<? extends BundleListWidget> getMediaListWidgetClass() {
        return MediaHistoryListWidget.class;
    }
}
