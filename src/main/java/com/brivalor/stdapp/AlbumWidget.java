/*
 * Adapts the shared album widget with this app's layouts, shares the currently shown album through
 * a dialog, and supplies this package's TrackListWidget as the track list class.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

public class AlbumWidget extends com.brivalor.media.AlbumWidget {

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_album;
    }


    @Override
    public int getImageViewerLayoutId() {
        return R.layout.tritonapp_imageviewer;
    }


    @Override
    public void onShareClick() {
        Bundle widgetArgs = ShareWidget.createShareAlbumBundle(getAlbum());
        showWidgetInDialog(widgetArgs);
    }


    @Override
    protected Class<? extends com.brivalor.media.TrackListWidget> getTrackListWidgetClass() {
        return TrackListWidget.class;
    }
}
