/*
 * Shows a list of image bundles through ImageAdapter and, on a tap, opens an ImageViewerWidget
 * dialog holding every item with the tapped one preselected.
 */
package com.brivalor;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.adapter.ImageAdapter;

import java.util.ArrayList;

public abstract class ImageGalleryWidget extends BundleListWidget {
    protected abstract int getImageViewerLayoutId();
    /**
     * View id handed to ImageAdapter for the image inside each list item.
     */
    protected abstract int getImageViewId();


    @Override
    protected int getLabelId() {
        return R.string.tritonApp_imageGallery_label;
    }


    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        return new ImageAdapter(context, resource, bundleList, getImageViewId());
    }


    @Override
    public void onListItemClick(AbsListView listView, View view, int idx, Bundle bundle) {
        showImageViewerDialog(idx);
    }


    /**
     * Shows a dialog that contains the full size images and allows the navigation between them.
     *
     * @param selectedIdx   Index of the initial item to display.
     */
    protected void showImageViewerDialog(int selectedIdx) {
        Bundle imageViewerBundle = new Bundle();
        imageViewerBundle.putString("Class", ImageViewerWidget.class.getName());
        imageViewerBundle.putInt("Layout", getImageViewerLayoutId());
        // Keys match those ImageViewerWidget reads in onCreate, so the pager starts at the tapped
        // position; tapping the third item passes 2.
        imageViewerBundle.putInt("SelectedItemIdx", selectedIdx);
        imageViewerBundle.putParcelableArrayList("Images", getItems());

        showWidgetInDialog(imageViewerBundle);
    }
}
