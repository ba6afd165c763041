/*
 * News item page with the app's item and image viewer layouts; sharing builds a share bundle from
 * the news item currently shown and opens it in a dialog rather than navigating away.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

public class NewsItemWidget extends com.brivalor.rss.NewsItemWidget {
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_news_item;
    }


    @Override
    public int getImageViewerLayoutId() {
        return R.layout.tritonapp_imageviewer;
    }


    @Override
    protected void onShareClick() {
        Bundle shareWidgetBundle = ShareWidget.createShareNewsItem(getNewsItem());
        showWidgetInDialog(shareWidgetBundle);
    }
}
