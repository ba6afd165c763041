package com.brivalor.media;

import android.view.View;

import com.brivalor.util.BitmapMemoryCache;

/**
 * Media view holder for a track, with NPE always disabled.
 */
public class TrackViewHolder extends MediaViewHolder {
    // Track can't be refined via NPE
    public TrackViewHolder(View root, BitmapMemoryCache bitmapCache) {
        // Always false, matching TrackAdapter.isNpeEnabled().
        super(root, bitmapCache, false);
    }
}
