/*
 * Shows a single media bundle, rendered by a MediaViewHolder; setMedia is a media-named entry
 * point to setBundle.
 */
package com.brivalor.media;

import android.os.Bundle;
import android.view.View;

import com.brivalor.BundleWidget;
import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.viewholder.ViewHolder;

public abstract class MediaWidget extends BundleWidget {
    @Override
    protected ViewHolder createViewHolder(View root,
                                          BitmapMemoryCache bitmapCache,
                                          boolean npeEnabled) {
        // The NPE flag and bitmap cache pass through unchanged to the holder.
        return new MediaViewHolder(root, bitmapCache, npeEnabled);
    }


    protected int getLabelId() {
        return R.string.tritonApp_media_label;
    }


    //----------------------------------------------------------------------------------------------
    // Data management
    //----------------------------------------------------------------------------------------------

    public void setMedia(Bundle bundle) {
        setBundle(bundle);
    }
}
