/*
 * News pager: supplies its layout, label, list page class and item page class to
 * BundleInfoPagerWidget. It reads the list address from the selected station's "NewsUri" and
 * appears only for stations that have one.
 */
package com.brivalor.stdapp;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.BundleListWidget;
import com.brivalor.BundleWidget;

public class NewsWidget extends BundleInfoPagerWidget {
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_news;
    }


    @Override
    protected int getLabelId() {
        return R.string.tritonApp_news_label;
    }


    @Override
    protected Uri getWidgetListUri() {
        // Expects an attached MainActivity with a selected station. Returns null when the station
        // bundle has no "NewsUri" entry.
        Bundle station = ((com.brivalor.MainActivity) getActivity()).getSelectedStation();
        return (Uri) station.getParcelable("NewsUri");
    }


    @Override
    protected Class<? extends BundleListWidget> getBundleListWidgetClass() {
        return NewsListWidget.class;
    }


    @Override
    protected Class<? extends BundleWidget> getBundleWidgetClass() {
        return NewsItemWidget.class;
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs) {
        // Both a null station and a missing "NewsUri" hide the pager, matching the key that
        // getWidgetListUri reads.
        return station != null && station.getParcelable("NewsUri") != null;
    }
}
