/*
 * Provides the app's about screen layout and opens the share-app dialog. It also builds the
 * license entries the base about widget shows, one Bundle per row of a fixed label/license table.
 */
package com.brivalor.stdapp;

import android.os.Bundle;

import com.brivalor.LicenseBundle;
import com.brivalor.util.ResourcesUtil;

import java.util.ArrayList;

public class AboutWidget extends com.brivalor.AboutWidget {

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_about;
    }


    @Override
    protected void onShareAppClick() {
        Bundle args = ShareWidget.createShareAppBundle();
        showWidgetInDialog(args);
    }


    @Override
    protected ArrayList<Bundle> createLicenses() {
        // Each row is {label string id, raw license text id}. Index 0 fills the Label key and
        // index 1 fills the Description key, so these four rows yield four bundles in this order.
        final int[][] licenseInfo = {

                // CircularSeekBar
                {R.string.circularSeekBar_label, R.raw.apache2_0_license},

                // Number Picker
                {R.string.numberPicker_label, R.raw.apache2_0_license},

                {R.string.stdapp_about_license_commons_libs, R.raw.apache2_0_license},

                {R.string.twoWay_label, R.raw.twoway_license},

        };

        ArrayList<Bundle> licenseBundleList = new ArrayList<Bundle>();
        for (int[] license : licenseInfo) {
            Bundle licenseBundle = new Bundle();
            licenseBundle.putString("Label", getResources().getString(license[0]));
            // The full text of the raw resource, read through the host activity, becomes the
            // description.
            licenseBundle.putString("Description", ResourcesUtil.readRawResourceContent(getActivity(), license[1]));
            LicenseBundle.normalize(licenseBundle);
            licenseBundleList.add(licenseBundle);
        }

        return licenseBundleList;
    }
}
