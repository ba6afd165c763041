/*
 * Binds the fields of a station Bundle to the views of one layout. Text fields are matched to
 * views by Bundle key, and the station image is handled by a nested ImageViewHolder registered
 * under "Image". A favorite toggle button is wired to the station favorite database through
 * FavoriteStationButtonViewUpdater.
 */
package com.brivalor.station;

import android.view.View;

import com.brivalor.FavoriteDatabase;
import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.view.TdCompoundImageButton;
import com.brivalor.viewholder.ImageViewHolder;
import com.brivalor.viewholder.ViewHolder;

public class StationViewHolder extends ViewHolder {
    public StationViewHolder(View view, BitmapMemoryCache bitmapCache) {
        super(view, bitmapCache);
    }


    @Override
    protected void onAddNestedWidgets(View view, BitmapMemoryCache bitmapCache) {
        // Default image
        ImageViewHolder imageViewHolder = new ImageViewHolder(view, bitmapCache, R.id.tritonApp_stationViewHolder_imageView, false);
        imageViewHolder.setSelectButtonId(R.id.tritonApp_stationViewHolder_button_imageOverlay);
        // Registered under the key "Image" so that getNestedImageViewHolder can look it up with
        // the same key.
        addNestedViewHolder(imageViewHolder, "Image");
    }


    @Override
    protected void onAddViewUpdaters() {
        addCountryTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_country, "Country");
        addFavoriteStationButtonViewUpdater(R.id.tritonApp_stationViewHolder_compoundButton_favorite);
        addLanguageTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_language, "Language");
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_broadcasterId, "BroadcasterId");
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_callsign, "Callsign");
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_city, "City");
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_description, "Description");
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_genre, "Genre");
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_id, "Id");
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_name, "Name");
        setContainerId(R.id.tritonApp_stationViewHolder_container);
        setScrollViewId(R.id.tritonApp_stationViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_stationViewHolder_compoundButton_select);
    }


    @Override
    public ViewHolder getNestedImageViewHolder() {
        return getNestedViewHolder("Image");
    }


    public TdCompoundImageButton addFavoriteStationButtonViewUpdater(int viewId) {
        final TdCompoundImageButton compoundButton;

        // A viewId of 0 returns null and adds no updater; a view that is not found in the layout
        // also adds no updater, and the null lookup result is returned.
        if (viewId == 0) {
            compoundButton = null;
        } else {
            compoundButton = (TdCompoundImageButton) mRootView.findViewById(viewId);
            if (compoundButton != null) {
                // Tagging the button with this holder lets the holder be read back from the button
                // through getTag().
                compoundButton.setTag(this);
                ViewUpdater<?> viewUpdater = new FavoriteStationButtonViewUpdater(compoundButton);
                addViewUpdater(viewUpdater);
            }
        }

        return compoundButton;
    }



    /**
     * Keeps the generic favorite button behavior and only chooses the database behind it: the
     * station favorites database, opened with the button's own context.
     */
    protected static class FavoriteStationButtonViewUpdater extends FavoriteButtonViewUpdater {
        FavoriteStationButtonViewUpdater(TdCompoundImageButton compoundButton) {
            super(compoundButton);
        }

        @Override
        protected FavoriteDatabase createFavoriteDatabase() {
            return new FavoriteStationDatabase(mView.getContext());
        }
    }
}
