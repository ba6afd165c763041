package com.brivalor.data;

import android.os.Bundle;

/**
 * Implements the Bundle interface for albums.
 */
public abstract class AlbumBundle extends TdBundle {
    private static final String TAG = AlbumBundle.class.getName();

    /**
     * Fill missing values to ease the usage of the Bundle.
     */
    public static void normalize(Bundle bundle) {
        if (bundle != null) {
            bundle.putString("BundleType", TAG);

            // This runs first so MainArtist is filled from Artists before the image fallback and
            // the default Id read it.
            BundleUtil.syncArrayAndMainItem(bundle, "Artists", "MainArtist");
            normalizeImageBundle(bundle);

            Bundle mainArtistBundle = bundle.getBundle("MainArtist");
            String artistName = mainArtistBundle == null? null : mainArtistBundle.getString("Name");
            String albumName = bundle.getString("Title");
            // An existing Id is kept. Otherwise the Id is built from the title then the artist
            // name, the reverse of MediaBundle.
            BundleUtil.putDefaultId(bundle, albumName, artistName);

            // This runs last so IdHash matches the final Id.
            syncIdHash(bundle);
        }
    }

    private static void normalizeImageBundle(Bundle bundle) {
        if (bundle != null) {
            bundle.putString("BundleType", TAG);

            Bundle imageBundle = bundle.getBundle("Image");

            // The image is specified?
            if (imageBundle != null) {
                // Nothing more to do
            }
            // The image is omitted, let user the artist main image if it's specified
            else {
                Bundle mainArtistBundle = bundle.getBundle("MainArtist");
                imageBundle = ArtistBundle.getMainImageBundle(mainArtistBundle);
                if (imageBundle != null)
                    bundle.putBundle("Image", imageBundle);
            }
        }
    }
}
