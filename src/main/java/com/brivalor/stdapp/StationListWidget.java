package com.brivalor.stdapp;

/**
 * Station list that uses stdapp layouts for the list, its items and its section headers.
 */
public class StationListWidget extends com.brivalor.station.StationListWidget {

    /**
     * Get the default layout ID
     */
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_stationlist;
    }


    /**
     * Get the default list item layout to use
     */
    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_stationlist_item;
    }


    /**
     * Get the default list section layout to use
     */
    @Override
    protected int getDefaultListSectionLayoutId() {
        return R.layout.stdapp_stationlist_section;
    }

}
