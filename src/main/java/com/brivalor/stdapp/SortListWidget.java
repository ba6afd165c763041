package com.brivalor.stdapp;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.adapter.SortAdapter;

import java.util.ArrayList;

/**
 * Sort list that uses the stdapp list and item layouts.
 */
public class SortListWidget extends com.brivalor.SortListWidget {

	/**
	 * Create the adapter to use
	 */
	@Override
	protected BundleArrayAdapter createBundleArrayAdapter(Context context, int rowLayoutId, ArrayList<Bundle> itemList) {
		// Lists use SortAdapter, and the given layout id is passed on unchanged.
		return new SortAdapter(context, rowLayoutId, itemList);
	}


    /**
     * Get the default list item layout to use
     */
    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_stationsortlist_item;
    }


    /**
     * Get the default layout ID
     */
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_list_station;
    }

}
