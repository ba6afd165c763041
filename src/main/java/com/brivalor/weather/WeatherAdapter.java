/*
 * Adapts a list of weather Bundles to list rows, giving each row a WeatherViewHolder that shares
 * the adapter's bitmap cache; WeatherDialog uses it for both forecast lists.
 */
package com.brivalor.weather;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.viewholder.ViewHolder;

import java.util.ArrayList;

public class WeatherAdapter extends BundleArrayAdapter
{

    public WeatherAdapter(Context context, int resource, ArrayList<Bundle> bundleList)
    {
        super(context, resource, bundleList);
    }


    @Override
    protected ViewHolder createItemViewHolder(View convertView)
    {
        return new WeatherViewHolder(convertView, getBitmapMemoryCache());
    }


}
