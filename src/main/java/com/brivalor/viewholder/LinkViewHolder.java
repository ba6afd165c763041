/*
 * Binds a link entry by showing the "Label" bundle value in one text view and setting the holder's
 * scroll view and select button ids. It adds no nested holders.
 */
package com.brivalor.viewholder;

import android.view.View;

import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;

public class LinkViewHolder extends ViewHolder {
    public LinkViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
    }

    @Override
    protected void onAddViewUpdaters() {
        addTextViewUpdater(R.id.tritonApp_linkViewHolder_textView_label, "Label");
        setScrollViewId(R.id.tritonApp_linkViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_linkViewHolder_button_select);
    }
}
