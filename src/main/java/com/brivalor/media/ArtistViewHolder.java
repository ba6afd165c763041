/*
 * Binds one artist bundle to its layout views: a nested image holder under key "MainImage", and
 * updaters for Country, Genres, Biography and Name, plus share and select buttons and a scroll
 * view. The base ViewHolder calls the two hooks to register these, and createNpeParser supplies an
 * ArtistEnhancer for Npe lookups.
 */
package com.brivalor.media;

import android.content.Context;
import android.view.View;

import com.brivalor.R;
import com.brivalor.media.npe.ArtistEnhancer;
import com.brivalor.media.npe.NpeParser;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.viewholder.ImageViewHolder;
import com.brivalor.viewholder.ViewHolder;

public class ArtistViewHolder extends ViewHolder {

    public ArtistViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {
        super(rootView, bitmapMemoryCache, npeEnabled);
    }


    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        // Shares the root view and cache with this holder and takes over its Npe flag.
        ImageViewHolder imageVH = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.tritonApp_artistViewHolder_imageView, isNpeEnabled());
        imageVH.setSelectButtonId(R.id.tritonApp_artistViewHolder_button_imageOverlay);
        // The key "MainImage" differs from the album holder's "Image" and must match
        // getNestedImageViewHolder.
        addNestedViewHolder(imageVH, "MainImage");
    }


    @Override
    protected void onAddViewUpdaters() {
        addCountryTextViewUpdater(R.id.tritonApp_artistViewHolder_textView_country, "Country");
        addShareButtonViewUpdater(R.id.tritonApp_artistViewHolder_button_share);
        addStringArrayTextViewUpdater(R.id.tritonApp_artistViewHolder_textView_genres, "Genres");
        addTextViewUpdater(R.id.tritonApp_artistViewHolder_textView_biography, "Biography");
        addTextViewUpdater(R.id.tritonApp_artistViewHolder_textView_name, "Name");
        setScrollViewId(R.id.tritonApp_artistViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_artistViewHolder_compoundButton_select);
    }


    @Override
    public ViewHolder getNestedImageViewHolder() {
        return getNestedViewHolder("MainImage");
    }


    @Override
    protected NpeParser createNpeParser(Context context) {
        return new ArtistEnhancer(context);
    }
}
