/*
 * Drives the now-playing pager, the song-history list and the favourite-songs list through real
 * view clicks under Robolectric, then checks the texts, counts and order the views end up with.
 * Each test starts the app on a station id with Host.launch, and Host.end runs after it so
 * teardown happens even when an assertion fails. The helper page moves a pager to an index and
 * returns the widget shown there, dialog finds the dialog fragment a widget opened, and text reads
 * a TextView under a root. Most checks wait on Host.run with a condition because the content
 * arrives from loads that finish later.
 */
package com.brivalor.stdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalor.Host;
import com.brivalor.Widget;
import com.brivalor.WidgetPagerWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Now playing, song history and favourite songs, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    @After
    public void end() {
        Host.end();
    }
    /**
     * Action of the player's cue-point broadcast; the history test reads its sticky copy first and
     * later sends its own.
     */
    private static final String CUE_POINT_RECEIVED = "com.brivalor.stationplayer.action.CUE_POINT_RECEIVED";

    /**
     * The indexes below fix the page order: 0 is the song's media, 1 the biography, 2 the gallery
     * and 3 the discography.
     */
    @Test
    public void trackCuePointFillsThePlayerBarAndTheNowPlayingPages() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        NowPlayingWidget nowPlaying = (NowPlayingWidget) activity.getMainWidget();
        // The cue point, the song's metadata, then the artist's: media, biography, gallery, discography.
        assertTrue(Host.run(30000, () -> nowPlaying.getPageCount() == 4));
        // The player bar and the first page must show the same song title.
        assertEquals("Northern Lights", text(activity.findViewById(R.id.stdApp_main_fragment_playerControls), R.id.tritonApp_mediaViewHolder_textView_title));
        View media = page(nowPlaying, 0).getView();
        assertEquals("Northern Lights", text(media, R.id.tritonApp_mediaViewHolder_textView_title));
        assertEquals("Open Road", text(media, R.id.tritonApp_albumViewHolder_textView_title));
        // The artwork arrives apart from the text, so it gets its own wait instead of a check at
        // once.
        assertTrue(Host.run(5000, () -> ((ImageView) media.findViewById(R.id.tritonApp_mediaViewHolder_imageView)).getDrawable() != null));
        assertEquals("The Maple Lanes formed in Montreal in 2009 and have toured Canada every summer since.",
                text(page(nowPlaying, 1).getView(), R.id.tritonApp_artistViewHolder_textView_biography));

        // The page is selected before its view is used, so the clicked button belongs to the page
        // that is shown.
        Widget discography = page(nowPlaying, 3);
        // The album's select button opens a dialog on the discography widget's child fragment
        // manager, which dialog() finds.
        discography.getView().findViewById(R.id.tritonApp_albumViewHolder_compoundButton_select).performClick();
        View album = dialog(discography);
        assertEquals("Open Road", text(album, R.id.tritonApp_albumViewHolder_textView_title));
        AbsListView tracks = (AbsListView) album.findViewById(R.id.tritonApp_listWidget_listView);
        // The album holds three tracks; child 1 is the second track's row.
        assertEquals(3, tracks.getCount());
        assertEquals("Highway Hymn", text(tracks.getChildAt(1), R.id.tritonApp_mediaViewHolder_textView_title));

        Widget gallery = page(nowPlaying, 2);
        // The gallery's select button opens an image viewer whose pager has one page per image:
        // two here.
        gallery.getView().findViewById(R.id.tritonApp_imageViewHolder_button_select).performClick();
        assertEquals(2, ((ViewPager) dialog(gallery).findViewById(R.id.tritonApp_imageViewer_pager)).getAdapter().getCount());
    }

    @Test
    public void songHistoryNewestFirstThenASongsPageAndReloadOnATrackCuePoint() throws Exception {
        MainActivity activity = Host.launch("WBBBFM");
        // The player's first cue point comes before the user opens the history.
        Host.run(10000, () -> activity.registerReceiver(null, new IntentFilter(CUE_POINT_RECEIVED)) != null);
        Host.openFromDrawer(activity, "Song history");
        MediaHistoryWidget history = (MediaHistoryWidget) activity.getMainWidget();
        AbsListView list = (AbsListView) history.getView().findViewById(R.id.tritonApp_listWidget_listView);
        // Three entries are expected from the history load; the result is asserted so a timeout
        // fails here and not on a missing row.
        assertTrue(Host.run(10000, () -> list.getCount() == 3));
        String[] titles = {"Blue Harbor", "Quiet Steps", "Brass Lantern"};
        for (int i = 0; i < titles.length; i++) {
            // Each row's item is a Bundle with its start in milliseconds under Timestamp; the row
            // must show it as SimpleDateFormat h:mm a formats it in the default locale and time
            // zone.
            long start = ((Bundle) list.getItemAtPosition(i)).getLong("Timestamp");
            assertEquals(titles[i], text(list.getChildAt(i), R.id.tritonApp_mediaViewHolder_textView_title));
            assertEquals(new SimpleDateFormat("h:mm a").format(new Date(start)), text(list.getChildAt(i), R.id.tritonApp_mediaViewHolder_textView_startTime));
            // Starts must strictly fall down the list: rows 0, 1 and 2 need t0 > t1 > t2, and row
            // 0 has nothing above it to compare.
            assertTrue(i == 0 || start < ((Bundle) list.getItemAtPosition(i - 1)).getLong("Timestamp"));
        }

        // Tapping the newest row moves the history widget to page 1, whose nested widget is found
        // from the selected page's args.
        list.getChildAt(0).performClick();
        Host.run(1000, null);
        assertEquals(1, history.getSelectedPageIdx());
        View media = history.findNestedWidget(history.getSelectedPageWidgetArgs()).getView();
        assertEquals("Blue Harbor", text(media, R.id.tritonApp_mediaViewHolder_textView_title));
        assertEquals("Late Set", text(media, R.id.tritonApp_albumViewHolder_textView_title));

        // The player service's next cue point: an ad's leaves the list, a track's reloads it.
        Object shown = list.getItemAtPosition(0);
        // An ad cue point must leave the list as is: assertSame checks the very same item object
        // is still at row 0, not an equal one.
        activity.sendStickyBroadcast(new Intent(CUE_POINT_RECEIVED).putExtra("com.brivalor.extra.cuepointtype", "ad"));
        Host.run(2000, null);
        assertSame(shown, list.getItemAtPosition(0));
        // A track cue point reloads the list: row 0 becomes a new object, while the title it holds
        // stays Blue Harbor.
        activity.sendStickyBroadcast(new Intent(CUE_POINT_RECEIVED).putExtra("com.brivalor.extra.cuepointtype", "track"));
        assertTrue(Host.run(10000, () -> list.getItemAtPosition(0) != shown));
        assertEquals("Blue Harbor", ((Bundle) list.getItemAtPosition(0)).getString("Title"));

        // A history list made with no arguments asks for the selected station's default count.
        MediaHistoryListWidget bare = new MediaHistoryListWidget();
        // commitNow attaches the fragment at once, so its load has begun before the wait starts.
        activity.getSupportFragmentManager().beginTransaction().add(bare, "bare").commitNow();
        // getItems is checked for null before size, since it may be null until the load has
        // finished.
        assertTrue(Host.run(10000, () -> bare.getItems() != null && bare.getItems().size() == 3));
    }

    @Test
    public void songMadeFavouriteShowsInTheFavouritesAndCanBeRemovedAndRestored() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        NowPlayingWidget nowPlaying = (NowPlayingWidget) activity.getMainWidget();
        // The favourite button lives in the selected page's widget, so both a page and that widget
        // must exist before the click.
        assertTrue(Host.run(30000, () -> nowPlaying.getPageCount() > 0 && nowPlaying.findNestedWidget(nowPlaying.getSelectedPageWidgetArgs()) != null));
        page(nowPlaying, 0).getView().findViewById(R.id.tritonApp_mediaViewHolder_compoundButton_favorite).performClick();

        Host.openFromDrawer(activity, "Favorite songs");
        // The favourites screen is a pager; its page 0 holds the song list.
        Widget favorites = page((WidgetPagerWidget) activity.getMainWidget(), 0);
        AbsListView list = (AbsListView) favorites.getView().findViewById(R.id.tritonApp_listWidget_listView);
        assertEquals(1, list.getCount());
        assertEquals("Northern Lights", text(list.getChildAt(0), R.id.tritonApp_mediaViewHolder_textView_title));

        // Un-favouriting from the list removes the row at once and shows an undo dialog.
        list.getChildAt(0).findViewById(R.id.tritonApp_mediaViewHolder_compoundButton_favorite).performClick();
        Host.run(500, null);
        assertEquals(0, list.getCount());
        // This dialog is tagged with the widget's plain tag, unlike the ones dialog() finds, which
        // add -WidgetDialogFragment.
        View undo = ((DialogFragment) favorites.getChildFragmentManager().findFragmentByTag(favorites.getTag())).getDialog().getWindow().getDecorView();
        assertEquals("Northern Lights by The Maple Lanes was removed from your favorites. Cancel to undo.", text(undo, android.R.id.message));
        // button1 is the alert's positive button, the one the message calls Cancel; pressing it
        // puts the song back.
        undo.findViewById(android.R.id.button1).performClick();
        Host.run(500, null);
        assertEquals(1, list.getCount());
        assertEquals("Northern Lights", text(list.getChildAt(0), R.id.tritonApp_mediaViewHolder_textView_title));

        // Removed again, then the device turns while the undo dialog shows: Cancel still undoes.
        list.getChildAt(0).findViewById(R.id.tritonApp_mediaViewHolder_compoundButton_favorite).performClick();
        Host.run(500, null);
        // Recreates the activity as a rotation does, through the ActivityController read by
        // reflection from the activity's shadow; the new activity must bring back the favourites
        // widget and its undo dialog.
        MainActivity turned = (MainActivity) ReflectionHelpers.<ActivityController<?>>getField(Shadow.extract(activity), "controller").recreate().get();
        // The recreated activity shows its splash until it has loaded again, so its widgets are
        // read only after it hides.
        Host.run(30000, () -> turned.findViewById(R.id.stdApp_splash).getVisibility() != View.VISIBLE);
        Widget restored = page((WidgetPagerWidget) turned.getMainWidget(), 0);
        undo = ((DialogFragment) restored.getChildFragmentManager().findFragmentByTag(restored.getTag())).getDialog().getWindow().getDecorView();
        assertEquals("Northern Lights by The Maple Lanes was removed from your favorites. Cancel to undo.", text(undo, android.R.id.message));
        undo.findViewById(android.R.id.button1).performClick();
        Host.run(500, null);
        // The list is read again from the restored widget, since the old list view belongs to the
        // destroyed activity.
        assertEquals(1, ((AbsListView) restored.getView().findViewById(R.id.tritonApp_listWidget_listView)).getCount());
    }

    /**
     * Selects page idx, lets the pager settle for 500 ms, then returns the widget that matches the
     * selected page's args.
     */
    private static Widget page(WidgetPagerWidget pager, int idx) {
        pager.goToPage(idx);
        Host.run(500, null);
        return pager.findNestedWidget(pager.getSelectedPageWidgetArgs());
    }

    /** The content of the dialog a widget shows (album, image viewer). */
    private static View dialog(Widget widget) {
        // The wait gives the click's dialog fragment time to be added before it is looked up.
        Host.run(1000, null);
        // Widget dialogs sit on the widget's child fragment manager under its tag plus
        // -WidgetDialogFragment; if none is there the next line throws and the test fails.
        DialogFragment dialog = (DialogFragment) widget.getChildFragmentManager().findFragmentByTag(widget.getTag() + "-WidgetDialogFragment");
        return dialog.getDialog().getWindow().getDecorView();
    }

    /**
     * A missing view or one that is not a TextView throws, which fails the calling test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
