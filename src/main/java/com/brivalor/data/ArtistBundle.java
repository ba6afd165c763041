package com.brivalor.data;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Implements the Bundle interface for artists.
 */
public abstract class ArtistBundle extends TdBundle {
    private static final String TAG = ArtistBundle.class.getName();

    /**
     * Returns null when the artist bundle itself is null.
     */
    public static Bundle getMainImageBundle(Bundle bundle) {
        return bundle == null ? null : bundle.getBundle("MainImage");
    }

    /**
     * Fill missing values to ease the usage of the Bundle.
     */
    public static void normalize(Bundle bundle) {
        if (bundle != null) {
            bundle.putString("BundleType", TAG);

            // Runs before the image sync. More than one member marks a group, but an IsGroup
            // already set to true is never cleared.
            normalizeIsGroup(bundle);
            BundleUtil.syncArrayAndMainItem(bundle, "Images", "MainImage");
            // The default Id is built from the name with an empty second part.
            BundleUtil.putDefaultId(bundle, bundle.getString("Name"), "");

            syncIdHash(bundle);
        }
    }

    /**
     * Mark the artist as a group when it has more than one member.
     */
    static void normalizeIsGroup(Bundle bundle) {
        boolean isGroup = bundle.getBoolean("IsGroup", false);
        ArrayList<Bundle> members = bundle.getParcelableArrayList("Members");
        if (!isGroup && (members != null) && (members.size() > 1)) {
            isGroup = true;
            bundle.putBoolean("IsGroup", isGroup);
        }
    }
}
