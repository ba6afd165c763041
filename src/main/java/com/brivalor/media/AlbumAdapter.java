/*
 * Supplies album rows to a Bundle-backed list, giving each row view an AlbumViewHolder that shares
 * the adapter's bitmap memory cache.
 */
package com.brivalor.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.viewholder.ViewHolder;

import java.util.ArrayList;

public class AlbumAdapter extends BundleArrayAdapter {

    public AlbumAdapter(Context context, int resource, ArrayList<Bundle> objects) {
        super(context, resource, objects);
        // Read back by createItemViewHolder, so every album holder this adapter builds has Npe
        // enabled.
        setNpeEnabled(true);
    }


    @Override
    protected ViewHolder createItemViewHolder(View rootView) {
        return new AlbumViewHolder(rootView, getBitmapMemoryCache(), isNpeEnabled());
    }
}
