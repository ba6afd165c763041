package com.brivalor.rss;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Parse and retrieve news items from a remote RSS flow.
 */
public class NewsParser extends RssParser {

    /**
     * Constructor.
     *
     * @param context Application context.
     */
    public NewsParser(Context context) {
        super(context);
    }


    /**
     * Get the news items contained in the parsed {@link #getUri()} content.
     *
     * @return List of bundles.
     */
    public ArrayList<Bundle> getNewsItemList() {
        // Returns the inherited list itself, so changes made by a caller show up in the parser.
        return mRssItemBundleList;
    }
}
