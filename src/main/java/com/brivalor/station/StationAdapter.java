/*
 * Binds station Bundles to list rows through StationViewHolder, giving each holder the base
 * adapter's bitmap memory cache.
 */
package com.brivalor.station;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.viewholder.ViewHolder;

import java.util.ArrayList;

/**
 * Station Adapter
 */
public class StationAdapter extends BundleArrayAdapter {

    /**
     * Constructor
     */
    public StationAdapter(Context context, int resource, ArrayList<Bundle> stationList) {
        super(context, resource, stationList);
        setNpeEnabled(true);
    }


    @Override
    protected ViewHolder createItemViewHolder(View v) {
        return new StationViewHolder(v, getBitmapMemoryCache());
    }


    @Override
    public boolean isNpeEnabled() {
        // Returns false regardless of the setNpeEnabled(true) call made in the constructor.
        return false;
    }
}
