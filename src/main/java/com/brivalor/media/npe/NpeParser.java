/*
 * Fetches the metadata service's JSON for one caller-supplied bundle and merges the result back
 * into it. setDataBundle stores the bundle and picks the URI to fetch: either a static URI saved
 * by an earlier parse or one built by the subclass. The task's parse methods turn the objects for
 * media, artists, albums and pictures into bundles, descending through their nested arrays, and
 * each nested bundle gets the service's id and static URI. syncTaskData then copies the parsed
 * values into the stored bundle and sets the "NpeDone" flag that isAlreadyEnhanced reads.
 */
package com.brivalor.media.npe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.AlbumBundle;
import com.brivalor.data.ArtistBundle;
import com.brivalor.data.ImageBundle;
import com.brivalor.data.MediaBundle;
import com.brivalor.parser.JsonParser;
import com.brivalor.parser.Parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Base class of the NPE (Now Playing Enhancer) parsers. Each one enriches a data bundle in place
 * with what the metadata service returns for it.
 */
public abstract class NpeParser extends JsonParser {
    /**
     * Base address of the service, for subclasses building dynamic URIs.
     */
    protected static final Uri DYNAMIC_URI = Uri.parse("http://playerservices.streamtheworld.com/npe");
    /**
     * Cache expiration delay of the NPE images, in milliseconds (one day).
     */
    static final long IMAGE_CACHE_EXPIRATION_DELAY = 24L * 60 * 60 * 1000;
    /**
     * The caller's own bundle, held by reference rather than copied, so syncTaskData writes
     * straight into it.
     */
    protected Bundle mDataBundle;


    public NpeParser(Context context) {
        super(context);
    }


    /**
     * @return The URI built from the data bundle, or null if the bundle lacks what it needs.
     */
    protected abstract Uri createDynamicUri();


    public Bundle getDataBundle() {
        return mDataBundle;
    }


    /**
     * Keeps a reference to the bundle: a successful parse writes into it. The URI to parse is its
     * "NpeStaticUri", else the dynamic URI built from it.
     */
    public void setDataBundle(Bundle dataBundle) {
        mDataBundle = dataBundle;

        // A static URI stored by an earlier parse takes priority over one built from the bundle's
        // other values; putNpeIds writes that key into nested bundles.
        Uri uri = (dataBundle == null) ? null : (Uri) dataBundle.getParcelable("NpeStaticUri");
        // A null bundle leaves the URI to createDynamicUri, which then sees a null mDataBundle.
        setUri(uri != null ? uri : createDynamicUri());
    }


    public boolean isAlreadyEnhanced() {
        // Reads the flag that syncTaskData sets; a null bundle counts as not enhanced.
        return mDataBundle != null && mDataBundle.getBoolean("NpeDone");
    }


    /**
     * Merges the parsed values, without the task result, into the data bundle and marks it done,
     * even when nothing was parsed.
     */
    @Override
    protected void syncTaskData(Bundle data) {
        if (mDataBundle != null) {
            // The keys are copied first so that entries can be removed while looping.
            for (String key : new ArrayList<>(data.keySet())) {
                // Removal goes by type, not by key, so no Result value reaches the caller's
                // bundle, whatever its key.
                if (data.get(key) instanceof Result) {
                    data.remove(key);
                }
            }
            // putAll overwrites keys the bundle already has with the parsed values.
            mDataBundle.putAll(data);
            mDataBundle.putBoolean("NpeDone", true);
        }
    }


    public static abstract class NpeParserTask extends JsonParser.JsonParserTask {
        /**
         * The kinds of object parseArray can read; any other value is read as an image.
         */
        private static final int MEDIA = 0;
        private static final int ARTIST = 1;
        private static final int ALBUM = 2;
        private static final int IMAGE = 3;


        public NpeParserTask(Parser parser) {
            super(parser);
        }


        // Each parse method returns null when the key is absent or the task is cancelled.

        protected Bundle parseMedia(JSONObject parentObj, String jsonKey) throws JSONException {
            return readMedia(getJsonObject(parentObj, jsonKey));
        }


        protected Bundle parseArtist(JSONObject parentObj, String jsonKey) throws JSONException {
            return readArtist(getJsonObject(parentObj, jsonKey));
        }


        /**
         * The artists are normalized.
         */
        protected ArrayList<Bundle> parseArtistArray(JSONObject parentObj, String jsonKey) throws JSONException {
            return parseArray(parentObj, jsonKey, ARTIST);
        }


        protected Bundle parseAlbum(JSONObject parentObj, String jsonKey) throws JSONException {
            return readAlbum(getJsonObject(parentObj, jsonKey));
        }


        protected Bundle parseImage(JSONObject parentObj, String jsonKey) throws JSONException {
            return readImage(getJsonObject(parentObj, jsonKey));
        }


        private Bundle readMedia(JSONObject jsonObj) throws JSONException {
            // Checked before any work, so a cancelled task stops descending into nested objects.
            if (jsonObj == null || isCancelled()) {
                return null;
            }

            Bundle bundle = new Bundle();
            // Every kind of object gets the service id and static URI in the same way.
            putNpeIds(jsonObj, bundle);
            putStringInBundle(jsonObj, "title", bundle, "Title");
            putIntInBundle(jsonObj, "duration", bundle, "Duration");
            putIntInBundle(jsonObj, "trackNumber", bundle, "TrackId");
            putIntInBundle(jsonObj, "discNumber", bundle, "DiscIdx");
            putFloatInBundle(jsonObj, "rating", bundle, "Rating");
            putStringInBundle(jsonObj, "description", bundle, "Description");
            // The review is the long description the media views show.
            putStringInBundle(jsonObj, "review", bundle, "Review");
            putStringInBundle(jsonObj, "review", bundle, "LongDescription");
            putStringInBundle(jsonObj, "reviewAuthor", bundle, "ReviewAuthor");
            return bundle;
        }


        private Bundle readAlbum(JSONObject jsonObj) throws JSONException {
            if (jsonObj == null || isCancelled()) {
                return null;
            }

            Bundle bundle = new Bundle();
            putNpeIds(jsonObj, bundle);
            putStringInBundle(jsonObj, "title", bundle, "Title");
            putIntInBundle(jsonObj, "year", bundle, "Year");
            putStringInBundle(jsonObj, "publisher", bundle, "Publisher");
            putStringListInBundle(jsonObj, "genres", bundle, "Genres");
            putFloatInBundle(jsonObj, "rating", bundle, "Rating");
            putIntInBundle(jsonObj, "duration", bundle, "Duration");

            // The album's own "NpeId" must be read before its pictures, which are tagged with it
            // under "NpeAlbumId".
            ArrayList<Bundle> images = parseImageArray(jsonObj, "NpeAlbumId", bundle.getString("NpeId"));
            if (images != null && !images.isEmpty()) {
                // Only the first picture is kept, as the album's single "Image".
                bundle.putBundle("Image", images.get(0));
            }
            // Tracks become nested media bundles; a missing or empty array leaves "Medias" absent.
            putListInBundle(parseArray(jsonObj, "tracks", MEDIA), bundle, "Medias");
            putListInBundle(parseArray(jsonObj, "artists", ARTIST), bundle, "Artists");
            return bundle;
        }


        private Bundle readArtist(JSONObject jsonObj) throws JSONException {
            if (jsonObj == null || isCancelled()) {
                return null;
            }

            Bundle bundle = new Bundle();
            putNpeIds(jsonObj, bundle);
            putStringInBundle(jsonObj, "name", bundle, "Name");
            putStringInBundle(jsonObj, "country", bundle, "Country");
            putStringListInBundle(jsonObj, "genres", bundle, "Genres");
            putStringInBundle(jsonObj, "biography", bundle, "Biography");
            putBooleanInBundle(jsonObj, "isGroup", bundle, "IsGroup");

            // Unlike albums, artists keep all their pictures, as "Images", tagged with
            // "NpeArtistId".
            putListInBundle(parseImageArray(jsonObj, "NpeArtistId", bundle.getString("NpeId")), bundle, "Images");
            putListInBundle(parseArray(jsonObj, "albums", ALBUM), bundle, "Albums");
            // Members are artists again and are read by the same method, so the nesting goes as
            // deep as the JSON does.
            putListInBundle(parseArray(jsonObj, "members", ARTIST), bundle, "Members");
            return bundle;
        }


        /**
         * picture: {"id", "staticURL", "files": [{"url", "width", "height"}]}. Files without a URL
         * that has a scheme are left out.
         */
        private Bundle readImage(JSONObject jsonObj) throws JSONException {
            if (jsonObj == null || isCancelled()) {
                return null;
            }

            Bundle bundle = new Bundle();
            putNpeIds(jsonObj, bundle);

            // A missing "files" array gives a picture with only its ids.
            JSONArray files = getJsonArray(jsonObj, "files");
            if (files != null) {
                for (int i = 0; i < files.length(); ++i) {
                    JSONObject fileObj = files.getJSONObject(i);
                    Bundle imageVariant = new Bundle();
                    putUriInBundle(fileObj, "url", imageVariant, "Uri");
                    if (imageVariant.containsKey("Uri")) {
                        // Each kept variant gets the one-day expiration, 86,400,000 ms.
                        imageVariant.putLong("ExpirationDelay", IMAGE_CACHE_EXPIRATION_DELAY);
                        putIntInBundle(fileObj, "width", imageVariant, "Width");
                        putIntInBundle(fileObj, "height", imageVariant, "Height");
                        ImageBundle.addImageVariant(bundle, imageVariant);
                    }
                }
            }
            return bundle;
        }


        /**
         * The "pictures" of an album or artist. Each one gets its owner id, which the image
         * enhancer needs to build its URI.
         */
        private ArrayList<Bundle> parseImageArray(JSONObject parentObj, String ownerIdKey, String ownerId) throws JSONException {
            ArrayList<Bundle> images = parseArray(parentObj, "pictures", IMAGE);
            // Without an owner id, the pictures are returned untagged.
            if (images != null && ownerId != null) {
                for (Bundle image : images) {
                    image.putString(ownerIdKey, ownerId);
                }
            }
            return images;
        }


        /**
         * Reads an array of objects of the given type, each normalized.
         */
        private ArrayList<Bundle> parseArray(JSONObject parentObj, String jsonKey, int type) throws JSONException {
            // Stays null when the key is absent or the task was cancelled; callers treat that like
            // an empty array.
            ArrayList<Bundle> bundles = null;

            JSONArray jsonArray = getJsonArray(parentObj, jsonKey);
            // Cancellation is checked here and again inside each read method.
            if (jsonArray != null && !isCancelled()) {
                bundles = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    // getJSONObject throws JSONException for an element that is not an object, and
                    // the exception propagates out of this method.
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    Bundle bundle;
                    switch (type) {
                        case MEDIA:
                            bundle = readMedia(jsonObj);
                            // Each item is normalized as soon as it is read, before it joins the
                            // list.
                            MediaBundle.normalize(bundle);
                            break;
                        case ARTIST:
                            bundle = readArtist(jsonObj);
                            ArtistBundle.normalize(bundle);
                            break;
                        case ALBUM:
                            bundle = readAlbum(jsonObj);
                            AlbumBundle.normalize(bundle);
                            break;
                        default:
                            bundle = readImage(jsonObj);
                            ImageBundle.normalize(bundle);
                            break;
                    }
                    // Items whose read returned null are dropped instead of leaving gaps.
                    if (bundle != null) {
                        bundles.add(bundle);
                    }
                }
            }
            return bundles;
        }


        private void putNpeIds(JSONObject jsonObj, Bundle bundle) throws JSONException {
            // The static URI written here is what a later setDataBundle on this nested bundle
            // picks up.
            putStringInBundle(jsonObj, "id", bundle, "NpeId");
            putUriInBundle(jsonObj, "staticURL", bundle, "NpeStaticUri");
        }


        private void putFloatInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                // The JSON number is read as a double and narrowed to float.
                bundle.putFloat(bundleKey, (float) parentObj.getDouble(jsonKey));
            }
        }


        private void putStringListInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            JSONArray jsonArray = getJsonArray(parentObj, jsonKey);
            // An empty array leaves the key out, just as a missing one does.
            if (jsonArray != null && jsonArray.length() > 0) {
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    list.add(jsonArray.getString(i));
                }
                bundle.putStringArrayList(bundleKey, list);
            }
        }


        private static void putListInBundle(ArrayList<Bundle> list, Bundle bundle, String bundleKey) {
            // Empty lists are not stored, so readers find the key either absent or non-empty.
            if (list != null && !list.isEmpty()) {
                bundle.putParcelableArrayList(bundleKey, list);
            }
        }
    }
}
