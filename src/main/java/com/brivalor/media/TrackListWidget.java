/*
 * A media list with TrackAdapter rows that never loads data itself: refreshListData does nothing,
 * so items arrive only through setItems.
 */
package com.brivalor.media;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.R;
import com.brivalor.adapter.BundleArrayAdapter;

import java.util.ArrayList;

public abstract class TrackListWidget extends MediaListWidget {
    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource,
                                                          ArrayList<Bundle> items) {
        return new TrackAdapter(context, resource, items);
    }


    @Override
    protected void refreshListData() {
        // Nothing to do.
    }


    protected int getLabelId() {
        return R.string.tritonApp_trackList_label;
    }
}
