/*
 * Binds one album bundle to its layout views: a nested image holder under key "Image", and
 * updaters that map the bundle keys Duration, Year, Rating, Genres, Publisher and Title onto
 * views, plus share and select buttons and a scroll view. The base ViewHolder calls the two hooks
 * to register these, and createNpeParser supplies an AlbumEnhancer for Npe lookups.
 */
package com.brivalor.media;

import android.content.Context;
import android.view.View;

import com.brivalor.R;
import com.brivalor.media.npe.AlbumEnhancer;
import com.brivalor.media.npe.NpeParser;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.viewholder.ImageViewHolder;
import com.brivalor.viewholder.ViewHolder;

public class AlbumViewHolder extends ViewHolder {
    public AlbumViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {
        super(rootView, bitmapMemoryCache, npeEnabled);
    }


    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        // The nested image holder reuses this holder's root view and cache and takes over its Npe
        // flag.
        ImageViewHolder imageVH = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.tritonApp_albumViewHolder_imageView, isNpeEnabled());
        imageVH.setSelectButtonId(R.id.tritonApp_albumViewHolder_button_imageOverlay);
        // This key must match the one getNestedImageViewHolder reads back.
        addNestedViewHolder(imageVH, "Image");
    }


    @Override
    protected void onAddViewUpdaters() {
        addDurationTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_duration, "Duration");
        addIntegerTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_releaseYear, "Year");
        addRatingBarUpdater(R.id.tritonApp_albumViewHolder_ratingBar, "Rating");
        addShareButtonViewUpdater(R.id.tritonApp_albumViewHolder_button_share);
        addStringArrayTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_genres, "Genres");
        addTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_publisher, "Publisher");
        addTextViewUpdater(R.id.tritonApp_albumViewHolder_textView_title, "Title");
        setScrollViewId(R.id.tritonApp_albumViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_albumViewHolder_compoundButton_select);
    }


    @Override
    public ViewHolder getNestedImageViewHolder() {
        return getNestedViewHolder("Image");
    }


    @Override
    protected NpeParser createNpeParser(Context context) {
        return new AlbumEnhancer(context);
    }
}
