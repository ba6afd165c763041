/*
 * Gives the shared biography widget this app's artist layout and image viewer layout.
 */
package com.brivalor.stdapp;

public class BiographyWidget extends com.brivalor.media.BiographyWidget {

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_artist;
    }


    @Override
    public int getImageViewerLayoutId() {
        return R.layout.tritonapp_imageviewer;
    }
}
