/*
 * Checks StationBundle.Comparator's ordering of four fixed stations and MediaBundle.Comparator's
 * tie-break, then runs PlayerWebAdminParser on an inline document. sorted sets up a new comparator
 * on each call with a sort bundle, on-top ids and an optional location before Collections.sort.
 * entries flattens the parser's contact and link bundles into "label uri" strings.
 */
package com.brivalor.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.Host;
import com.brivalor.data.MediaBundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The station list's sort rules and the web admin document's rules. */
@RunWith(RobolectricTestRunner.class)
public class StationRulesTest {

    @After
    public void end() {
        Host.end();
    }

    /**
     * Id is the upper-cased name, so on-top ids passed to sorted must be upper case, such as
     * "DELTA"; with no coordinates the key holds null.
     */
    private static Bundle station(String name, String genre, double... coordinates) {
        Bundle station = new Bundle();
        station.putString("Id", name.toUpperCase());
        station.putString("Name", name);
        station.putString("Genre", genre);
        station.putDoubleArray("Coordinates", coordinates.length == 0 ? null : coordinates);
        return station;
    }

    private static List<String> sorted(String sortId, Location location, String... onTopIds) {
        // Coda has neither genre nor coordinates, so it is the station missing the field in every
        // sort except by name.
        List<Bundle> stations = new ArrayList<>(Arrays.asList(station("delta", "Rock", 49.28, -123.12),
                station("Alpha", "Rock", 45.50, -73.57), station("Coda", null), station("bravo", "Jazz", 42.36, -71.06)));
        Bundle sort = new Bundle();
        sort.putString("Id", sortId);
        StationBundle.Comparator comparator = new StationBundle.Comparator();
        comparator.setSortBundle(sort);
        comparator.setOnTopItemIds(new HashSet<>(Arrays.asList(onTopIds)));
        comparator.setLocation(location);
        Collections.sort(stations, comparator);
        List<String> names = new ArrayList<>();
        for (Bundle station : stations) {
            names.add(station.getString("Name"));
        }
        return names;
    }

    @Test
    public void stationsSortByTheChosenFieldThenByNameWithFavouritesFirstAndMissingValuesLast() {
        // Names compare without case (Alpha, bravo, Coda, delta); by Genre, Jazz comes before
        // Rock, Rock ties fall back to the name, and Coda goes last; on-top ids come first and
        // keep the chosen field's order among themselves, so delta (Rock) precedes Coda (none).
        assertEquals(Arrays.asList("Alpha", "bravo", "Coda", "delta"), sorted("Name", null));
        assertEquals(Arrays.asList("bravo", "Alpha", "delta", "Coda"), sorted("Genre", null));
        assertEquals(Arrays.asList("delta", "Alpha", "bravo", "Coda"), sorted("Name", null, "DELTA"));
        assertEquals(Arrays.asList("delta", "Coda", "bravo", "Alpha"), sorted("Genre", null, "CODA", "DELTA"));

        Location quebec = new Location("network");
        quebec.setLatitude(46.81);
        quebec.setLongitude(-71.21);
        // From 46.81,-71.21, Alpha at 45.50,-73.57 is nearest, bravo at 42.36,-71.06 next and
        // delta at 49.28,-123.12 farthest; Coda, with no coordinates, is last.
        assertEquals(Arrays.asList("Alpha", "bravo", "delta", "Coda"), sorted("Coordinates", quebec));
        // Without the device's location, distance falls back to the names.
        assertEquals(Arrays.asList("Alpha", "bravo", "Coda", "delta"), sorted("Coordinates", null));
    }

    @Test
    public void twoItemsMissingTheSortFieldTieAndFallBackToTheirNameOrTitle() {
        Location quebec = new Location("network");
        Bundle coda = station("Coda", null), echo = station("echo", null);
        for (String sortId : new String[] {"Genre", "Coordinates"}) {
            Bundle sort = new Bundle();
            sort.putString("Id", sortId);
            StationBundle.Comparator comparator = new StationBundle.Comparator();
            comparator.setSortBundle(sort);
            comparator.setLocation(quebec);
            // Both directions are checked: with the field missing on both bundles, Coda must come
            // before echo by name.
            assertTrue(sortId, comparator.compare(coda, echo) < 0 && comparator.compare(echo, coda) > 0);
        }

        Bundle first = new Bundle(), second = new Bundle();
        first.putString("Id", "1");
        first.putString("Title", "A");
        second.putString("Id", "2");
        second.putString("Title", "B");
        // Neither bundle has a timestamp or track id, so the Title decides.
        for (String sortId : new String[] {"SortByTimestamp", "SortByTrackId"}) {
            Bundle sort = new Bundle();
            sort.putString("Id", sortId);
            MediaBundle.Comparator comparator = new MediaBundle.Comparator();
            comparator.setSortBundle(sort);
            assertTrue(sortId, comparator.compare(first, second) < 0 && comparator.compare(second, first) > 0);
        }
    }

    @Test
    public void webAdminContactsAndLinksNeedATitleThenAnAddressAndGetHttpWhenTheyHaveNoScheme() throws Exception {
        Host.prepare();
        PlayerWebAdminParser parser = new PlayerWebAdminParser(RuntimeEnvironment.getApplication());
        parser.setStringToParse("<?xml version=\"1.0\"?><config><station>X</station><mobile>"
                + "<contact><contact_phone_info>tel:1</contact_phone_info>"
                + "<contact_phone_title>Call</contact_phone_title><contact_phone_info>tel:2</contact_phone_info>"
                + "<contact_web_title>Site</contact_web_title><contact_web_info>www.x.example/a?b=c</contact_web_info></contact>\n"
                + "<other><link_title>Not a link</link_title></other>"
                + "<customs_links><link_title>News</link_title><link_url>news.example</link_url></customs_links></mobile></config>");
        parser.parseAsync();
        // No listener is set, so the test polls isParsing until the parse is over.
        Host.run(5000, () -> !parser.isParsing());

        assertEquals(Arrays.asList("Call tel:2", "Site http://www.x.example/a?b=c"), entries(parser.getContactList()));
        assertEquals(Arrays.asList("News http://news.example"), entries(parser.getLinkList()));
    }

    private static List<String> entries(ArrayList<Bundle> links) {
        List<String> entries = new ArrayList<>();
        for (Bundle link : links) {
            entries.add(link.getString("Label") + " " + link.<Uri>getParcelable("Uri"));
        }
        return entries;
    }
}
