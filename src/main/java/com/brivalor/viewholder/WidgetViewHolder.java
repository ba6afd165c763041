/*
 * Binds a widget entry. The "Label" value fills a text view through the resource text updater, and
 * the holder sets a compound button as its select button along with its scroll view. It nests
 * nothing.
 */
package com.brivalor.viewholder;

import android.view.View;

import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;

public class WidgetViewHolder extends ViewHolder {
    public WidgetViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
    }

    @Override
    protected void onAddViewUpdaters() {
        addResourceTextViewUpdater(R.id.tritonApp_widgetViewHolder_textView_label, "Label");

        setScrollViewId(R.id.tritonApp_widgetViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_widgetViewHolder_compoundButton_select);
    }
}
