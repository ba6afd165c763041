package com.brivalor.data;

import android.os.Bundle;

/**
 * Implements the Bundle interface for correct extraction of the variant bundle data.
 */
public abstract class ImageVariantBundle extends TdBundle {
    public static final String TAG = ImageVariantBundle.class.getSimpleName();


    /**
     * Fill missing values to ease the usage of the Bundle.
     */
    public static void normalize(Bundle bundle) {
        if (bundle != null) {
            bundle.putString("BundleType", TAG);
            syncIdHash(bundle);
        }
    }
}
