/*
 * Looks up a song by artist name and title, then parses the reply into one media Bundle.
 * createDynamicUri builds DYNAMIC_URI/song with "artist" and "title" query parameters taken from
 * the stored bundle. The task reads the "song" object: track fields are merged into the top level,
 * the artist list is stored under "Artists", and the album becomes a nested "Album" bundle that
 * also carries that artist list. MediaBundle.normalize then runs on the result.
 */
package com.brivalor.media.npe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.AlbumBundle;
import com.brivalor.data.MediaBundle;
import com.brivalor.parser.Parser;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media data enhancer.
 */
public class MediaEnhancer extends NpeParser {


    public MediaEnhancer(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new MediaEnhancerTask(this);
    }


    @Override
    protected Uri createDynamicUri() {
        Uri uriRet = null;

        if (mDataBundle != null) {
            // Both the main artist name from MediaBundle and the "Title" string must be non-empty,
            // or the URI stays null.
            String artistName = MediaBundle.getMainArtistName(mDataBundle);
            String title = mDataBundle.getString("Title");

            if (!StringUtil.isNullOrEmpty(artistName) && !StringUtil.isNullOrEmpty(title)) {
                Uri.Builder uriBuilder = DYNAMIC_URI.buildUpon();
                uriBuilder.appendPath("song");
                // Values go in as query parameters, which Uri.Builder encodes. For example, artist
                // "A B" and title "C" give .../song?artist=A%20B&title=C.
                uriBuilder.appendQueryParameter("artist", artistName);
                uriBuilder.appendQueryParameter("title", title);
                uriRet = uriBuilder.build();
            }
        }

        return uriRet;
    }


    private static class MediaEnhancerTask extends NpeParserTask {

        public MediaEnhancerTask(Parser parser) {
            super(parser);
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            Bundle bundleRet = parseSong(rootJsonObj, "song");
            MediaBundle.normalize(bundleRet);
            return bundleRet;
        }


        private Bundle parseSong(JSONObject parentObj, String jsonKey) throws JSONException {
            Bundle bundleRet = null;
            JSONObject jsonObj = getJsonObject(parentObj, jsonKey);
            // The result is null when "song" is absent or the task is cancelled. Otherwise an
            // empty bundle is filled with whatever parts parse.
            if (jsonObj != null && !isCancelled()) {
                bundleRet = new Bundle();

                // Media
                Bundle mediaBundle = parseMedia(jsonObj, "track");
                if (mediaBundle != null) {
                    // Track fields are copied into the top level of the result rather than nested.
                    bundleRet.putAll(mediaBundle);
                }

                // Artist data
                ArrayList<Bundle> artistList = parseArtistArray(jsonObj, "artists");
                if (artistList != null && !artistList.isEmpty()) {
                    bundleRet.putParcelableArrayList("Artists", artistList);
                }

                // Album data
                Bundle albumBundle = parseAlbum(jsonObj, "album");
                if (albumBundle != null) {
                    // The album receives the song's artist list, which may be null, before
                    // AlbumBundle.normalize runs on it.
                    albumBundle.putParcelableArrayList("Artists", artistList);
                    AlbumBundle.normalize(albumBundle);
                    bundleRet.putBundle("Album", albumBundle);
                }
            }

            return bundleRet;
        }

    }


}
