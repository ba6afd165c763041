/*
 * Shows one artist bundle through an ArtistViewHolder under the artist label; setArtist stores the
 * bundle through setBundle, and BiographyWidget reuses this binding with its own label.
 */
package com.brivalor.media;

import android.os.Bundle;
import android.view.View;

import com.brivalor.BundleWidget;
import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.viewholder.ViewHolder;

public abstract class ArtistWidget extends BundleWidget {
    @Override
    protected ViewHolder createViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {
        return new ArtistViewHolder(rootView, bitmapMemoryCache, npeEnabled);
    }

    @Override
    protected int getLabelId() {
        return R.string.tritonApp_artist_label;
    }

    public void setArtist(Bundle artist) {
        setBundle(artist);
    }
}
