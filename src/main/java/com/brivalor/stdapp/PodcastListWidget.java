/*
 * Podcast list widget for this app that sets the list and row layouts and, when a row's share
 * action fires, opens a share dialog for that row's podcast item.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

/**
 * Widget that displays a list of podcasts.
 */
public class PodcastListWidget extends com.brivalor.rss.PodcastListWidget {
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_list_light;
    }

    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_podcastlist_item;
    }

    @Override
    public void onListItemShareClick(AbsListView sender, View sourceView, int position, Bundle podcastItem) {
        Bundle shareWidgetBundle = ShareWidget.createSharePodcastItem(podcastItem);
        showWidgetInDialog(shareWidgetBundle);
    }
}
