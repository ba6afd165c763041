/*
 * Exercises the station screens by reading what rows show and tapping them: the drawer menu, the
 * contacts list, the station browser's sorts and favourites, and station ids that come by intent.
 * Lists are read through labels and row, which take the first visible non-empty text of each row,
 * so the assertions compare what a user reads. The playing station comes from the player's sticky
 * state broadcast, and tests that need their own intent or last station use start instead of
 * Host.launch. The tall 1200 dp screen lets the whole drawer and station list be laid out at once,
 * since only child views that exist are read.
 */
package com.brivalor.stdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.brivalor.Host;
import com.brivalor.TritonApp;
import com.brivalor.view.TdCompoundImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer menu, the station browser, favourite stations, deep links, station links and contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class StationsTest {

    /**
     * Runs after every test, passing or failing, so one test's app is ended before the next
     * starts.
     */
    @After
    public void end() {
        Host.end();
    }

    private static final String STATION_ID = "com.brivalor.intent.extra.STATION_ID";
    /**
     * Id of the favourite star, shared by station rows and by the drawer's station header.
     */
    private static final int FAVORITE = com.brivalor.R.id.tritonApp_stationViewHolder_compoundButton_favorite;

    @Test
    public void drawerListsTheStationsScreensLinksAndAppScreensAndATapShowsOne() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        AbsListView menu = menu(activity);
        // The result is not asserted; the list comparison below fails if the rows never come.
        Host.run(10000, () -> labels(menu).contains("Alpha 101.5 news") && labels(menu).contains("Song history"));
        openDrawer(activity);
        assertTrue(activity.isDrawerOpen());
        // assertEquals on lists checks order too: the station header and its screens, then its
        // links, then the app's screens.
        assertEquals(Arrays.asList("Alpha 101.5", "Now playing", "Song history", "Favorite songs", "News", "Podcasts",
                "Contacts", "Alpha 101.5 website", "Alpha 101.5 news", "Stations", "Alarm and sleep timer", "About",
                "Button styles", "Stream player test", "Station player test"), labels(menu));

        // The header shows the station's logo and name; the checked row's text reads on the
        // station's secondary color; the drawer's header leaves the player bar's background whole.
        TextView name = (TextView) menu.getChildAt(0).findViewById(com.brivalor.R.id.tritonApp_listSectionViewHolder_textView_text1);
        // A width above zero shows the header name has been laid out.
        assertTrue(name.getWidth() > 0);
        TextView checked = (TextView) row(menu, "Now playing").findViewById(com.brivalor.R.id.tritonApp_widgetViewHolder_textView_label);
        assertEquals(0xFFFFCDD2, checked.getCurrentTextColor());
        View bar = activity.getSupportFragmentManager().findFragmentByTag("PlayerControlsFragment").getView();
        // The background's bounds must start at 0, 0 and span exactly the bar's own size.
        assertEquals(new Rect(0, 0, bar.getWidth(), bar.getHeight()), bar.getBackground().getBounds());

        // A drawer row closes the drawer and swaps both the main widget and the title.
        Host.tap(row(menu, "Song history"));
        assertFalse(activity.isDrawerOpen());
        assertTrue(activity.getMainWidget() instanceof MediaHistoryWidget);
        assertEquals("Song history", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void stationLinksOpenInTheBrowserAndContactsListTheSupportEmail() throws Exception {
        MainActivity activity = Host.launch("WCCCFM");
        AbsListView menu = menu(activity);
        Host.run(10000, () -> labels(menu).contains("Coda Classique website"));
        openDrawer(activity);
        // The web admin gives this link without a scheme.
        Host.tap(row(menu, "Coda Classique website"));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link without a scheme comes out as an http URI on an ACTION_VIEW intent.
        assertEquals(Uri.parse("http://www.vendor.example/"), link.getData());

        openDrawer(activity);
        Host.tap(row(menu, "Contacts"));
        AbsListView contacts = ((ContactListWidget) activity.getMainWidget()).getAbsListView();
        assertEquals(Arrays.asList("Call the studio", "Text the studio", "E-mail the morning show", "E-mail support"), labels(contacts));
        Host.tap(row(contacts, "Call the studio"));
        // Call rows start an intent whose data is a tel: URI of the number.
        assertEquals(Uri.parse("tel:4185550103"), shadowOf(activity).getNextStartedActivity().getData());
        Host.tap(row(contacts, "E-mail support"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:help@support.example"), mail.getData());
        assertEquals("Standard Radio support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the start of the body is checked; what follows App: Standard Radio is not fixed by
        // this test.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("App: Standard Radio "));

        // On a device with no browser and no phone app, a tap on a link does nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        Host.tap(row(contacts, "Call the studio"));
        openDrawer(activity);
        Host.tap(row(menu, "Coda Classique website"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Turned off again so the shadow is back to its usual state.
        shadowOf(activity.getApplication()).checkActivities(false);
    }

    @Test
    public void browserSortsEachWayAndAPickedStationPlaysSkinsTheAppAndIsKeptForTheNextStart() throws Exception {
        Location quebec = new Location(LocationManager.NETWORK_PROVIDER);
        quebec.setLatitude(46.81);
        quebec.setLongitude(-71.21);
        // This last known fix is the origin the distance sort is measured from.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, quebec);
        // No station listened to yet: the default station, the browser, and a locked drawer.
        ActivityController<MainActivity> app = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), null);
        MainActivity activity = app.get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.stdApp_main_drawerLayout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(activity.findViewById(R.id.stdApp_main_drawer_menu)));
        StationBrowserWidget browser = (StationBrowserWidget) activity.getMainWidget();
        AbsListView stations = browser.findStationListWidget().getAbsListView();
        AbsListView sorts = browser.findSortListWidget().getAbsListView();
        TextView sortedBy = (TextView) activity.findViewById(R.id.tritonApp_stationBrowser_textView_sortBy);
        // The name sort puts a letter section row before each group, e.g. A before Alpha 101.5.
        assertEquals(Arrays.asList("A", "Alpha 101.5", "B", "Blocked FM", "Bravo Jazz 88.9", "C", "Coda Classique 96.3"), labels(stations));

        sortBy(activity, sorts, "Genre");
        assertEquals("Sorted by Genre", sortedBy.getText().toString());
        assertEquals(Arrays.asList("Classical", "Coda Classique 96.3", "Jazz", "Bravo Jazz 88.9", "Rock", "Alpha 101.5",
                "Talk", "Blocked FM"), labels(stations));
        sortBy(activity, sorts, "City");
        assertEquals(Arrays.asList("Boston", "Bravo Jazz 88.9", "Montreal", "Alpha 101.5", "Québec", "Coda Classique 96.3",
                "Vancouver", "Blocked FM"), labels(stations));
        sortBy(activity, sorts, "Distance");
        // All four sorts are offered whatever sort is selected.
        assertEquals(Arrays.asList("Name", "Genre", "City", "Distance"), labels(sorts));
        // From Québec the order is Québec, Montreal, Boston, Vancouver, each city's section row
        // before its station.
        assertEquals(Arrays.asList("Québec", "Coda Classique 96.3", "Montreal", "Alpha 101.5", "Boston", "Bravo Jazz 88.9",
                "Vancouver", "Blocked FM"), labels(stations));

        Host.tap(row(stations, "Bravo Jazz 88.9"));
        // Picking a station must make the player report it in its state broadcast.
        assertTrue(Host.run(10000, () -> "WBBBFM".equals(playingStationId())));
        assertTrue(activity.getMainWidget() instanceof NowPlayingWidget);
        assertEquals("Now playing", activity.getSupportActionBar().getTitle().toString());
        int primary = activity.getResources().getColor(R.color.stdapp_station_primary);
        assertEquals(0xFF1565C0, ((TritonApp) activity.getApplication()).getSkinColor(primary));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(activity.findViewById(R.id.stdApp_main_drawer_menu)));
        List<String> menu = labels(menu(activity));
        assertEquals("Bravo Jazz 88.9", menu.get(0));
        // The drawer follows the new station: its name heads the menu, and only the screens it has
        // are listed.
        assertTrue(menu.contains("News") && !menu.contains("Podcasts"));

        app.pause().stop().destroy();
        // The last station id is read after the activity has been paused, stopped and destroyed.
        assertEquals("WBBBFM", activity.getSharedPreferences("MainActivity", 0).getString("LastStationId", null));
    }

    @Test
    public void aFavouriteStationGoesOnTopOfTheBrowser() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        // Sorted by distance last time, but this device has no location now: sorted by name.
        activity.getSharedPreferences("combrivalorstdapstationbrowserwidget00", 0).edit().putString("SortId", "Coordinates").commit();
        openDrawer(activity);
        Host.tap(row(menu(activity), "Stations"));
        AbsListView stations = ((StationBrowserWidget) activity.getMainWidget()).findStationListWidget().getAbsListView();
        assertEquals("Sorted by Name", ((TextView) activity.findViewById(R.id.tritonApp_stationBrowser_textView_sortBy)).getText().toString());

        Host.tap(row(stations, "Coda Classique 96.3").findViewById(FAVORITE));
        // Starring Coda puts a Favorites section on top and moves the station out of section C,
        // which goes away because it has no station left.
        assertEquals(Arrays.asList("Favorites", "Coda Classique 96.3", "A", "Alpha 101.5", "B", "Blocked FM", "Bravo Jazz 88.9"), labels(stations));
        // The star of the drawer's station header adds the station listened to.
        openDrawer(activity);
        TdCompoundImageButton headerStar = (TdCompoundImageButton) activity.findViewById(R.id.stdApp_mainMenu_relativeLayout_action_bar).findViewById(FAVORITE);
        assertFalse(headerStar.isChecked());
        Host.tap(headerStar);
        // The header star adds WAAAFM: Alpha 101.5 joins Favorites and section A, left empty, goes
        // away too.
        assertEquals(Arrays.asList("Favorites", "Alpha 101.5", "Coda Classique 96.3", "B", "Blocked FM", "Bravo Jazz 88.9"), labels(stations));
        activity.closeDrawerMenu();
        // Frames let the drawer finish closing before the row behind it is tapped.
        frames(activity);
        Host.tap(row(stations, "Coda Classique 96.3").findViewById(FAVORITE));
        // Coda goes back under C; the header star stays checked, since Alpha 101.5 is still a
        // favourite.
        assertEquals(Arrays.asList("Favorites", "Alpha 101.5", "B", "Blocked FM", "Bravo Jazz 88.9", "C", "Coda Classique 96.3"), labels(stations));
        assertTrue(headerStar.isChecked());
    }

    @Test
    public void aLinkWithAStationIdStartsOnItAndSelectsItInTheRunningApp() throws Exception {
        // The link's station comes before the one listened to last.
        ActivityController<MainActivity> app = start(new Intent(Intent.ACTION_VIEW, Uri.parse("stdapp://station")).putExtra(STATION_ID, "WBBBFM"), "WAAAFM");
        MainActivity activity = app.get();
        assertTrue(Host.run(10000, () -> "WBBBFM".equals(playingStationId())));

        // newIntent gives the link to the running activity; here the station id comes only from
        // the query parameter.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("stdapp://station?" + STATION_ID + "=WCCCFM")));
        assertTrue(Host.run(10000, () -> "WCCCFM".equals(playingStationId())));
        // The menu's first row, the station header, follows the new station, and the screen goes
        // back to Now playing.
        assertEquals("Coda Classique 96.3", labels(menu(activity)).get(0));
        assertEquals("Now playing", activity.getSupportActionBar().getTitle().toString());
        // An extra comes before the query parameter.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("stdapp://station?" + STATION_ID + "=BLOCKEDFM")).putExtra(STATION_ID, "WAAAFM"));
        assertTrue(Host.run(10000, () -> "WAAAFM".equals(playingStationId())));
        // An unknown id gives the default station.
        app.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(STATION_ID, "UNKNOWNFM"));
        // A fixed wait with no condition, since the expected result is the browser and no station
        // change.
        Host.run(500, null);
        assertTrue(activity.getMainWidget() instanceof StationBrowserWidget);
        assertEquals("Radio Vendor", labels(menu(activity)).get(0));
    }

    /** Starts the app with {@code intent} as Host.launch does with the launcher's. */
    private static ActivityController<MainActivity> start(Intent intent, String lastStationId) throws Exception {
        Host.prepare();
        Application application = RuntimeEnvironment.getApplication();
        // Marking the policy as accepted keeps its dialog from blocking the start.
        application.getSharedPreferences("PrivacyPolicyDialog", 0).edit().putString("PrivacyPolicyVersion", "2024-01").commit();
        // A null lastStationId removes the key, since putString with null acts as remove.
        application.getSharedPreferences("MainActivity", 0).edit().putString("LastStationId", lastStationId).commit();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent.setClass(application, MainActivity.class)).setup();
        // Waits up to 30 s for the splash to go, so callers get an app that is ready to use.
        Host.run(30000, () -> app.get().findViewById(R.id.stdApp_splash).getVisibility() != View.VISIBLE);
        return app;
    }

    private static String playingStationId() {
        // registerReceiver with a null receiver registers nothing and returns the last sticky
        // broadcast for the action, or null if none was sent.
        Intent state = RuntimeEnvironment.getApplication().registerReceiver(null, new IntentFilter("com.brivalor.stationplayer.action.STATE_CHANGED"));
        Bundle station = state == null ? null : state.getBundleExtra("com.brivalor.extra.station");
        // Null while there is no state broadcast or no station in it yet, so the waits keep
        // polling instead of throwing.
        return station == null ? null : station.getString("Id");
    }

    private static AbsListView menu(MainActivity activity) {
        // The drawer's list, taken from the MainMenuWidget fragment found by its tag.
        return ((MainMenuWidget) activity.getSupportFragmentManager().findFragmentByTag("MainMenuWidget")).getAbsListView();
    }

    private static void openDrawer(MainActivity activity) {
        // Sends the home item as the toolbar's button would; the tests then assert the drawer is
        // open.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        frames(activity);
    }

    private static void sortBy(MainActivity activity, AbsListView sorts, String sort) {
        // Opens the sort chooser with its toggle, then taps the named sort.
        Host.tap(activity.findViewById(R.id.tritonApp_stationBrowser_toggleButton_sortBy));
        Host.tap(row(sorts, sort));
    }

    private static void frames(MainActivity activity) {
        Host.frames(activity.getWindow().getDecorView());
    }

    private static View row(AbsListView list, String label) {
        // The short run lets the list lay out after the last change; only children that exist are
        // searched, so a row that is not laid out fails with every label listed.
        Host.run(100, null);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label.equals(label(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(label + " not in " + labels(list));
    }

    /** What each row of a list shows first. */
    private static List<String> labels(AbsListView list) {
        // Children are read in order, which is their order on screen from the top.
        Host.run(100, null);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(label(list.getChildAt(i)));
        }
        return labels;
    }

    private static String label(View view) {
        // A TextView counts only when visible and non-empty, so a hidden or blank title is passed
        // over for the next text in the row.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            return ((TextView) view).getText().toString();
        }
        // Depth first in child order, so the first text found wins; for a view that is not a group
        // the condition stops the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String label = label(((ViewGroup) view).getChildAt(i));
            if (label != null) {
                return label;
            }
        }
        // Null when nothing in the row shows text, and labels then holds null for that row.
        return null;
    }
}
