/*
 * Media detail page with the app's own layout and label; its share action builds a played-song
 * share bundle from the displayed media bundle and opens it in a dialog.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

public class MediaWidget extends com.brivalor.media.MediaWidget {
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_media;
    }


    @Override
    protected void onShareClick() {
        Bundle shareWidgetBundle = ShareWidget.createSharePlayedSongBundle(getBundle());
        showWidgetInDialog(shareWidgetBundle);
    }


    @Override
    protected int getLabelId() {
        return R.string.tritonApp_media_label;
    }
}
