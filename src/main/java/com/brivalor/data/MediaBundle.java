/*
 * Reads, writes and normalizes media-item Bundles. Small getters and putters reach the nested
 * MainArtist and Album bundles, and the putters create those bundles when they are absent.
 * normalize fills derived keys in a fixed order: it syncs the Artists list with MainArtist,
 * completes start, end and duration, fills a missing image from the album and then the artist,
 * builds a default Id, and finally derives IdHash from that Id. The nested Comparator orders media
 * bundles by the sort Id held in its base class and breaks ties by title.
 */
package com.brivalor.data;

import android.os.Bundle;

import com.brivalor.util.Assert;
import com.brivalor.util.StringUtil;

/**
 * Implements the Bundle interface for correct extraction of the media data.
 */
public abstract class MediaBundle extends TdBundle {
    public static final String TAG = MediaBundle.class.getSimpleName();

    public static String getMainArtistName(Bundle bundle) {
        Bundle mainArtistBundle = getMainArtist(bundle);
        return mainArtistBundle == null ? null : mainArtistBundle.getString("Name");
    }

    public static Bundle getMainArtist(Bundle bundle) {
        // A null bundle, or one without MainArtist, yields null, which getMainArtistName passes on
        // as a null name.
        return  bundle == null ? null : bundle.getBundle("MainArtist");
    }

    /**
     * The Album bundle is created on demand, and the value is stored even when it is null or
     * empty.
     */
    public static void putAlbumTitle(Bundle bundle, String value) {
        if (bundle != null) {
            Bundle albumBundle = bundle.getBundle("Album");
            if(albumBundle == null) {
                albumBundle = new Bundle();
                bundle.putBundle("Album", albumBundle);
            }

            albumBundle.putString("Title", value);
        }
    }


    /**
     * Null or empty names are ignored, so this never creates an empty MainArtist bundle.
     */
    public static void putMainArtistName(Bundle bundle, String value) {
        if((bundle != null) && !StringUtil.isNullOrEmpty(value)) {
            Bundle artistBundle = bundle.getBundle("MainArtist");
            if(artistBundle == null) {
                artistBundle = new Bundle();
                bundle.putBundle("MainArtist", artistBundle);
            }

            artistBundle.putString("Name", value);
        }
    }


    /**
     * Fill missing values to ease the usage of the Bundle.
     */
    public static void normalize(Bundle bundle) {
        if (bundle != null) {
            bundle.putString("BundleType", TAG);
            // This runs first so that a MainArtist taken from the first element of Artists is
            // already in place when the image fallback and the default Id read it.
            BundleUtil.syncArrayAndMainItem(bundle, "Artists", "MainArtist");
            BundleUtil.normalizeStartEndDuration(bundle, "Timestamp", "TimestampEnd", "Duration");
            normalizeImageBundle(bundle);

            // The Id is built only when Id is empty. For example, artist "A" and title "B" give "A
            // B" before StringUtil.scrubString. syncIdHash runs last so IdHash matches the final
            // Id.
            String namePart1 = getMainArtistName(bundle);
            String namePart2 = bundle.getString("Title");
            BundleUtil.putDefaultId(bundle, namePart1, namePart2);

            syncIdHash(bundle);
        }
    }


    private static void normalizeImageBundle(Bundle bundle) {
        if (bundle != null) {
            Bundle imageBundle = bundle.getBundle("Image");

            // Media image is specified?
            if (imageBundle != null) {
                // Nothing more to do
            }
            // The image is omitted, let use the album main image if it's specified
            else {
                // The album image wins over the artist image, and the return skips the artist
                // fallback once it is used.
                Bundle albumBundle = bundle.getBundle("Album");
                if (albumBundle != null) {
                    imageBundle = albumBundle.getBundle("Image");
                    if (imageBundle != null) {
                        bundle.putBundle("Image", imageBundle);
                        return;
                    }
                }

                // The image is omitted, let use the artist main image if it's specified
                Bundle mainArtistBundle = bundle.getBundle("MainArtist");
                if (mainArtistBundle != null) {
                    imageBundle = ArtistBundle.getMainImageBundle(mainArtistBundle);
                    if (imageBundle != null)
                        bundle.putBundle("Image", imageBundle);
                }
            }
        }
    }


    public static class Comparator extends TdBundle.Comparator {
        @Override
        public int internalCompare(Bundle lhs, Bundle rhs) {
            // compare in the base class reaches this only when the sort Id is non-null, so calling
            // equals on it cannot fail there.
            String sortId = getSortId();

            // --- Title ---
            if (sortId.equals("SortByTitle")) {
                int compareResult = compareStrField(lhs, rhs, "Title");

                if (compareResult != 0)
                    return compareResult;
            }

            // --- Time ---
            else if (sortId.equals("SortByTimestamp")) {
                int compareResult = compareLongField(lhs, rhs, "Timestamp");

                if (compareResult != 0)
                    return compareResult;
            }

            // --- Track Number ---
            else if (sortId.equals("SortByTrackId")) {
                // compareIntField sorts items without a TrackId after those that have one.
                int compareResult = compareIntField(lhs, rhs, "TrackId");

                if (compareResult != 0)
                    return compareResult;
            }

            // ---  Artist ---
            else if (sortId.equals("SortByArtist")) {
                String artistNameLeft = MediaBundle.getMainArtistName(lhs);
                String artistNameRight = MediaBundle.getMainArtistName(rhs);

                // The collator has primary strength, so names that differ only in case or accents
                // compare as equal and fall through to the title.
                int compareResult = mCollator.compare(artistNameLeft, artistNameRight);
                if (compareResult != 0)
                    return compareResult;
            }

            // --- Album ---
            else if (sortId.equals("SortByAlbum")) {
                Bundle albumBundleLeft = lhs.getBundle("Album");
                String albumNameLeft = albumBundleLeft == null ? null : albumBundleLeft.getString("Title");

                Bundle albumBundleRight = rhs.getBundle("Album");
                String albumNameRight = albumBundleRight == null ? null : albumBundleRight.getString("Title");

                int compareResult = mCollator.compare(albumNameLeft, albumNameRight);
                if (compareResult != 0)
                    return compareResult;
            }

            // -- Fallback ---
            else {
                // Unknown sort Ids are passed to Assert.failUnhandledValue with this comparator's
                // class name. If that call returns, the title comparison below decides.
                Assert.failUnhandledValue(getTag(), sortId);
            }

            // Ties are broken by title
            return compareStrField(lhs, rhs, "Title");
        }
    }
}
