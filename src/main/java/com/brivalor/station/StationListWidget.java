/*
 * Shows station Bundles in a list that puts favorite stations on top and groups the rest into
 * sections by the current sort field. A local broadcast receiver is registered when the activity
 * is created and unregistered when the view is destroyed; each favorite addition or removal
 * triggers refreshList. Favorite ids come from FavoriteStationDatabase, rows are built by
 * StationAdapter, and ordering uses a StationBundle.Comparator seeded with the last known
 * location.
 */
package com.brivalor.station;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.brivalor.BundleListWidget;
import com.brivalor.R;
import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.data.TdBundle;
import com.brivalor.util.LocationUtil;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * List of stations.
 *
 * @see BundleListWidget
 * @see StationAdapter
 */
public abstract class StationListWidget extends BundleListWidget {
    private BroadcastReceiver mFavoriteReceiver;


    public StationListWidget() {
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // FavoriteStationDatabase Receiver
        mFavoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshList();
            }
        };

        IntentFilter favDbIntentFilter = new IntentFilter();
        favDbIntentFilter.addAction("com.brivalor.FavoriteStationDatabase.action.STATION_ADDED");
        favDbIntentFilter.addAction("com.brivalor.FavoriteStationDatabase.action.STATION_REMOVED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFavoriteReceiver, favDbIntentFilter);
    }


    @Override
    public void onDestroyView() {
        // Unregister the FavoriteStationDatabase Receiver
        if (mFavoriteReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavoriteReceiver);
            mFavoriteReceiver = null;
        }

        super.onDestroyView();
    }


    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int textViewResourceId, ArrayList<Bundle> itemList) {
        return new StationAdapter(context, textViewResourceId, itemList);
    }


    @Override
    protected int getLabelId() {
        return R.string.tritonApp_stationList_label;
    }


    @Override
    public void updateOnTopItemIds() {
        // The database is opened only for this read and released right after; the returned id set
        // is what getItemSectionLabel later checks.
        FavoriteStationDatabase favoriteStationDb = new FavoriteStationDatabase(getActivity());
        HashSet<String> onTopItemIds = favoriteStationDb.getAllFavoriteIds();
        favoriteStationDb.release();

        setOnTopItemIds(onTopItemIds);
    }


    /**
     * Get the label used to identify a group of items in the list view.
     */
    @Override
    protected String getItemSectionLabel(Bundle stationBundle) {
        final Resources resources = getResources();
        HashSet<String> onTopItemContainer = getOnTopItemIds();
        String sectionLabel = null;

        // Group favorites at the 'top'
        if (onTopItemContainer != null && onTopItemContainer.contains(stationBundle.getString("Id"))) {
            sectionLabel = resources.getString(R.string.tritonApp_stationList_sortItemLabel_favorites);
        } else {
            Bundle sortBundle = getSortBundle();
            String sortId = (sortBundle == null) ? null : sortBundle.getString("Id");

            // Build the section identifier based on the sort property.
            if (sortId != null) {
                // Genre mode
                if (sortId.equals("Genre")) {
                    sectionLabel = stationBundle.getString("Genre");
                }
                // Geographic mode
                else if (sortId.equals("Coordinates") || sortId.equals("City")) {
                    sectionLabel = stationBundle.getString("City");
                }
                // Name mode
                else if (sortId.equals("Name")) {
                    sectionLabel = getNameSectionLabel(stationBundle);
                }
            }

            // Default label
            if (StringUtil.isNullOrEmpty(sectionLabel)) {
                sectionLabel = resources.getString(R.string.tritonApp_list_section_other);
            }
        }

        return sectionLabel;
    }


    @Override
    protected TdBundle.Comparator createListComparator() {
        return new StationBundle.Comparator();
    }


    @Override
    protected void initListComparator(TdBundle.Comparator comparator) {
        super.initListComparator(comparator);
        StationBundle.Comparator stationComparator = (StationBundle.Comparator) comparator;
        // The location may be null, in which case distance comparisons tie and stations fall back
        // to name order.
        stationComparator.setLocation(LocationUtil.getLastKnownLocation(getActivity()));
    }


    private String getNameSectionLabel(Bundle stationBundle) {
        String sectionLabel = null;
        String name = stationBundle.getString("Name");
        if (!StringUtil.isNullOrEmpty(name)) {
            // All digits collapse into one "#" section; other names use their first character as
            // it is, so "99 Radio" gives "#" and "jazz" gives "j", with case unchanged.
            sectionLabel = Character.isDigit(name.charAt(0)) ? "#" : name.substring(0, 1);
        }
        return sectionLabel;
    }
}
