/*
 * Turns a stored artist id into a request URI and parses the reply. The artist bundle is stored
 * and read through the inherited data-bundle accessors. createDynamicUri turns its "NpeId" into
 * DYNAMIC_URI/artist/<id>. The task made by createParserAsyncTask parses the "artist" object from
 * the JSON root into a Bundle and normalizes it with ArtistBundle.
 */
package com.brivalor.media.npe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.ArtistBundle;
import com.brivalor.parser.Parser;
import com.brivalor.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Artist data enhancer.
 */
public class ArtistEnhancer extends NpeParser {


    public ArtistEnhancer(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new ArtistEnhancerTask(this);
    }


    public Bundle getArtist() {
        // Returns the bundle held by the base class, the same one setArtist stores and
        // createDynamicUri reads.
        return getDataBundle();
    }


    /**
     * @param artist Artist data (NPE structure)
     */
    public void setArtist(Bundle artist) {
        // The stored bundle must hold a non-empty "NpeId" string for createDynamicUri to produce a
        // URI.
        setDataBundle(artist);
    }


    @Override
    protected Uri createDynamicUri() {
        // For example NpeId "42" yields DYNAMIC_URI followed by "/artist/42". A missing bundle or
        // an empty id leaves the result null.
        Uri uriRet = null;

        if (mDataBundle != null) {
            String artistId = mDataBundle.getString("NpeId");

            if (!StringUtil.isNullOrEmpty(artistId)) {
                Uri.Builder uriBuilder = DYNAMIC_URI.buildUpon();
                uriBuilder.appendPath("artist").appendPath(artistId);
                uriRet = uriBuilder.build();
            }
        }

        return uriRet;
    }


    private static class ArtistEnhancerTask extends NpeParserTask {

        public ArtistEnhancerTask(Parser parser) {
            super(parser);
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            Bundle bundleRet = parseArtist(rootJsonObj, "artist");
            // The parsed bundle is passed through ArtistBundle.normalize before it is returned.
            ArtistBundle.normalize(bundleRet);
            return bundleRet;
        }

    }


}
