package com.brivalor.rss;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.BundleListWidget;
import com.brivalor.R;
import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.parser.Parser;

import java.util.ArrayList;

/**
 * Widget capable of displaying a list of News items and receive user selection on an item.
 */
public abstract class NewsListWidget extends BundleListWidget {

    /**
     * {@link BundleArrayAdapter} factory method..
     *
     * @param context           Application context.
     * @param resource          Resource identifier used by the adapter.
     * @param newsItemBundles   A list of items. The list can be modified and is not guaranteed to keep the
     *                          instance for the official {@link android.widget.ArrayAdapter} class.
     * @return Instance of {@link NewsAdapter}.
     */
    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> newsItemBundles) {
        // The adapter is handed this list instance itself, and it may be modified there.
        return new NewsAdapter(context, resource, newsItemBundles);
    }


    /**
     * onListDataParseSuccess casts the parser back to NewsParser, so this type and that cast must
     * change together.
     */
    @Override
    protected Parser createListDataParser(Context context) {
        return new NewsParser(context);
    }


    @Override
    public void onListDataParseSuccess(Parser parser) {
        // Get the news items and add them in the list
        ArrayList<Bundle> newsBundleList = ((NewsParser) parser).getNewsItemList();
        // The parser's own list is passed on; no copy is made here.
        setItems(newsBundleList);
    }


    @Override
    protected int getLabelId() {
        return R.string.tritonApp_news_label;
    }
}
