/*
 * Supplies this app's layouts to the base share widget and builds the argument bundles that select
 * it. Each creator starts from a bundle whose "Class" entry names this subclass. It then adds a
 * ShareType and, for every type except APPLICATION, nests the item being shared under "ShareItem".
 */
package com.brivalor.stdapp;

import android.os.Bundle;

public class ShareWidget extends com.brivalor.share.ShareWidget {

    /**
     * Get the default layout to use
     */
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_list_light;
    }


    /**
     * Get the default list item layout to use
     */
    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_share_item;
    }



    // Creation utility methods
    // ================================================================================================
    private static Bundle createBaseShareBundle() {
        Bundle bundle = new Bundle();
        // Stores the fully qualified name of this subclass under "Class", the same key PrintScreen
        // reads from widget bundles.
        bundle.putString("Class", ShareWidget.class.getName());
        return bundle;
    }


    /**
     * Sharing the app itself needs no item, so no "ShareItem" entry is added.
     */
    public static final Bundle createShareAppBundle() {
        Bundle bundle = createBaseShareBundle();
        bundle.putSerializable("ShareType", ShareType.APPLICATION);
        return bundle;
    }


    /**
     * The played-song bundle is nested under "ShareItem" alongside the MEDIA_SONG type; the album,
     * news and podcast creators below follow the same pattern.
     */
    public static final Bundle createSharePlayedSongBundle(Bundle playedSongBundle) {
        Bundle bundle = createBaseShareBundle();
        bundle.putBundle("ShareItem", playedSongBundle);
        bundle.putSerializable("ShareType", ShareType.MEDIA_SONG);
        return bundle;
    }

    public static final Bundle createShareAlbumBundle(Bundle albumBundle) {
        Bundle bundle = createBaseShareBundle();
        bundle.putBundle("ShareItem", albumBundle);
        bundle.putSerializable("ShareType", ShareType.ALBUM);
        return bundle;
    }

    public static final Bundle createShareNewsItem(Bundle newsItemBundle) {
        Bundle bundle = createBaseShareBundle();
        bundle.putBundle("ShareItem", newsItemBundle);
        bundle.putSerializable("ShareType", ShareType.NEWS);
        return bundle;
    }

    public static final Bundle createSharePodcastItem(Bundle podcastBundle) {
        Bundle bundle = createBaseShareBundle();
        bundle.putBundle("ShareItem", podcastBundle);
        bundle.putSerializable("ShareType", ShareType.PODCAST);
        return bundle;
    }

}
