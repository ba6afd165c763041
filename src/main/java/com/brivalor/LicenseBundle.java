package com.brivalor;

import android.os.Bundle;

import com.brivalor.data.BundleUtil;
import com.brivalor.data.TdBundle;

public abstract class LicenseBundle extends TdBundle {
    public static final String TAG = LicenseBundle.class.getSimpleName();


    /**
     * A null bundle is ignored. The bundle type is set, the id is derived from the label, and the
     * hash sync runs after the id is set.
     */
    public static void normalize(Bundle license) {
        if (license != null) {
            license.putString("BundleType", TAG);

            // Label
            String label = license.getString("Label");

            // An Id is required to use a bundle list in a ListView adapter
            BundleUtil.putDefaultId(license, label, null);

            // Hash code
            syncIdHash(license);
        }
    }
}
