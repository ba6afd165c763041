/*
 * Adapts a list of podcast item bundles for display, filling each item view through a
 * PodcastViewHolder that receives the adapter's bitmap memory cache.
 */
package com.brivalor.rss;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.viewholder.ViewHolder;

import java.util.ArrayList;

/**
 * Adapter for the {@link com.brivalor.rss.PodcastListWidget}.
 */
public class PodcastAdapter extends BundleArrayAdapter {

    public PodcastAdapter(Context context, int resource, ArrayList<Bundle> podcastBundles) {
        super(context, resource, podcastBundles);
    }


    @Override
    protected ViewHolder createItemViewHolder(View convertView) {
        return new PodcastViewHolder(convertView, getBitmapMemoryCache());
    }


    @Override
    public boolean isNpeEnabled() {
        // NPE mode stays off for every podcast item view.
        return false;
    }
}
