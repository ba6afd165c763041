/*
 * Adapts a list of item bundles for display, filling each item view through a NewsViewHolder that
 * receives the adapter's bitmap memory cache.
 */
package com.brivalor.rss;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.viewholder.ViewHolder;

import java.util.ArrayList;

public class NewsAdapter extends BundleArrayAdapter {

    public NewsAdapter(Context context, int resource, ArrayList<Bundle> items) {
        super(context, resource, items);
    }


    @Override
    protected ViewHolder createItemViewHolder(View convertView) {
        return new NewsViewHolder(convertView, getBitmapMemoryCache());
    }


    @Override
    public boolean isNpeEnabled() {
        // NPE mode stays off for news item views.
        return false;
    }
}
