/*
 * Bundle adapter whose regular rows use ImageViewHolder bound to the image view id given to the
 * constructor, with the NPE flag switched on there and handed to every new holder.
 */
package com.brivalor.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.util.Assert;
import com.brivalor.viewholder.ImageViewHolder;
import com.brivalor.viewholder.ViewHolder;

import java.util.ArrayList;

public class ImageAdapter extends BundleArrayAdapter {

    private final int mImageViewId;


    public ImageAdapter(Context context, int resource, ArrayList<Bundle> itemBundles, int imageViewId) {
        super(context, resource, itemBundles);

        mImageViewId = imageViewId;
        setNpeEnabled(true);
    }

    @Override
    protected ViewHolder createItemViewHolder(View itemView) {
        // An imageViewId of 0 is rejected only when the first row is built, not in the
        // constructor.
        Assert.assertTrue(mImageViewId != 0);
        return new ImageViewHolder(itemView, getBitmapMemoryCache(), mImageViewId, isNpeEnabled());
    }

}
