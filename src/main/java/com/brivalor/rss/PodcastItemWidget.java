package com.brivalor.rss;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.BundleWidget;
import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.IntentUtil;
import com.brivalor.view.TdImageButton;
import com.brivalor.viewholder.ViewHolder;

/**
 * Widget capable of displaying a RSS item.
 */
public abstract class PodcastItemWidget extends BundleWidget {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Play button
        TdImageButton playButton = (TdImageButton) view.findViewById(R.id.tritonApp_podcastViewHolder_button_play);
        // The layout may leave out the play button; then no listener is set and onPlayClick is
        // never reached from this view.
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPlayClick();
                }
            });
        }

        return view;
    }


    /**
     * isNpeMode is ignored; one PodcastViewHolder serves either mode.
     */
    @Override
    protected ViewHolder createViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean isNpeMode) {
        return new PodcastViewHolder(rootView, bitmapMemoryCache);
    }


    @Override
    protected int getLabelId() {
        return R.string.tritonApp_podcasts_label;
    }


    /**
     * Get the current podcast item.
     *
     * @return Podcast item bundle or null.
     */
    public Bundle getPodcastItem() {
        return getBundle();
    }


    /**
     * Called when the play button is pressed.
     */
    protected void onPlayClick() {
        // Does nothing when no item is set or it has no "MediaUri"; without a "MimeType" the
        // episode is taken as audio.
        Bundle podcastItem = getPodcastItem();
        if (podcastItem != null) {
            // Written by PodcastParser from an enclosure url or a media:content url.
            Uri podcastUri = podcastItem.getParcelable("MediaUri");
            if (podcastUri != null) {
                String mimeType = podcastItem.getString("MimeType", "audio/*");
                IntentUtil.launchMedia(getActivity(), podcastUri, mimeType);
            }
        }
    }
}
