/*
 * Binds a sort option. A nested ImageViewHolder registered as "Image" shows its image, the "Label"
 * value goes through the resource text updater, and a compound button serves as the select button.
 */
package com.brivalor.viewholder;

import android.view.View;

import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;

public class SortViewHolder extends ViewHolder {
    public SortViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.tritonApp_sortViewHolder_imageView, false);
        addNestedViewHolder(imageViewHolder, "Image");
    }


    @Override
    protected void onAddViewUpdaters() {
        addResourceTextViewUpdater(R.id.tritonApp_sortViewHolder_textView_label, "Label");
        setScrollViewId(R.id.tritonApp_sortViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_sortViewHolder_compoundButton_select);
    }

    /**
     * Returns the holder registered under "Image" in onAddNestedWidgets, so both places must use
     * the same key.
     */
    @Override
    public ViewHolder getNestedImageViewHolder() {
        return getNestedViewHolder("Image");
    }
}
