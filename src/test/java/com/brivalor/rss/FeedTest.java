/*
 * Drives the news and podcast screens of MainActivity the way a user would, and feeds inline RSS
 * and Atom documents straight to NewsParser and PodcastParser to check the Bundle keys they fill.
 * The screen tests open a list with openFromDrawer, click a row and read the detail view by
 * resource id. The parser tests call parse, which calls run and asserts success before reading the
 * parser's item list. run turns the parser's asynchronous listener callbacks into a return value
 * by storing the outcome in a one-element array that is polled. Host.end runs after every test, so
 * each test starts with its own Host.launch or Host.prepare.
 */
package com.brivalor.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalor.Host;
import com.brivalor.R;
import com.brivalor.parser.Parser;
import com.brivalor.stdapp.MainActivity;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.view.TdImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/** News and podcasts: the screens as a user runs them, and the feed parsers' rules. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @After
    public void end() {
        Host.end();
    }

    /**
     * Base the served media paths are joined to; the podcast tests compare the play intent's data
     * string with it plus the file path.
     */
    private static final String FILES = "http://mobileapps.radiovendor.example/stdapp/";

    @Test
    public void newsListThenItem() throws Exception {
        // The news feed of this station is expected to list exactly two items.
        MainActivity activity = Host.launch("WBBBFM");
        AbsListView list = openFromDrawer(activity, "News");
        assertEquals(2, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Jazz week starts on Friday", text(row, R.id.tritonApp_newsViewHolder_textView_title));
        assertEquals("Seven nights of live sets across the city.", text(row, R.id.tritonApp_newsViewHolder_textView_description));
        // The row shows the timestamp in the device locale's FULL date form, so the expected text
        // comes from the same DateFormat and not from a fixed string.
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(new Date(1715695200000L)),
                text(row, R.id.tritonApp_newsViewHolder_textView_date));

        // The detail view's image loads in the background, so the test polls for up to 5000 ms for
        // the ImageView to hold a drawable before it reads the fields.
        row.performClick();
        View item = activity.findViewById(R.id.tritonApp_newsViewHolder_scrollView);
        Host.run(5000, () -> ((ImageView) item.findViewById(R.id.tritonApp_newsViewHolder_imageView_image)).getDrawable() != null);
        assertEquals("Jazz week starts on Friday", text(item, R.id.tritonApp_newsViewHolder_textView_title));
        assertEquals("Dana Whitfield", text(item, R.id.tritonApp_newsViewHolder_textView_authorName));
        assertEquals("Seven nights of live sets across the city, with the Ella Marsh Trio on opening night.",
                text(item, R.id.tritonApp_newsViewHolder_textView_longDescription));
        // The wait's result above is not checked, so this assertion is what fails the test if the
        // image never arrived.
        assertNotNull(((ImageView) item.findViewById(R.id.tritonApp_newsViewHolder_imageView_image)).getDrawable());
        assertEquals(View.VISIBLE, item.findViewById(R.id.tritonApp_newsViewHolder_button_share).getVisibility());
    }

    @Test
    public void podcastListThenItemThenPlay() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        AbsListView list = openFromDrawer(activity, "Podcasts");
        assertEquals(2, list.getCount());
        // With no condition, the 1000 ms run only gives the detail view time to show.
        list.getChildAt(0).performClick();
        Host.run(1000, null);
        View item = activity.findViewById(R.id.tritonApp_podcastViewHolder_scrollView);
        assertEquals("Morning Drive: the bike lane debate", text(item, R.id.tritonApp_podcastViewHolder_textView_title));

        item.findViewById(R.id.tritonApp_podcastViewHolder_button_play).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(FILES + "podcasts/episode2.mp3", intent.getDataString());
        assertEquals("audio/*", intent.getType());

        // The second episode's media:content has no type.
        list.getChildAt(1).performClick();
        // The same scroll view, already held in item, now shows the second episode, so its play
        // button is found through the old reference.
        Host.run(1000, null);
        item.findViewById(R.id.tritonApp_podcastViewHolder_button_play).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FILES + "podcasts/episode1.mp3", intent.getDataString());
        assertEquals("audio/*", intent.getType());
    }

    @Test
    public void rssItemFieldsDatesImagesAndIds() {
        // The first item has a guid, media:description, a CDATA description with an img and an
        // image media:content; the second has no guid, an unparseable pubDate, a media:thumbnail
        // and an escaped img.
        ArrayList<Bundle> items = parse(new NewsParser(RuntimeEnvironment.getApplication()), "<?xml version=\"1.0\"?>\n"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n <channel>\n  <title>N</title>\n"
                + "  <item>\n   <title>A</title>\n   <link>http://n.example/a</link>\n   <guid isPermaLink=\"false\">a1</guid>\n"
                + "   <pubDate>Tue, 14 May 2024 09:30:00 GMT</pubDate>\n"
                + "   <media:description>Short</media:description>\n"
                + "   <description>\n    <![CDATA[<p><img src=\"http://i.example/d.jpg\" alt=\"\">First.<br/>Second.</p>]]>\n   </description>\n"
                + "   <media:content url=\"http://i.example/m.jpg\" medium=\"image\"/>\n  </item>\n"
                + "  <item>\n   <title>B</title>\n   <link>http://n.example/b</link>\n   <pubDate>yesterday</pubDate>\n"
                + "   <media:thumbnail url=\"http://i.example/t.jpg\"/>\n"
                + "   <description>&lt;img src=\"http://i.example/b.jpg\"/&gt;Body</description>\n  </item>\n </channel>\n</rss>\n");
        Bundle a = items.get(0);
        assertEquals("A", a.getString("Title"));
        assertEquals("http://n.example/a", a.getParcelable("Uri").toString());
        assertEquals("a1", a.getString("Id"));
        // The pubDate as epoch milliseconds: 09:30 GMT gives 1715679000000, 1800000 ms (30
        // minutes) before the 10:00Z Atom timestamp checked in the next test.
        assertEquals(1715679000000L, a.getLong("Timestamp"));
        // media:description supplies the short text, while description becomes the long text with
        // its img removed; only whitespace around it is left, hence the trim.
        assertEquals("Short", a.getString("HtmlDescription"));
        assertEquals("<p>First.<br/>Second.</p>", a.getString("HtmlLongDescription").trim());
        // An image media:content serves as both Image and Thumbnail, even though the description
        // also holds an img.
        assertEquals("http://i.example/m.jpg", imageUri(a, "Image"));
        assertEquals("http://i.example/m.jpg", imageUri(a, "Thumbnail"));

        Bundle b = items.get(1);
        // An unparseable pubDate yields -1 instead of failing the whole feed.
        assertEquals(-1L, b.getLong("Timestamp"));
        // The escaped img is unescaped, cut from the text and used as Image, while media:thumbnail
        // supplies only Thumbnail.
        assertEquals("Body", b.getString("HtmlLongDescription"));
        assertEquals("http://i.example/b.jpg", imageUri(b, "Image"));
        assertEquals("http://i.example/t.jpg", imageUri(b, "Thumbnail"));
        // Without a guid the link becomes the Id, and IdHash still gets a non-zero value.
        assertEquals("http://n.example/b", b.getString("Id"));
        assertFalse(b.getLong("IdHash") == 0);

        // An img whose src is empty is still stripped; index 0 holds the src and index 1 the text
        // that remains.
        String[] empty = RssParser.extractImageUrlFromDescription("<img src=\"\" alt=\"x\">Text");
        assertEquals("", empty[0]);
        assertEquals("Text", empty[1]);
    }

    @Test
    public void atomEntryFieldsAndDates() {
        ArrayList<Bundle> items = parse(new NewsParser(RuntimeEnvironment.getApplication()), "<?xml version=\"1.0\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n <title>N</title>\n <updated>2024-05-14T10:00:00Z</updated>\n"
                + " <entry>\n  <title type=\"html\">A</title>\n  <link rel=\"alternate\" type=\"text/html\" href=\"http://n.example/a\"/>\n"
                + "  <link rel=\"replies\" type=\"application/atom+xml\" href=\"http://n.example/a/feed\"/>\n  <id>tag:n.example,2024:a</id>\n"
                + "  <published>2024-05-14T10:00:00Z</published>\n  <summary type=\"html\">Short</summary>\n"
                + "  <content type=\"html\">&lt;p&gt;Body&lt;/p&gt;</content>\n"
                + "  <author>\n   <name>Jane</name>\n   <email>jane@n.example</email>\n  </author>\n </entry>\n"
                + " <entry>\n  <title>B</title>\n  <link href=\"http://n.example/b\"/>\n  <id>b</id>\n"
                + "  <published>2024-05-14T06:00:00.000-04:00</published>\n </entry>\n"
                + " <entry>\n  <title>C</title>\n  <id>c</id>\n  <published>2024-05-14T17:00:00+0700</published>\n </entry>\n</feed>\n");
        Bundle a = items.get(0);
        assertEquals("A", a.getString("Title"));
        // Of the two links, only the rel="alternate" one becomes Uri.
        assertEquals("http://n.example/a", a.getParcelable("Uri").toString());
        assertEquals("tag:n.example,2024:a", a.getString("Id"));
        assertEquals(1715680800000L, a.getLong("Timestamp"));
        assertEquals("Short", a.getString("HtmlDescription"));
        assertEquals("<p>Body</p>", a.getString("HtmlLongDescription"));
        assertEquals("Jane", a.getString("AuthorName"));
        assertEquals("jane@n.example", a.getString("AuthorEmail"));
        // 06:00 at -04:00 with milliseconds, and 17:00 at +0700 with a colonless offset, both name
        // 10:00 UTC, so all three entries share one timestamp and both offset forms are covered.
        assertEquals(1715680800000L, items.get(1).getLong("Timestamp"));
        assertEquals(1715680800000L, items.get(2).getLong("Timestamp"));
    }

    @Test
    public void podcastEnclosuresAndMediaContent() {
        // Item A has an RSS enclosure plus an image media:content; item B has no enclosure, only a
        // media:group holding a video media:content and a thumbnail.
        ArrayList<Bundle> items = parse(new PodcastParser(RuntimeEnvironment.getApplication()), "<?xml version=\"1.0\"?>\n"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n <channel>\n"
                + "  <item>\n   <title>A</title>\n   <guid>a</guid>\n"
                + "   <enclosure url=\"http://m.example/a.mp3\" length=\"12345\" type=\"audio/mpeg\"/>\n"
                + "   <media:content url=\"http://i.example/a.jpg\" medium=\"image\" type=\"image/jpeg\"/>\n  </item>\n"
                + "  <item>\n   <title>B</title>\n   <guid>b</guid>\n   <media:group>\n"
                + "    <media:content url=\"http://m.example/b.mp4\" type=\"video/mp4\"/>\n"
                + "    <media:thumbnail url=\"http://i.example/b.jpg\"/>\n   </media:group>\n  </item>\n </channel>\n</rss>\n");
        Bundle a = items.get(0);
        // The enclosure supplies the media, its length read as an int and its type, while the
        // image media:content goes to Image and not to the media.
        assertEquals("http://m.example/a.mp3", a.getParcelable("MediaUri").toString());
        assertEquals(12345, a.getInt("BytesCount"));
        assertEquals("audio/mpeg", a.getString("MimeType"));
        assertEquals("http://i.example/a.jpg", imageUri(a, "Image"));
        Bundle b = items.get(1);
        // Inside media:group the non-image media:content becomes the media and the group's
        // thumbnail becomes Thumbnail.
        assertEquals("http://m.example/b.mp4", b.getParcelable("MediaUri").toString());
        assertEquals("video/mp4", b.getString("MimeType"));
        assertEquals("http://i.example/b.jpg", imageUri(b, "Thumbnail"));
    }

    @Test
    public void feedThatDoesNotParseFails() {
        NewsParser parser = new NewsParser(RuntimeEnvironment.getApplication());
        // The item element is never closed, so the XML is malformed: the listener gets
        // PARSING_ERROR and no news list is kept.
        assertEquals(Parser.Result.PARSING_ERROR, run(parser, "<rss><channel><item><title>Cut</title></channel></rss>"));
        assertNull(parser.getNewsItemList());
    }

    @Test
    public void aRemoteImageDetachedAndAttachedAgainIsLoadedAgain() throws Exception {
        // Host.prepare stands in for Host.launch, since only a bare FragmentActivity is needed
        // here.
        Host.prepare();
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        TdImageView image = new TdImageView(activity);
        // A memory cache that cannot hold the image, as once it has been evicted.
        image.setBitmapMemoryCache(new BitmapMemoryCache(1));
        frame.addView(image);
        image.setRemoteImageUri(FILES + "images/news/news3.png");
        // The first load has to finish before the detach, so that the second wait can only pass
        // through a reload.
        assertTrue(Host.run(5000, () -> image.getDrawable() != null));
        // A list or pager takes the view off the screen and puts it back.
        frame.removeView(image);
        frame.addView(image);
        // A cache of size 1 cannot keep the bitmap, so this drawable has to come from a fresh load
        // after reattaching.
        assertTrue(Host.run(5000, () -> image.getDrawable() != null));
        Drawable drawable = image.getDrawable();
        // The view may wrap the bitmap in a LayerDrawable whose layer 0 is the bitmap; in either
        // case the bitmap shown must not be recycled.
        if (drawable instanceof LayerDrawable) {
            drawable = ((LayerDrawable) drawable).getDrawable(0);
        }
        assertFalse(((BitmapDrawable) drawable).getBitmap().isRecycled());
    }

    /**
     * Fails the calling test unless parsing succeeds, then reads mRssItemBundleList directly,
     * which this test reaches by sharing the parser's package.
     */
    private static ArrayList<Bundle> parse(RssParser parser, String xml) {
        assertEquals(Parser.Result.SUCCESS, run(parser, xml));
        return parser.mRssItemBundleList;
    }

    private static Parser.Result run(Parser parser, String xml) {
        // A one-element array lets the anonymous listener hand back a result, since locals it
        // captures must be effectively final.
        final Parser.Result[] result = new Parser.Result[1];
        parser.setParserListener(new Parser.ParserListener() {
            public void onParseSuccess(Parser p) { result[0] = Parser.Result.SUCCESS; }
            public void onParseFailed(Parser p, Parser.Result r) { result[0] = r; }
            public void onParseCancelled(Parser p) { result[0] = Parser.Result.CANCELLED; }
        });
        parser.setStringToParse(xml);
        // parseAsync returns at once; if no callback arrives within 5000 ms, result[0] stays null,
        // and the caller's assertEquals reports the null.
        parser.parseAsync();
        Host.run(5000, () -> result[0] != null);
        return result[0];
    }

    private static String imageUri(Bundle item, String key) {
        // Takes the first entry of the ImageVariants list; a missing key or an empty list throws
        // and fails the test.
        return ((Bundle) item.getBundle(key).getParcelableArrayList("ImageVariants").get(0)).getParcelable("Uri").toString();
    }

    /** Opens the drawer, taps the first menu entry showing {@code label} and waits for its list. */
    private static AbsListView openFromDrawer(MainActivity activity, String label) {
        activity.openDrawerMenu();
        Host.run(500, null);
        AbsListView menu = (AbsListView) activity.findViewById(com.brivalor.stdapp.R.id.stdApp_main_drawer_menu)
                .findViewById(R.id.tritonApp_listWidget_listView);
        ArrayList<View> found = new ArrayList<View>();
        // Stops at the first visible row holding the label, so the label has to sit on a row that
        // is on screen.
        for (int i = 0; found.isEmpty(); i++) {
            menu.getChildAt(i).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                // i counts from the first visible row, so the adapter position adds
                // getFirstVisiblePosition.
                menu.performItemClick(menu.getChildAt(i), menu.getFirstVisiblePosition() + i, 0);
            }
        }
        View content = activity.findViewById(com.brivalor.stdapp.R.id.stdApp_main_viewGroup_widgetContainer);
        // The list is looked up again on every poll because the container gets the new widget's
        // views; the wait ends once that list has a row laid out.
        Host.run(10000, () -> content.findViewById(R.id.tritonApp_listWidget_listView) instanceof AbsListView
                && ((AbsListView) content.findViewById(R.id.tritonApp_listWidget_listView)).getChildCount() > 0);
        return (AbsListView) content.findViewById(R.id.tritonApp_listWidget_listView);
    }

    private static String text(View root, int id) {
        // Trimmed so surrounding whitespace in the shown text does not affect the comparisons.
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }
}
