/*
 * Shows a stream's details. The "Uri" value goes through a parcelable text updater, while the
 * container, MIME type and user agent use plain text keys. Unlike the other holders here, it sets
 * no scroll view or select button id.
 */
package com.brivalor.viewholder;

import android.view.View;

import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;

public class StreamViewHolder extends ViewHolder {
    public StreamViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
    }

    @Override
    protected void onAddViewUpdaters() {
        addParcelableTextViewUpdater(R.id.tritonApp_streamViewHolder_textView_uri, "Uri");
        addTextViewUpdater(R.id.tritonApp_streamViewHolder_textView_mediaContainer, "Container");
        addTextViewUpdater(R.id.tritonApp_streamViewHolder_textView_mimeType, "MimeType");
        addTextViewUpdater(R.id.tritonApp_streamViewHolder_textView_userAgent, "UserAgent");
    }
}
