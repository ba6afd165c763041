/*
 * Displays a list of Bundles, picking for each row either the regular row layout or a
 * section-header layout based on the bundle's "BundleType" string. Each row view is inflated once
 * and paired with a ViewHolder stored in its tag; recycled views reuse that holder and only get
 * update() with the new bundle. Subclasses build the regular row holder through
 * createItemViewHolder, while section rows always use ListSectionViewHolder. The click listeners
 * and bitmap cache are read only when a row view is first inflated, so they must be set before the
 * list builds its rows to reach every row.
 */
package com.brivalor.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.brivalor.ListSectionBundle;
import com.brivalor.util.Assert;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.viewholder.ListSectionViewHolder;
import com.brivalor.viewholder.ViewHolder;

import java.util.ArrayList;

public abstract class BundleArrayAdapter extends ArrayAdapter<Bundle> {
    protected final String TAG = getClass().getSimpleName();
    private LayoutInflater mInflater;
    private BitmapMemoryCache mBitmapMemoryCache;
    /**
     * Layout for section headers; stays 0 until setSectionResource is called, which also limits
     * getViewTypeCount to one type.
     */
    private int mSectionResource;
    private int mResource;
    /**
     * Only stored here; subclasses read it through isNpeEnabled() when building holders, and some
     * override that getter.
     */
    private boolean mNpeEnabled;
    private View.OnClickListener mOnItemClickListener;
    private View.OnClickListener mOnItemImageOverlayClickListener;
    private View.OnClickListener mOnItemShareClickListener;


    public BundleArrayAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        super(context, resource, 0, bundleList);

        mResource = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a section header; a missing or different "BundleType" falls back to the
        // regular row type 0.
        int value = 0;
        final Bundle bundle = getItem(position);
        String bundleType = bundle.getString("BundleType");

        if (bundleType != null && bundleType.equals(ListSectionBundle.TAG)) {
            value = 1;
        }
        return value;
    }

    @Override
    public int getViewTypeCount() {
        // The list widget requires every getItemViewType result to be below this count, and
        // recycles views per type, which keeps a recycled view's tag holder matching its row type.
        return mSectionResource == 0 ? 1 : 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Section headers report disabled, so only regular rows can be clicked or selected.
        return (getItemViewType(position) == 0);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Bundle
        final Bundle itemBundle = getItem(position);

        // Create or recycle a View
        View itemView = convertView;
        // The holder comes either from a fresh inflate and setTag below, or from the tag of a
        // recycled view of the same type.
        ViewHolder viewHolder = null;
        if (itemView == null) {
            final int itemViewType = getItemViewType(position);
            switch (itemViewType) {
                case 0: {
                    // Inflate a standard view
                    itemView = mInflater.inflate(mResource, parent, false);
                    // Create an adapted ViewHolder
                    viewHolder = createItemViewHolder(itemView);
                    // Listeners are attached only when the holder is created, so setting a
                    // listener later does not reach rows already built.
                    viewHolder.setOnImageOverlayClickListener(mOnItemImageOverlayClickListener);
                    viewHolder.setOnSelectClickListener(mOnItemClickListener);
                    viewHolder.setOnShareClickListener(mOnItemShareClickListener);
                    break;
                }

                case 1: {
                    // CASE BundleType = ListSectionBundle
                    // Inflate a section view
                    itemView = mInflater.inflate(mSectionResource, parent, false);
                    // Create a ListSectionViewHolder
                    viewHolder = new ListSectionViewHolder(itemView, getBitmapMemoryCache());
                    break;
                }

                default: {
                    Assert.failUnhandledValue(TAG, itemViewType);
                    break;
                }
            }
            // Stored so the recycled-view branch below can get the holder back without looking up
            // child views again.
            itemView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) itemView.getTag();
        }

        // Update the view with the current Bundle
        viewHolder.update(itemBundle);
        return itemView;

    }

    @Override
    public long getItemId(int position) {
        long value;

        // The position check keeps getItem from running past the end of the list; with
        // hasStableIds always true, the else branch is reached only for such positions.
        if (hasStableIds() && position < getCount()) {
            value = getItem(position).getLong("IdHash", 0);
            // ID not found, use the position instead.
            if (value == 0) {
                // A bundle without "IdHash" reads as 0, so for example the row at position 3 gets
                // id 3.
                value = position;
            }
        }
        else {
            value = position;
        }
        return value;
    }

    @Override
    public boolean hasStableIds() {
        // Declared stable because ids come from each bundle's "IdHash" where present rather than
        // from the row position alone.
        return true;
    }


    protected abstract ViewHolder createItemViewHolder(View itemView);


    protected LayoutInflater getInflater() {
        return mInflater;
    }


    public BitmapMemoryCache getBitmapMemoryCache() {
        return mBitmapMemoryCache;
    }

    public void setBitmapMemoryCache(BitmapMemoryCache bitmapMemoryCache) {
        mBitmapMemoryCache = bitmapMemoryCache;
    }


    public boolean isNpeEnabled() {
        return mNpeEnabled;
    }

    public void setNpeEnabled(boolean enabled) {
        mNpeEnabled = enabled;
    }


    public void setSectionResource(int sectionResource) {
        mSectionResource = sectionResource;
    }


    public View.OnClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemImageOverlayClickListener(View.OnClickListener onItemImageOverlayClickListener) {
        mOnItemImageOverlayClickListener = onItemImageOverlayClickListener;
    }

    public void setOnItemShareClickListener(View.OnClickListener onItemShareClickListener) {
        mOnItemShareClickListener = onItemShareClickListener;
    }

}
