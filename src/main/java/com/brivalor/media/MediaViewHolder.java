/*
 * Binds a media bundle to a view. Nested holders handle the album, main artist and image
 * sub-bundles, and view updaters map each remaining view id to a bundle key. The overridden hooks
 * declare these parts, and createNpeParser supplies a MediaEnhancer for NPE. The favorite button
 * gets its own updater backed by FavoriteMediaDatabase, the same database class
 * FavoriteMediaListWidget reads.
 */
package com.brivalor.media;

import android.content.Context;
import android.view.View;

import com.brivalor.FavoriteDatabase;
import com.brivalor.R;
import com.brivalor.media.npe.MediaEnhancer;
import com.brivalor.media.npe.NpeParser;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.view.TdCompoundImageButton;
import com.brivalor.viewholder.ImageViewHolder;
import com.brivalor.viewholder.ViewHolder;

public class MediaViewHolder extends ViewHolder {


    public MediaViewHolder(View root, BitmapMemoryCache bitmapCache, boolean npeEnabled) {
        super(root, bitmapCache, npeEnabled);
    }


    @Override
    protected void onAddNestedWidgets(View root, BitmapMemoryCache bitmapCache) {
        // Each nested holder shares this holder's bitmap cache and NPE flag.
        final boolean npeEnabled = isNpeEnabled();

        // Album
        AlbumViewHolder albumViewHolder = new AlbumViewHolder(root, bitmapCache, npeEnabled);
        addNestedViewHolder(albumViewHolder, "Album");

        // Artist
        ArtistViewHolder artistViewHolder = new ArtistViewHolder(root, bitmapCache, npeEnabled);
        addNestedViewHolder(artistViewHolder, "MainArtist");

        // Image
        ImageViewHolder imageViewHolder = new ImageViewHolder(root, bitmapCache,
                R.id.tritonApp_mediaViewHolder_imageView, npeEnabled);
        // The image overlay button serves as the image holder's select button.
        imageViewHolder.setSelectButtonId(R.id.tritonApp_mediaViewHolder_button_imageOverlay);
        // getNestedImageViewHolder looks up "Image", so this key must stay in step with it.
        addNestedViewHolder(imageViewHolder, "Image");
    }


    /**
     * Each updater pairs a layout view id with the bundle key whose value it shows; both
     * timestamps go through the hour-and-minute formatter.
     */
    @Override
    protected void onAddViewUpdaters() {
        // Duration
        addDurationTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_duration, "Duration");

        // Time
        addHourOfDayMinutesTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_endTime, "TimestampEnd");
        addHourOfDayMinutesTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_startTime, "Timestamp");

        // Integer text views
        addIntegerTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_disc, "DiscIdx");
        addIntegerTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_track_idx, "TrackId");

        // Rating
        addRatingBarUpdater(R.id.tritonApp_mediaViewHolder_ratingBar, "Rating");

        // Favorite & Share
        addFavoriteMediaButtonViewUpdater(R.id.tritonApp_mediaViewHolder_compoundButton_favorite);
        addShareButtonViewUpdater(R.id.tritonApp_mediaViewHolder_button_share);

        // Text views
        addTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_description, "Description");
        addTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_descriptionLong, "LongDescription");
        addTextViewUpdater(R.id.tritonApp_mediaViewHolder_textView_title, "Title");

        // Content, Scroll view and default selection button
        setContainerId(R.id.tritonApp_mediaViewHolder_container);
        setScrollViewId(R.id.tritonApp_mediaViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_mediaViewHolder_compoundButton_select);
    }


    @Override
    protected NpeParser createNpeParser(Context context) {
        return new MediaEnhancer(context);
    }


    //----------------------------------------------------------------------------------------------
    // Nested widgets
    //----------------------------------------------------------------------------------------------

    public ViewHolder getNestedImageViewHolder() {
        // Returns the holder registered under "Image" in onAddNestedWidgets.
        return getNestedViewHolder("Image");
    }


    //----------------------------------------------------------------------------------------------
    // Favorite
    //----------------------------------------------------------------------------------------------

    /**
     * Creates and starts a favorite button updater from the {@link FavoriteMediaDatabase}.
     */
    public TdCompoundImageButton addFavoriteMediaButtonViewUpdater(int buttonId) {
        // An id of 0 means no favorite button and returns null, as the method also does when the
        // root has no view with that id.
        if (buttonId == 0)
            return null;


        TdCompoundImageButton compoundButton = (TdCompoundImageButton) mRootView.findViewById(buttonId);

        if (compoundButton != null) {
            // The onClick listener will need to access to the current view holder.
            compoundButton.setTag(this);

            // Create and start the view updater
            FavoriteMediaButtonViewUpdater updater = new FavoriteMediaButtonViewUpdater(compoundButton);
            addViewUpdater(updater);
        }

        return compoundButton;
    }

    //----------------------------------------------------------------------------------------------
    // FavoriteMediaButtonViewUpdater
    //----------------------------------------------------------------------------------------------

    protected static class FavoriteMediaButtonViewUpdater extends FavoriteButtonViewUpdater {
        FavoriteMediaButtonViewUpdater(TdCompoundImageButton btnFavorite) {
            super(btnFavorite);
        }

        /**
         * Points the inherited favorite-button logic at the media favorites, opened with the
         * button's context.
         */
        @Override
        protected FavoriteDatabase createFavoriteDatabase() {
            return new FavoriteMediaDatabase(mView.getContext());
        }
    }
}
