/*
 * Adapter that turns media bundles into list rows, each row held by a MediaViewHolder.
 */
package com.brivalor.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.viewholder.ViewHolder;

import java.util.ArrayList;

public class MediaAdapter extends BundleArrayAdapter {

    public MediaAdapter(Context context, int textViewResourceId,
                        ArrayList<Bundle> bundleList) {
        super(context, textViewResourceId, bundleList);
        // Each holder takes the flag's value when createItemViewHolder builds it.
        setNpeEnabled(true);// Enable NPE by default
    }


    @Override
    protected ViewHolder createItemViewHolder(View itemView) {
        return new MediaViewHolder(itemView, getBitmapMemoryCache(), isNpeEnabled());
    }
}
