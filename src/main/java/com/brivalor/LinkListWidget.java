/*
 * Fills a list from the selected station's Links entries and opens the tapped entry's Uri with a
 * view intent. Subclasses can replace the data source and click handling while reusing launchLink.
 */
package com.brivalor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.adapter.LinkAdapter;

import java.util.ArrayList;

/**
 * Widget that displays a list of links and launches the requests on the system when the user touch an entry.
 */
public abstract class LinkListWidget extends BundleListWidget {

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        return new LinkAdapter(context, resource, bundleList);
    }


    @Override
    protected void refreshListData() {
        MainActivity mainActivity = (MainActivity)getActivity();

        // Informations of the current station
        Bundle station = mainActivity.getSelectedStation();
        // Items come from the Links list of the station currently selected in MainActivity.
        ArrayList<Bundle> linkBundleList = station.getParcelableArrayList("Links");
        setItems(linkBundleList);
    }


    @Override
    protected int getLabelId() {
        return R.string.tritonApp_links_label;
    }


    @Override
    public void onListItemClick(AbsListView listView, View view, int idx, Bundle link) {
        launchLink(link);
    }


    /**
     * Opens the link's Uri with ACTION_VIEW; when no installed app handles it,
     * ActivityNotFoundException is swallowed and the tap does nothing.
     */
    protected void launchLink(Bundle link) {
        Uri uri = (Uri)link.getParcelable("Uri");

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(uri);
        try {
            this.startActivity(i);
        }
        catch (ActivityNotFoundException e) {
            // No app opens this link
        }
    }
}
