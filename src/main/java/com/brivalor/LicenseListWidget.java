/*
 * Lists license bundles through LicenseAdapter, supplying its own default screen and row layouts
 * and its title label.
 */
package com.brivalor;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.adapter.LicenseAdapter;

import java.util.ArrayList;

public class LicenseListWidget extends BundleListWidget {
    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        return new LicenseAdapter(context, resource, bundleList);
    }


    @Override
    protected int getLabelId() {
        return R.string.tritonApp_licenseViewer_label;
    }


    @Override
    protected int getDefaultLayoutId() {
        return R.layout.tritonapp_licenselist;
    }


    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.tritonapp_licenselist_item;
    }
}
