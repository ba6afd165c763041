/*
 * Pager of a station's podcasts: the list comes from the station's "PodcastUri" and is shown with
 * PodcastListWidget, and each entry is shown with PodcastItemWidget.
 */
package com.brivalor.stdapp;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.BundleListWidget;
import com.brivalor.BundleWidget;

/**
 * Widget that displays the podcasts of a station.
 */
public class PodcastsWidget extends BundleInfoPagerWidget {
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_podcasts;
    }

    protected int getLabelId() {
        return R.string.tritonApp_podcasts_label;
    }

    protected Uri getWidgetListUri() {
        // Return the Podcasts URL from the station definition
        Bundle station = ((com.brivalor.MainActivity) getActivity()).getSelectedStation();
        // Reads the station from the activity, not the station given to shouldBeDisplayed; this
        // page is shown only when that URI is present.
        return (Uri) station.getParcelable("PodcastUri");        
    }

    @Override
    protected Class<? extends BundleListWidget> getBundleListWidgetClass() {
        return PodcastListWidget.class;
    }

    @Override
    protected Class<? extends BundleWidget> getBundleWidgetClass() {
        return PodcastItemWidget.class;
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs) {
        // Hidden unless the station has a "PodcastUri", the same value getWidgetListUri reads.
        return (station != null  &&  station.getParcelable("PodcastUri") != null);
    }
}
