package com.brivalor.data;

import android.os.Bundle;

public abstract class SortBundle extends TdBundle {
    public static final String TAG = SortBundle.class.getSimpleName();

    /**
     * Fill missing values to ease the usage of the Bundle.
     */
    public static void normalize(Bundle bundle) {
        // Sets the bundle type and keeps IdHash in step with Id. A null bundle is ignored.
        if(bundle != null) {
            bundle.putString("BundleType", TAG);
            syncIdHash(bundle);
        }
    }
}
