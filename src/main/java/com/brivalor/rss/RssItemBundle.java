package com.brivalor.rss;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.TdBundle;
import com.brivalor.util.StringUtil;

/**
 * Normalises RSS item bundles.
 */
public abstract class RssItemBundle extends TdBundle {

    public static final String TAG = RssItemBundle.class.getSimpleName();

    /**
     * A null bundle is ignored. Otherwise it is tagged with "RssItemBundle", a missing image is
     * filled from the other one and a missing Id is built.
     */
    public static void normalise(Bundle rssItemBundle) {
        if (rssItemBundle != null) {

            rssItemBundle.putString("BundleType", TAG);

            Bundle thumbnailImageBundle = rssItemBundle.getBundle("Thumbnail");
            Bundle mainImageBundle = rssItemBundle.getBundle("Image");

            // Missing thumbnail ==> add a thumbnail
            if (thumbnailImageBundle == null && mainImageBundle != null) {
                rssItemBundle.putBundle("Thumbnail", mainImageBundle);
            }

            // Missing Image ==> add a Image
            else if (thumbnailImageBundle != null && mainImageBundle == null) {
                rssItemBundle.putBundle("Image", thumbnailImageBundle);
            }

            // Missing id => build a id using the most important data
            String id = rssItemBundle.getString("Id");
            if (StringUtil.isNullOrEmpty(id)) {
                Uri uri = rssItemBundle.getParcelable("Uri");
                if (uri != null) {
                    rssItemBundle.putString("Id", uri.toString());
                } else {
                    String title = rssItemBundle.getString("Title");
                    String description = rssItemBundle.getString("HtmlDescription");
                    // A null part becomes "null": title "News" with no description gives
                    // the id "Newsnull".
                    id = title + description;
                    rssItemBundle.putString("Id", id);
                }
            }

            // Runs after Id is final, so it sees the value built above.
            syncIdHash(rssItemBundle);
        }
    }
}
