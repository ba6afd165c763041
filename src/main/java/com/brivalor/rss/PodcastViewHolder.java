package com.brivalor.rss;

import android.view.View;

import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.viewholder.ImageViewHolder;
import com.brivalor.viewholder.ViewHolder;

/**
 * Fill a view hierarchy with podcast data.
 */
public class PodcastViewHolder extends ViewHolder {

    /**
     * Constructor.
     *
     * @param rootView View hierarchy root.
     */
    public PodcastViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }


    /**
     * Both image holders use the same overlay button id, so one button is tied to the thumbnail
     * and the main image.
     */
    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        // View holder for the thumbnail image
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.tritonApp_podcastViewHolder_imageView_thumbnail, false);
        imageViewHolder.setSelectButtonId(R.id.tritonApp_podcastViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, "Thumbnail");

        // View holder for the main image
        imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.tritonApp_podcastViewHolder_imageView_image, false);
        imageViewHolder.setSelectButtonId(R.id.tritonApp_podcastViewHolder_button_imageOverlay);
        // The name "Image" must match the lookup in getNestedImageViewHolder, or that method finds
        // nothing.
        addNestedViewHolder(imageViewHolder, "Image");
    }


    /**
     * Each updater ties a view id to a bundle key; unlike NewsViewHolder, this one also registers
     * "Duration" and the play button.
     */
    @Override
    protected void onAddViewUpdaters() {

        // Texts
        addFullDateTextViewUpdater(R.id.tritonApp_podcastViewHolder_textView_date, "Timestamp");
        addDurationTextViewUpdater(R.id.tritonApp_podcastViewHolder_textView_duration, "Duration");
        addShareButtonViewUpdater(R.id.tritonApp_podcastViewHolder_button_share);
        // Only updates the play button; its click listener is set in
        // PodcastItemWidget.onCreateView.
        addButtonViewUpdater(R.id.tritonApp_podcastViewHolder_button_play);
        addTextViewUpdater(R.id.tritonApp_podcastViewHolder_textView_authorEmail, "AuthorEmail");
        addTextViewUpdater(R.id.tritonApp_podcastViewHolder_textView_authorName, "AuthorName");
        addTextViewUpdater(R.id.tritonApp_podcastViewHolder_textView_id, "Id");
        addHtmlTextViewUpdater(R.id.tritonApp_podcastViewHolder_textView_description, "HtmlDescription");
        addHtmlTextViewUpdater(R.id.tritonApp_podcastViewHolder_textView_longDescription, "HtmlLongDescription");
        addHtmlTextViewUpdater(R.id.tritonApp_podcastViewHolder_textView_title, "Title");

        // Needed by onSelectionChange() for the scrolling
        setScrollViewId(R.id.tritonApp_podcastViewHolder_scrollView);

        // Needed by onSelectionChange() to dispatch the call to the nested widgets
        setSelectButtonId(R.id.tritonApp_podcastViewHolder_compoundButton_select);
    }


    /**
     * Get the Image view holder.
     *
     * @return Image view holder.
     */
    @Override
    public ViewHolder getNestedImageViewHolder() {
        // Returns the main image holder registered in onAddNestedWidgets, never the thumbnail.
        return getNestedViewHolder("Image");
    }
}
