/*
 * Shows one album bundle and hosts a child track-list widget built from the album's "Medias" list.
 * On first creation it instantiates the child from the class a subclass supplies and adds it under
 * a generated tag; on recreation it only restores that tag, because the child fragment manager
 * brings the fragment back. Both Npe outcomes refresh the child's items from the album, so the
 * track list follows the bundle whether enhancement succeeded or failed.
 */
package com.brivalor.media;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.brivalor.BundleWidget;
import com.brivalor.R;
import com.brivalor.Widget;
import com.brivalor.parser.Parser;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.viewholder.ViewHolder;

import java.util.ArrayList;

public abstract class AlbumWidget extends BundleWidget {
    /**
     * Tag used to find the child track list; it is saved and restored across recreation, and stays
     * null when no child was created.
     */
    private String mTrackListWidgetTag;


    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null state means first creation; on recreation the child already exists, and adding it
        // again would create a second one.
        if (savedInstanceState == null) {
            TrackListWidget trackListWidget = createTrackListWidget();
            if (trackListWidget != null) {
                // Save the tack list widget tag
                mTrackListWidgetTag = makeNestedWidgetTag(trackListWidget);

                // Transaction started
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.add(R.id.tritonApp_album_viewGroup_trackList, trackListWidget, mTrackListWidgetTag);

                // Transaction finished
                ft.commit();
            }
        } else {
            // Restore
            mTrackListWidgetTag = savedInstanceState.getString("TrackListWidgetTag");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track list widget tag
        outState.putString("TrackListWidgetTag", mTrackListWidgetTag);
    }


    @Override
    protected ViewHolder createViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {
        return new AlbumViewHolder(rootView, bitmapMemoryCache, npeEnabled);
    }

    @Override
    protected int getLabelId() {
        return R.string.tritonApp_album_label;
    }

    @Override
    public void onNpeSuccess(Bundle dataBundle) {
        updateTrackListWidget();
    }


    @Override
    public void onNpeFailed(Bundle dataBundle, Parser.Result result) {
        updateTrackListWidget();
    }


    public Bundle getAlbum() {
        return getBundle();
    }


    private ArrayList<Bundle> getTracks() {
        Bundle album = getAlbum();
        // Null when no album is set; the list itself is also null when the album has no Medias
        // entry.
        return album==null ? null : album.getParcelableArrayList("Medias");
    }


    public TrackListWidget getTrackListWidget() {
        return (TrackListWidget) getChildFragmentManager().findFragmentByTag(mTrackListWidgetTag);
    }


    private void updateTrackListWidget() {
        TrackListWidget trackListWidget = getTrackListWidget();
        // No child exists when the subclass gave no track-list class.
        if (trackListWidget != null) {
            trackListWidget.setItems(getTracks());
        }
    }


    private TrackListWidget createTrackListWidget() {
        TrackListWidget trackListWidget = null;

        Class<?> cls = getTrackListWidgetClass();

        // A null class means the album shows no track list, and the method returns null.
        if (cls != null) {
            // Instanciate the widget
            Bundle widgetBundle = new Bundle();
            widgetBundle.putString("Class", cls.getName());
            // These are the tracks at creation time; later changes reach the child through
            // updateTrackListWidget.
            widgetBundle.putParcelableArrayList("Bundles", getTracks());

            // Normalize the widget bundle
            Widget.normalize(widgetBundle);

            // Instantiate the widget
            trackListWidget = (TrackListWidget) Widget.instantiateFromBundle(getActivity(), widgetBundle);
        }

        return trackListWidget;
    }


    protected abstract Class<? extends TrackListWidget> getTrackListWidgetClass();
}
