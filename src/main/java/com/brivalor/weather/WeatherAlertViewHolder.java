/*
 * Binds an alert Bundle to the alert dialog layout: the "Title" and "Description" entries go to
 * their text views, and the scroll view and select button are registered by id.
 */
package com.brivalor.weather;

import android.view.View;

import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.viewholder.ViewHolder;

public class WeatherAlertViewHolder extends ViewHolder
{

    public WeatherAlertViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache)
    {
        super(rootView, bitmapMemoryCache);
    }


    /**
     * An alert has no nested widgets, so nothing is added here.
     */
    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache)
    {
        // Do nothing
    }


    @Override
    protected void onAddViewUpdaters()
    {
        addTextViewUpdater(R.id.tritonApp_weatherAlertViewHolder_textView_description, "Description");
        addTextViewUpdater(R.id.tritonApp_weatherAlertViewHolder_textView_title, "Title");

        setScrollViewId(R.id.tritonApp_weatherAlertViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_weatherAlertViewHolder_button_select);
    }
}
