package com.brivalor.rss;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.BundleListWidget;
import com.brivalor.R;
import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.parser.Parser;

import java.util.ArrayList;

/**
 * Widget capable of displaying a list of Podcast items and receive user selection on an item.
 */
public abstract class PodcastListWidget extends BundleListWidget {

    /**
     * {@link BundleArrayAdapter} factory method..
     *
     * @param context        Application context.
     * @param resource       Resource identifier used by the adapter.
     * @param podcastBundles A list of items. The list can be modified and is not guaranteed to keep the
     *                       instance for the official {@link android.widget.ArrayAdapter} class.
     * @return Instance of {@link com.brivalor.rss.PodcastAdapter}.
     */
    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> podcastBundles) {
        // The adapter is handed this list instance itself, and it may be modified there.
        return new PodcastAdapter(context, resource, podcastBundles);
    }


    @Override
    protected Parser createListDataParser(Context context) {
        // onListDataParseSuccess casts back to PodcastParser, so this type and that cast must
        // change together.
        return new PodcastParser(context);
    }


    @Override
    public void onListDataParseSuccess(Parser parser) {
        // Get the podcast items and add them in the list
        ArrayList<Bundle> podcastBundleList = ((PodcastParser) parser).getPodcastItemList();
        // The parser's own list is passed on; no copy is made here.
        setItems(podcastBundleList);
    }


    @Override
    protected int getLabelId() {
        return R.string.tritonApp_podcasts_label;
    }
}
