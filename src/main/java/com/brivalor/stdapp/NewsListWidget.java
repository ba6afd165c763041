/*
 * News list using the light list layout and the news row layout; pressing share on a row turns
 * that row's bundle into a news share bundle and opens it in a dialog.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

public class NewsListWidget extends com.brivalor.rss.NewsListWidget {
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_list_light;
    }


    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_newslist_item;
    }


    @Override
    public void onListItemShareClick(AbsListView listView, View view, int idx, Bundle bundle) {
        Bundle shareWidgetBundle = ShareWidget.createShareNewsItem(bundle);
        showWidgetInDialog(shareWidgetBundle);
    }
}
