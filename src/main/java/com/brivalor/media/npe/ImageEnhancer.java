/*
 * Builds a picture request URI from the ids in the stored image bundle and parses the reply into
 * an image Bundle with its size variants. createDynamicUri needs the picture's "NpeId" and places
 * it under its album or, failing that, under its artist. The task overrides parseImage so it reads
 * the picture's id, static URL and "files" list. Each entry in that list becomes a variant Bundle
 * holding its Uri, cache expiration delay, height and width. The task checks cancellation before
 * each object and array entry it parses.
 */
package com.brivalor.media.npe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.ImageBundle;
import com.brivalor.parser.Parser;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image data enhancer.
 */
public class ImageEnhancer extends NpeParser {


    public ImageEnhancer(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new ImageEnhancerTask(this);
    }


    /**
     * @param imageBundle Image data (NPE structure)
     */
    public void setImageBundle(Bundle imageBundle) {
        // The stored bundle must hold "NpeId" plus "NpeAlbumId" or "NpeArtistId" for
        // createDynamicUri to yield a URI.
        setDataBundle(imageBundle);
    }


    @Override
    protected Uri createDynamicUri() {
        Uri uriRet = null;

        if (mDataBundle != null) {
            String imageId = mDataBundle.getString("NpeId");

            // Without a picture id no URI is built, even when album or artist ids are present.
            if (!StringUtil.isNullOrEmpty(imageId)) {

                Uri.Builder uriBuilder;
                String albumId = mDataBundle.getString("NpeAlbumId");

                // The album id takes precedence over the artist id. For example, NpeId "7",
                // NpeAlbumId "3" and NpeArtistId "9" give .../album/3/picture/7. With an empty
                // album id they give .../artist/9/picture/7. With both empty the result stays
                // null.
                if (!StringUtil.isNullOrEmpty(albumId)) {
                    uriBuilder = DYNAMIC_URI.buildUpon();
                    uriBuilder.appendPath("album").appendPath(albumId);
                    uriBuilder.appendPath("picture").appendPath(imageId);
                    uriRet = uriBuilder.build();
                } else {
                    String artistId = mDataBundle.getString("NpeArtistId");

                    if (!StringUtil.isNullOrEmpty(artistId)) {
                        uriBuilder = DYNAMIC_URI.buildUpon();
                        uriBuilder.appendPath("artist").appendPath(artistId);
                        uriBuilder.appendPath("picture").appendPath(imageId);
                        uriRet = uriBuilder.build();
                    }
                }
            }
        }

        return uriRet;
    }


    private static class ImageEnhancerTask extends NpeParserTask {

        public ImageEnhancerTask(Parser parser) {
            super(parser);
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            // The root's "picture" object is parsed by the override below, then normalized with
            // ImageBundle.
            Bundle bundleRet = parseImage(rootJsonObj, "picture");
            ImageBundle.normalize(bundleRet);
            return bundleRet;
        }

        @Override
        protected Bundle parseImage(JSONObject parentObj, String jsonKey) throws JSONException {
            Bundle bundleRet = null;
            JSONObject jsonObj = getJsonObject(parentObj, jsonKey);
            if (jsonObj != null && !isCancelled()) {
                bundleRet = new Bundle();
                putStringInBundle(jsonObj, "id", bundleRet, "NpeId");
                putUriInBundle(jsonObj, "staticURL", bundleRet, "NpeStaticUri");

                ArrayList<Bundle> imageVariants = parseImageVariantArray(jsonObj, "files");
                // "ImageVariants" is stored only when at least one variant survived parsing, so
                // its absence means no usable files.
                if (imageVariants != null && !imageVariants.isEmpty()) {
                    bundleRet.putParcelableArrayList("ImageVariants", imageVariants);
                }
            }

            return bundleRet;
        }

        protected Bundle parseImageVariant(JSONObject imageVariantObj) throws JSONException {
            Bundle bundleRet = null;

            // Entries without a "url" key are skipped and yield null.
            if (imageVariantObj != null && !isCancelled() && hasKey(imageVariantObj, "url")) {
                Uri uri = Uri.parse(imageVariantObj.getString("url"));
                // A relative string such as "img/a.jpg" parses with no scheme, so only entries
                // whose URL names a scheme become variants.
                if (uri != null && uri.getScheme() != null) {

                    bundleRet = new Bundle();
                    bundleRet.putParcelable("Uri", uri);
                    // Every variant carries the inherited IMAGE_CACHE_EXPIRATION_DELAY alongside
                    // its Uri.
                    bundleRet.putLong("ExpirationDelay", IMAGE_CACHE_EXPIRATION_DELAY);

                    putIntInBundle(imageVariantObj, "height", bundleRet, "Height");
                    putIntInBundle(imageVariantObj, "width", bundleRet, "Width");
                }
            }

            return bundleRet;
        }

        protected ArrayList<Bundle> parseImageVariantArray(JSONObject parentObj, String jsonKey) throws JSONException {
            ArrayList<Bundle> imageVariantsRet = null;

            JSONArray jsonArray = getJsonArray(parentObj, jsonKey);
            if (jsonArray != null && !isCancelled()) {
                imageVariantsRet = new ArrayList<Bundle>();

                int arrayLen = jsonArray.length();
                for (int i = 0; i < arrayLen; ++i) {
                    // Cancellation is checked before each entry. Cancelling mid-array returns null
                    // and discards the variants gathered so far.
                    if (isCancelled()) {
                        return null;
                    }

                    // getJSONObject throws JSONException when an entry is not an object, which
                    // ends the whole parse rather than skipping that entry.
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    Bundle bundle = parseImageVariant(jsonObj);
                    if (bundle != null) {
                        imageVariantsRet.add(bundle);
                    }
                }

                // Force null if empty
                if (imageVariantsRet.isEmpty()) {
                    // For example, a "files" array of two entries that both lack "url" yields an
                    // empty list, returned as null.
                    imageVariantsRet = null;
                }
            }

            return imageVariantsRet;
        }

    }


}
