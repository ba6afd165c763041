/*
 * An artist view under a biography label that reports itself displayable only when the widget
 * bundle holds an artist with a non-empty Biography.
 */
package com.brivalor.media;

import android.os.Bundle;

import com.brivalor.R;
import com.brivalor.util.StringUtil;

public abstract class BiographyWidget extends ArtistWidget {
    @Override
    protected int getLabelId() {
        return R.string.tritonApp_biography_label;
    }


    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        // Any missing level (widget bundle, nested artist, biography) leaves this false; appConfig
        // and station are never read.
        boolean result = false;

        if (widgetBundle != null) {
            Bundle artist = widgetBundle.getBundle("Bundle");
            if (artist != null) {
                String biography = artist.getString("Biography");
                if (!StringUtil.isNullOrEmpty(biography)) {
                    result = true;
                }
            }
        }

        return result;
    }
}
