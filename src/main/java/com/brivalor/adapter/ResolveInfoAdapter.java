/*
 * Bundle adapter whose regular rows are shown by ResolveInfoViewHolder using the shared bitmap
 * cache; section rows still come from the base class.
 */
package com.brivalor.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.viewholder.ResolveInfoViewHolder;
import com.brivalor.viewholder.ViewHolder;

import java.util.ArrayList;

public class ResolveInfoAdapter extends BundleArrayAdapter {


    public ResolveInfoAdapter(Context context, int resource, ArrayList<Bundle> itemBundles) {
        super(context, resource, itemBundles);
    }

    @Override
    protected ViewHolder createItemViewHolder(View itemView) {
        return new ResolveInfoViewHolder(itemView, getBitmapMemoryCache());
    }

    @Override
    public boolean isNpeEnabled() {
        return false;
    }
}
