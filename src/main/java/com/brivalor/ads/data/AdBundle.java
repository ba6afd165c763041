/*
 * Fills in a missing ad id in the ad's Bundle, after start, end and duration are normalized. It
 * tries the VAST XML text first and then the VAST URI string, and calls syncIdHash on every
 * non-null bundle.
 */
package com.brivalor.ads.data;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.BundleUtil;
import com.brivalor.data.TdBundle;
import com.brivalor.util.StringUtil;

public abstract class AdBundle extends TdBundle {

    /**
     * Normalizes the ad extras: start/end/duration, and a missing id taken from the VAST XML or
     * the VAST URI.
     */
    public static void normalize(Bundle ad) {

        if (ad != null) {
            BundleUtil.normalizeStartEndDuration(ad, "Timestamp", "TimestampEnd", "Duration");

            // Id
            String id = ad.getString("Id");
            if (StringUtil.isNullOrEmpty(id)) {
                String vastXml = ad.getString("VastXml");
                if (!StringUtil.isNullOrEmpty(vastXml)) {
                    id = vastXml;
                }
                else {
                    Uri vastUri = ad.getParcelable("VastUri");
                    if (vastUri != null) {
                        id = vastUri.toString();
                    }
                }
                // An id is written only when one of the fallbacks gave a non-empty value, so an ad
                // with neither VAST source keeps no id.
                if (!StringUtil.isNullOrEmpty(id))
                    ad.putString("Id", id);
            }

            syncIdHash(ad);
        }
    }
}
