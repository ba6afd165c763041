/*
 * Adapter for track rows, using TrackViewHolder and reporting NPE as off for every row.
 */
package com.brivalor.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.viewholder.ViewHolder;

import java.util.ArrayList;

public class TrackAdapter extends BundleArrayAdapter {
    public TrackAdapter(Context context, int resource, ArrayList<Bundle> items) {
        super(context, resource, items);
    }


    @Override
    protected ViewHolder createItemViewHolder(View view) {
        return new TrackViewHolder(view, getBitmapMemoryCache());
    }


    //----------------------------------------------------------------------------------------------
    // Data management
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean isNpeEnabled() {
        // Always false, so unlike MediaAdapter no track row asks for NPE; TrackViewHolder also
        // passes false on its own.
        return false;
    }
}
