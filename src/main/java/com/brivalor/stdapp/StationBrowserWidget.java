package com.brivalor.stdapp;

/**
 * Returns the stdapp subclasses, so the nested sort and station lists use the stdapp layouts
 * instead of the base ones.
 */
public class StationBrowserWidget extends com.brivalor.station.StationBrowserWidget {

    /**
     * Get the class of the SortListWidget to use
     */
    @Override
    protected Class<? extends com.brivalor.SortListWidget> getSortListWidgetClass() {
        return SortListWidget.class;
    }


    /**
     * Get the class of the StationListWidget to use
     */
    @Override
    protected Class<? extends com.brivalor.station.StationListWidget> getStationListWidgetClass() {
        return StationListWidget.class;
    }


    /**
     * Get the default layout ID
     */
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_stationbrowser;
    }

}
