/*
 * Fills in and standardizes the fields of a station Bundle in place, and supplies a Comparator for
 * ordering station Bundles. normalize stamps the bundle type, fills a missing support Uri,
 * normalizes country and language codes and derives whichever of the two colors is missing. It
 * then builds BroadcasterId from the package name and Id from the callsign, syncs the Id hash and
 * sets fixed app options. The Comparator sorts by the list's chosen field and breaks ties by Name;
 * for "Coordinates" it ranks stations by distance from a location given beforehand through
 * setLocation.
 */
package com.brivalor.station;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.TdBundle;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.ColorUtil;
import com.brivalor.util.LocaleUtil;
import com.brivalor.util.StringUtil;

public abstract class StationBundle extends TdBundle {
    public static final String TAG = StationBundle.class.getSimpleName();
    private static final Uri DEFAULT_URI_SUPPORT = Uri.parse("mailto:help@support.example");

    public static void normalize(Bundle station) {
        // Without a Context the BroadcasterId step is skipped, so a bundle that lacks one still
        // lacks it afterwards.
        normalize(station, null);
    }


    public static void normalize(Bundle station, Context context) {
        if (station != null) {
            station.putString("BundleType", TAG);

            // If the support Uri is missing, use the default support Uri.
            Uri supportUri = station.getParcelable("SupportUri");
            if (supportUri == null) {
                station.putParcelable("SupportUri", DEFAULT_URI_SUPPORT);
            }

            // Normalize country code
            String countryCode = station.getString("Country");
            if (countryCode != null) {
                // Only a non-null result replaces the stored code; otherwise the original value
                // stays in the bundle.
                countryCode = LocaleUtil.NormalizeCountryCode(countryCode);
                if (countryCode != null) {
                    station.putString("Country", countryCode);
                }
            }

            // Normalize language code
            String languageCode = station.getString("Language");
            if (languageCode != null) {
                languageCode = LocaleUtil.NormalizeLanguage(languageCode);
                if (languageCode != null) {
                    station.putString("Language", languageCode);
                }
            }

            // Normalize colors
            int primaryColor = station.getInt("PrimaryColor", Integer.MIN_VALUE);
            int secondaryColor = station.getInt("SecondaryColor", Integer.MIN_VALUE);
            if (primaryColor == Integer.MIN_VALUE && secondaryColor != Integer.MIN_VALUE) {
                primaryColor = ColorUtil.lightenDarkDarkenLight(secondaryColor, 0.3f);
                station.putInt("PrimaryColor", primaryColor);
            } else if (secondaryColor == Integer.MIN_VALUE && primaryColor != Integer.MIN_VALUE) {
                secondaryColor = ColorUtil.lightenDarkDarkenLight(primaryColor, 0.3f);
                station.putInt("SecondaryColor", secondaryColor);
            }

            // Generate the BroadcasterId
            String broadcasterId = station.getString("BroadcasterId");
            if (StringUtil.isNullOrEmpty(broadcasterId) && context != null) {
                String applicationId = ApplicationUtil.getPackageName(context);
                broadcasterId = applicationId;
                // Takes the second dot-separated segment of the package name: for "org.sample.app"
                // start is 4 and end is 10, giving "sample". With one dot or none the end index is
                // -1, and the whole package name is stored instead.
                int broadcasterStartIdx = applicationId.indexOf('.') + 1;
                int broadcasterEndIdx = applicationId.indexOf('.', broadcasterStartIdx);
                if (broadcasterStartIdx != -1 && broadcasterEndIdx != -1) {
                    broadcasterId = applicationId.substring(broadcasterStartIdx, broadcasterEndIdx);
                }
                station.putString("BroadcasterId", broadcasterId);
            }

            // Generate the Id, if it is missing
            String stationId = station.getString("Id");
            if (StringUtil.isNullOrEmpty(stationId)) {
                String callsign = station.getString("Callsign");
                // A null callsign yields a null Id, and then no Id is written.
                stationId = callsignToId(callsign);

                if (stationId != null) {
                    station.putString("Id", stationId);
                }
            }

            // Runs after the Id step so that any Id generated above is covered.
            syncIdHash(station);

            //////////////////////////////////////////////
            // App ID and options
            //////////////////////////////////////////////

            station.putString("AppId", "CustomPlayer1");
            station.putBoolean("ForwardNpeUris", true);
        }
    }

    // Derives the station Id from the callsign
    private static String callsignToId(String callsign) {
        if (callsign == null) {
            return null;
        }

        // Remove the codec
        callsign = callsign.replaceAll("(AAC|V2AAC|AACV2|MP3|DROID)$", "");

        // Remove stream id
        callsign = callsign.replaceAll("[_]$", "");

        return callsign;
    }

    public static class Comparator extends TdBundle.Comparator {
        /**
         * Both buffers are reused for every comparison, so sorting allocates no Location objects;
         * each compare overwrites their latitude and longitude.
         */
        private final Location mLeftLocationBuffer = new Location(getTag());
        private final Location mRightLocationBuffer = new Location(getTag());

        /**
         * Reference point for distance sorting; while it is null, distance compares as equal and
         * the order falls back to Name.
         */
        private Location mLocation;

        public Comparator() {
        }


        @Override
        public int internalCompare(Bundle leftBundle, Bundle rightBundle) {
            // Sort on the specified field
            String sortPropertyId = getSortId();
            // A nonzero field result decides the order. Equal values, and sort ids that reach the
            // failure branch, fall through to the Name comparison.
            if (sortPropertyId.equals("Name") || sortPropertyId.equals("Genre") || sortPropertyId.equals("City")) {
                int result = compareStrField(leftBundle, rightBundle, sortPropertyId);
                if (result != 0) {
                    return result;
                }
            } else if (sortPropertyId.equals("Coordinates")) {
                int result = compareDistance(leftBundle, rightBundle);
                if (result != 0) {
                    return result;
                }
            } else {
                Assert.failUnhandledValue(getTag(), sortPropertyId);
            }

            // Items with the same sort criteria are sorted using their name.
            return compareStrField(leftBundle, rightBundle, "Name");
        }


        public void setLocation(Location location) {
            mLocation = location;
        }


        private int compareDistance(Bundle leftBundle, Bundle rightBundle) {
            if (mLocation == null) {
                return 0;
            }

            // Left coordinates
            double[] leftCoords = leftBundle.getDoubleArray("Coordinates");
            // Stations without coordinates sort after those that have them, and tie with each other.
            if (leftCoords == null) {
                return (rightBundle.getDoubleArray("Coordinates") == null) ? 0 : 1;
            }

            // Right coordinates
            double[] rightCoords = rightBundle.getDoubleArray("Coordinates");
            if (rightCoords == null) {
                return -1;
            }

            // Distance left station
            mLeftLocationBuffer.setLatitude(leftCoords[0]);
            mLeftLocationBuffer.setLongitude(leftCoords[1]);
            float leftDistance = mLocation.distanceTo(mLeftLocationBuffer);

            // Distance right station
            mRightLocationBuffer.setLatitude(rightCoords[0]);
            mRightLocationBuffer.setLongitude(rightCoords[1]);
            float rightDistance = mLocation.distanceTo(mRightLocationBuffer);

            // Compare distances
            if (leftDistance < rightDistance) {
                return -1;
            } else if (leftDistance > rightDistance) {
                return 1;
            }

            return 0;
        }
    }
}
