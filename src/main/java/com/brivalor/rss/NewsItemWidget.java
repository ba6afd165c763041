package com.brivalor.rss;

import android.os.Bundle;
import android.view.View;

import com.brivalor.BundleWidget;
import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.viewholder.ViewHolder;

/**
 * Widget capable of displaying a RSS item.
 */
public abstract class NewsItemWidget extends BundleWidget {

    /**
     * isNpeMode is ignored; the same NewsViewHolder is built in either mode.
     */
    @Override
    protected ViewHolder createViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean isNpeMode) {
        return new NewsViewHolder(rootView, bitmapMemoryCache);
    }


    @Override
    protected int getLabelId() {
        // Same label as NewsListWidget, so both widgets show one news title.
        return R.string.tritonApp_news_label;
    }


    /**
     * Get the current news item.
     *
     * @return News item bundle or null.
     */
    public Bundle getNewsItem() {
        return getBundle();
    }

}
