/*
 * Lists albums through AlbumAdapter and, on a row click, opens an album widget in a dialog,
 * wrapping the clicked album with the widget class name a subclass supplies.
 */
package com.brivalor.media;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.BundleListWidget;
import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.viewholder.ViewHolder;

import java.util.ArrayList;

public abstract class AlbumListWidget extends BundleListWidget  {
    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> objects) {
        return new AlbumAdapter(context, resource, objects);
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, Bundle bundle) {
        // The album is taken from the ViewHolder stored as the clicked view's tag, not from the
        // bundle argument, so every row view must carry that tag.
        ViewHolder vh = (ViewHolder) v.getTag();
        Bundle album = vh.getBundle();
        showAlbumDialog(album);
    }


    private void showAlbumDialog(Bundle album) {
        // Instanciate the widget
        Bundle albumWidgetBundle = new Bundle();
        albumWidgetBundle.putString("Class", getAlbumWidgetClass());
        albumWidgetBundle.putBundle("Bundle", album);

        // Show the widget
        showWidgetInDialog(albumWidgetBundle);
    }


    public abstract String getAlbumWidgetClass();
}
