/*
 * Checks that CuePointHistoryParser turns a now-playing history XML document into one Bundle per
 * nowplaying-info element and ignores elements it does not know. The start time comes from the
 * timestamp attribute, given in seconds and scaled to milliseconds, or else from cue_time_start,
 * and the end is the start plus cue_time_duration. Parsing runs asynchronously, so the test polls
 * isParsing through Host.run before reading the list.
 */
package com.brivalor.media;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.brivalor.Host;
import com.brivalor.data.MediaBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CuePointHistoryParserTest {

    @Test
    public void plainlyFormattedHistoryKeepsEverySongAndItsStartTime() {
        CuePointHistoryParser parser = new CuePointHistoryParser(RuntimeEnvironment.getApplication());
        parser.setStringToParse("<nowplaying-info-list>\n"
                + "  <nowplaying-info type=\"track\" timestamp=\"1400000300\">\n"
                + "    <property name=\"cue_title\">Quiet Steps</property>\n"
                + "    <extra><detail>unknown to the app</detail></extra>\n"
                + "    <property name=\"track_artist_name\">Milo Grant</property>\n"
                + "  </nowplaying-info>\n"
                + "  <nowplaying-info type=\"track\">\n"
                + "    <property name=\"cue_time_start\">1400000000000</property>\n"
                + "    <property name=\"cue_time_duration\">200000</property>\n"
                + "    <property name=\"cue_title\">Blue Harbor</property>\n"
                + "  </nowplaying-info>\n"
                + "</nowplaying-info-list>\n");
        parser.parseAsync();
        // The media list is read only after parsing has finished.
        Host.run(5000, () -> !parser.isParsing());

        ArrayList<Bundle> songs = parser.getMediaList();
        // The unknown extra element adds no entry and ends neither song early.
        assertEquals(2, songs.size());
        assertEquals("Milo Grant", MediaBundle.getMainArtistName(songs.get(0)));
        // 1,400,000,300 seconds becomes 1,400,000,300,000 ms.
        assertEquals(1400000300000L, songs.get(0).getLong("Timestamp"));
        // Without a timestamp attribute, cue_time_start is the start.
        assertEquals("Blue Harbor", songs.get(1).getString("Title"));
        assertEquals(1400000000000L, songs.get(1).getLong("Timestamp"));
        // 1,400,000,000,000 + 200,000 = 1,400,000,200,000, the start plus the duration.
        assertEquals(1400000200000L, songs.get(1).getLong("TimestampEnd"));
    }
}
