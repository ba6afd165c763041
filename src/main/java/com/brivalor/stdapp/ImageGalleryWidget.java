/*
 * Configures the shared image gallery with this app's gallery and item layouts, the image viewer
 * layout, and the id of the view that shows each image.
 */
package com.brivalor.stdapp;

public class ImageGalleryWidget extends com.brivalor.ImageGalleryWidget {

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_imagegallery;
    }


    @Override
    public int getDefaultListItemLayoutId() {
        return R.layout.stdapp_imagegallery_item;
    }


    @Override
    protected int getImageViewerLayoutId() {
        return R.layout.tritonapp_imageviewer;
    }


    @Override
    protected int getImageViewId() {
        return R.id.tritonApp_artistViewHolder_imageView;
    }

}
