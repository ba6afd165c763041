package com.brivalor.data;

import android.os.Bundle;

import com.brivalor.util.Assert;

import java.util.ArrayList;

/**
 * Implements the Bundle interface for correct extraction of the image bundle data.
 */
public abstract class ImageBundle extends TdBundle {
    public static final String TAG = ImageBundle.class.getSimpleName();

    /**
     * Null or empty variants are dropped. The variant list is created on the first add.
     */
    public static void addImageVariant(Bundle imageBundle, Bundle imageVariantBundle) {
        if ((imageBundle != null) && (imageVariantBundle != null) && !imageVariantBundle.isEmpty()) {
            ArrayList<Bundle> imageVariantSet = imageBundle.getParcelableArrayList("ImageVariants");

            if (imageVariantSet == null) {
                imageVariantSet = new ArrayList<>();
                imageBundle.putParcelableArrayList("ImageVariants", imageVariantSet);
            }

            imageVariantSet.add(imageVariantBundle);
        }
    }

    /**
     * Get the most appropriate image variant of the image, based on the provided desired width.
     */
    public static Bundle getImageVariantFromWidth(Bundle imageBundle, int desiredWidth) {
        return getImageVariant(imageBundle, desiredWidth, true);
    }

    /**
     * Get the most appropriate image variant of the image, based on the provided desired height.
     */
    public static Bundle getImageVariantFromHeight(Bundle imageBundle, int desiredHeight) {
        return getImageVariant(imageBundle, desiredHeight, false);
    }

    /**
     * desiredSize must be positive. An exact match wins. Otherwise the closest larger variant is
     * returned, else the closest smaller one. A lone variant is returned without checking its
     * size.
     */
    private static Bundle getImageVariant(Bundle imageBundle, int desiredSize, boolean isWidth) {
        Assert.assertTrue(desiredSize > 0);

        Bundle bestVariantBundle = null;

        if (imageBundle != null) {
            ArrayList<Bundle> imageVariants = imageBundle.getParcelableArrayList("ImageVariants");

            // The image contains no variants?
            if (imageVariants == null) {
                // Nothing more to do
            }
            // There is only one
            else if (imageVariants.size() == 1) {
                bestVariantBundle = imageVariants.get(0);
            }
            // Get the most appropriate variant by size, preferring the closest larger one
            else {
                // Starting at the extremes lets the first smaller or larger variant always replace
                // them.
                int bestMinusDelta = Integer.MIN_VALUE;
                Bundle bestMinusBundle = null;

                int bestPlusDelta = Integer.MAX_VALUE;
                Bundle bestPlusBundle = null;

                for (Bundle currentVariantBundle : imageVariants) {
                    // Null entries are skipped. If every entry is null, the result is null.
                    if (currentVariantBundle != null) {
                        int currentDelta;
                        if (isWidth)
                            currentDelta = currentVariantBundle.getInt("Width") - desiredSize;
                        else
                            currentDelta = currentVariantBundle.getInt("Height") - desiredSize;

                        if (currentDelta < 0) {
                            if (currentDelta > bestMinusDelta) {
                                bestMinusDelta = currentDelta;
                                bestMinusBundle = currentVariantBundle;
                            }
                        } else if (currentDelta > 0) {
                            if (currentDelta < bestPlusDelta) {
                                bestPlusDelta = currentDelta;
                                bestPlusBundle = currentVariantBundle;
                            }
                        } else // When the delta is zero
                            return currentVariantBundle;
                    }
                }

                // For example, a desired width of 200 with widths 100, 150, 300 and 400 gives 300.
                // With only 100 and 150 it gives 150.
                bestVariantBundle = (bestPlusBundle != null) ? bestPlusBundle : bestMinusBundle;
            }
        }

        return bestVariantBundle;
    }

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
