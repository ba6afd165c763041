/*
 * Checks ArtistEnhancer, an NpeParser, end to end. It builds its request URI from the artist
 * Bundle, using NpeStaticUri when one is present and otherwise one built from NpeId. A successful
 * parse writes its fields into the caller's own Bundle and marks the enhancer as already enhanced.
 * A malformed response leaves the Bundle untouched.
 */
package com.brivalor.media.npe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NpeParserTest {

    @Test
    public void resultMergesIntoTheCallersBundleAndMarksItDoneAFailureLeavesIt() {
        ArtistEnhancer enhancer = new ArtistEnhancer(RuntimeEnvironment.getApplication());
        Bundle artist = new Bundle();
        artist.putString("Name", "The Maple Lanes");
        artist.putString("NpeId", "a1");
        enhancer.setArtist(artist);
        assertEquals("http://playerservices.streamtheworld.com/npe/artist/a1", enhancer.getUri().toString());
        artist.putParcelable("NpeStaticUri", Uri.parse("http://npe.example/a1"));
        enhancer.setArtist(artist);
        // A stored NpeStaticUri takes precedence over the URI built from NpeId.
        assertEquals("http://npe.example/a1", enhancer.getUri().toString());

        enhancer.setStringToParse("{\"artist\":{\"id\":\"a1\",\"biography\":\"Formed in 2009.\",\"albums\":[{\"id\":\"al1\",\"title\":\"Open Road\"}]}}");
        parse(enhancer);
        // The artist's existing name survives the merge.
        assertEquals("The Maple Lanes", artist.getString("Name"));
        assertEquals("Formed in 2009.", artist.getString("Biography"));
        assertEquals("Open Road", artist.<Bundle>getParcelableArrayList("Albums").get(0).getString("Title"));
        assertTrue(enhancer.isAlreadyEnhanced());
        // No intermediate key ending in Result may be left behind in the caller's Bundle.
        for (String key : artist.keySet()) {
            assertFalse(key, key.endsWith("Result"));
        }

        Bundle other = new Bundle();
        other.putString("NpeId", "a2");
        enhancer.setArtist(other);
        // The JSON is cut off after its first key, so parsing fails.
        enhancer.setStringToParse("{\"artist\":");
        parse(enhancer);
        assertFalse(other.containsKey("NpeDone"));
        // Only the NpeId put in above remains; the failure adds neither NpeDone nor any partial
        // field.
        assertEquals(1, other.size());
    }

    private static void parse(NpeParser parser) {
        // Starts the parse and polls until isParsing turns false, waiting at most 5 s.
        parser.parseAsync();
        Host.run(5000, () -> !parser.isParsing());
    }
}
