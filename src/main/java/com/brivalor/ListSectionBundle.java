package com.brivalor;

import android.os.Bundle;

import com.brivalor.data.BundleUtil;
import com.brivalor.data.TdBundle;

public abstract class ListSectionBundle extends TdBundle {
    public static final String TAG = ListSectionBundle.class.getSimpleName();

    /**
     * Adds the TAG to mark the bundle and populates the bundle id.
     */
    public static void normalize(Bundle listSection) {
        if (listSection != null) {
            listSection.putString("BundleType", TAG);

            // An Id is required to use a bundle list in a ListView adapter
            String text2 = listSection.getString("Text2");
            // Id is "ListSection_" plus Text2: "News" gives "ListSection_News", and a missing
            // Text2 gives "ListSection_null" by Java string concatenation.
            String idValue = "ListSection_" + text2;
            BundleUtil.putDefaultId(listSection, idValue, text2);

            // Hash code
            syncIdHash(listSection);
        }
    }
}
