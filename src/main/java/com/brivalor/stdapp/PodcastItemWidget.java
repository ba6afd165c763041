/*
 * Podcast episode widget for this app that supplies its own item and image viewer layouts and
 * opens a share dialog built from the current episode.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

/**
 * Widget that displays a podcast episode.
 */
public class PodcastItemWidget extends com.brivalor.rss.PodcastItemWidget {
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_podcasts_item;
    }

    @Override
    public int getImageViewerLayoutId() {
        return R.layout.tritonapp_imageviewer;
    }

    @Override
    protected void onShareClick() {
        Bundle shareWidgetBundle = ShareWidget.createSharePodcastItem(getPodcastItem());
        showWidgetInDialog(shareWidgetBundle);
    }
}
