package com.brivalor.stdapp;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.BundleListWidget;
import com.brivalor.BundleWidget;
import com.brivalor.Widget;
import com.brivalor.WidgetManager;
import com.brivalor.WidgetPagerWidget;

import java.util.ArrayList;

/**
 * Utility class used for pager with a list at position 0 and an "info" widget at position 1.<br>
 * <br>
 * The info widget display detailed information about the bundle selected from the list.
 */
public abstract class BundleInfoPagerWidget extends WidgetPagerWidget
        implements BundleListWidget.OnListItemSelectedListener {

    protected Bundle mBundle;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The nested widgets are built here only on first creation. On restore they are not
        // rebuilt here.
        if (savedInstanceState == null) {
            updateNestedWidgets();
        }
    }


    @Override
    protected void onNestedWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetArgsList) {
    }


    @Override
    protected void onNestedWidgetSelected(WidgetManager widgetManager, Bundle widgetArgs, int idx) {
    }


    @Override
    public void onListItemSelected(BundleListWidget listWidget, Bundle item, int idx) {
        // A null selection is ignored, leaving the current bundle and page unchanged.
        if (item != null) {
            mBundle = item;
            updateNestedWidgets();
            // The nested list is rebuilt before switching. When the list widget sits at page 0,
            // page 1 is the info widget.
            goToPage(1);
        }
    }


    private void updateNestedWidgets() {
        // Both casts require the host activity to be com.brivalor.MainActivity.
        final Bundle station = ((com.brivalor.MainActivity) getActivity()).getSelectedStation();
        final Bundle appConfig = ((com.brivalor.MainActivity) getActivity()).getAppConfig();
        ArrayList<Bundle> widgetArgsList = new ArrayList<Bundle>();

        Widget tempWidget;

        // Widget list
        Bundle widgetListArgs = new Bundle();
        widgetListArgs.putString("Class", getBundleListWidgetClass().getName());
        widgetListArgs.putParcelable("DataUri", getWidgetListUri());
        Widget.normalize(widgetListArgs);
        // This instance only decides whether the list is shown. If it declines, the list is left
        // out and the info widget takes page 0.
        tempWidget = Widget.instantiateFromBundle(getActivity(), widgetListArgs);
        if (tempWidget.shouldBeDisplayed(appConfig, station, widgetListArgs)) {
            widgetArgsList.add(widgetListArgs);
        }

        // Bundle info widget
        Bundle bundleWidgetArgs = new Bundle();
        bundleWidgetArgs.putString("Class", getBundleWidgetClass().getName());
        // mBundle stays null until an item has been selected.
        bundleWidgetArgs.putBundle("Bundle", mBundle);
        Widget.normalize(bundleWidgetArgs);

        // Update the existing info widget
        BundleWidget bundleWidget = (BundleWidget) findNestedWidget(bundleWidgetArgs);
        if (bundleWidget != null) {
            bundleWidget.setBundle(mBundle);
        }

        // Add the info widget
        tempWidget = Widget.instantiateFromBundle(getActivity(), bundleWidgetArgs);
        if (tempWidget.shouldBeDisplayed(appConfig, station, bundleWidgetArgs)) {
            widgetArgsList.add(bundleWidgetArgs);
        }

        // Set the list of nested widget.
        setNestedWidgetArgsList(widgetArgsList);
    }


    protected abstract Class<? extends BundleListWidget> getBundleListWidgetClass();


    protected abstract Uri getWidgetListUri();


    protected abstract Class<? extends BundleWidget> getBundleWidgetClass();
}
