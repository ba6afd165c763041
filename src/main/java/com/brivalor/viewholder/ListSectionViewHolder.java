/*
 * Binds a list section. An ImageViewHolder nested under the "Image" key draws the section image,
 * and two text views show the "Text1" and "Text2" values. The section sets its own scroll view and
 * select button ids.
 */
package com.brivalor.viewholder;

import android.view.View;

import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;

public class ListSectionViewHolder extends ViewHolder {
    public ListSectionViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.tritonApp_listSectionViewHolder_imageView, false);
        // The nested image holder uses the overlay button as its select button, separate from the
        // section's own select button set in onAddViewUpdaters.
        imageViewHolder.setSelectButtonId(R.id.tritonApp_listSectionViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, "Image");
    }

    @Override
    protected void onAddViewUpdaters() {
        addTextViewUpdater(R.id.tritonApp_listSectionViewHolder_textView_text1, "Text1");
        addTextViewUpdater(R.id.tritonApp_listSectionViewHolder_textView_text2, "Text2");

        setScrollViewId(R.id.tritonApp_listSectionViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_listSectionViewHolder_button_select);
    }


    /**
     * The "Image" key here must match the key used in onAddNestedWidgets.
     */
    @Override
    public ViewHolder getNestedImageViewHolder() {
        return getNestedViewHolder("Image");
    }


}
