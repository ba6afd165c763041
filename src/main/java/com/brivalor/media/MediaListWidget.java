/*
 * Base for media lists: it supplies MediaAdapter rows and media ordering, and its setItems carries
 * NPE results from the displayed items into a fresh list.
 */
package com.brivalor.media;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.BundleListWidget;
import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.data.MediaBundle;
import com.brivalor.data.TdBundle;

import java.util.ArrayList;

public abstract class MediaListWidget extends BundleListWidget {
    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource,
                                                          ArrayList<Bundle> items) {
        return new MediaAdapter(context, resource, items);
    }

    @Override
    protected TdBundle.Comparator createListComparator() {
        return new MediaBundle.Comparator();
    }

    @Override
    public void setItems(ArrayList<Bundle> items) {
        final ArrayList<Bundle> displayedItems = getItems();

        // Keep the NPE data of the medias already displayed
        if (displayedItems != null && items != null) {
            // Both scans stop at 64 items, which caps the work at 64 × 64 comparisons; with 100
            // displayed and 10 new items, the loops cover 64 and 10.
            final int npeMediaCount = Math.min(64, displayedItems.size());
            final int parsedMediaCount = Math.min(64, items.size());

            for (int npeMediaIdx = 0; npeMediaIdx < npeMediaCount; ++npeMediaIdx) {
                final Bundle npeMediaBundle = displayedItems.get(npeMediaIdx);

                if (npeMediaBundle.getBoolean("NpeDone")) {
                    for (int parseIdx = 0; parseIdx < parsedMediaCount; ++parseIdx) {
                        final Bundle parsedMediaBundle = items.get(parseIdx);

                        if (MediaBundle.equals(npeMediaBundle, parsedMediaBundle)) {
                            // putAll copies every key of the displayed bundle, overwriting
                            // matching keys in the new one; the break stops at the first match.
                            parsedMediaBundle.putAll(npeMediaBundle);
                            break;
                        }
                    }
                }
            }
        }

        super.setItems(items);
    }
}
