/*
 * Turns a stored album id into a request URI and parses the reply. createDynamicUri reads the
 * "NpeId" string from the inherited data bundle and builds DYNAMIC_URI/album/<id>. The task made
 * by createParserAsyncTask reads the "album" object from the JSON root into a Bundle and
 * normalizes it with AlbumBundle.
 */
package com.brivalor.media.npe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.AlbumBundle;
import com.brivalor.parser.Parser;
import com.brivalor.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Album data enhancer.
 */
public class AlbumEnhancer extends NpeParser {


    public AlbumEnhancer(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        // Each call returns a new task bound to this parser through its constructor argument.
        return new AlbumEnhancerTask(this);
    }


    @Override
    protected Uri createDynamicUri() {
        // No URI is built without a bundle or when NpeId is null or empty, so nothing like
        // ".../album/" can be produced.
        Uri uriRet = null;

        if (mDataBundle != null) {
            String albumId = mDataBundle.getString("NpeId");

            if (!StringUtil.isNullOrEmpty(albumId)) {
                Uri.Builder uriBuilder = DYNAMIC_URI.buildUpon();
                uriBuilder.appendPath("album").appendPath(albumId);
                uriRet = uriBuilder.build();
            }
        }

        return uriRet;
    }


    private static class AlbumEnhancerTask extends NpeParserTask {

        public AlbumEnhancerTask(Parser parser) {
            super(parser);
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            Bundle bundleRet = parseAlbum(rootJsonObj, "album");
            // The parsed bundle is passed through AlbumBundle.normalize before it is returned.
            AlbumBundle.normalize(bundleRet);
            return bundleRet;
        }

    }


}
