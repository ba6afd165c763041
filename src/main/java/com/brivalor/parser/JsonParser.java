/*
 * Reads JSON in the background and copies typed values from it into a Bundle. JsonParserTask takes
 * the content from a file or a string, builds a JSONObject and hands it to the subclass's
 * doInBackgroundJsonParse. The result key is then stamped SUCCESS, or the result is replaced by a
 * PARSING_ERROR bundle if no content was available or a JSONException was thrown. The put helpers
 * are meant to be called from doInBackgroundJsonParse. Each helper first calls hasKey, so absent
 * or JSON-null keys leave the bundle untouched, while malformed values either propagate a
 * JSONException or go to Assert.fail.
 */
package com.brivalor.parser;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brivalor.data.ImageBundle;
import com.brivalor.util.Assert;
import com.brivalor.util.ColorUtil;
import com.brivalor.util.ResourcesUtil;
import com.brivalor.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonParser extends Parser {

    /**
     * Constructor
     */
    public JsonParser(Context context) {
        super(context);
    }


    public static abstract class JsonParserTask extends ParserTask {
        /**
         * Constructor
         */
        public JsonParserTask(Parser parser) {
            super(parser);
        }


        @Override
        protected Bundle doInBackgroundParse(Object... arg) {
            Bundle dataBundle;

            // Read the content from the file
            if (mContentFile != null) {
                // When doInBackground received a File, mContentStr is still null here, so the
                // file's content is what gets parsed.
                mContentStr = ResourcesUtil.readFileContent(mContentFile);
            }

            // Parse the JSON configuration
            if (mContentStr == null) {
                // Nothing to parse, either from a failed read or a null string, is reported the
                // same way as malformed JSON.
                dataBundle = createEmptyDataBundle(Result.PARSING_ERROR);
            } else {
                try {
                    JSONObject appConfigJsonObj = new JSONObject(mContentStr);
                    dataBundle = doInBackgroundJsonParse(appConfigJsonObj);
                    // A subclass may return null when it stores nothing. A fresh bundle still gets
                    // the result key that doInBackground asserts is present.
                    if (dataBundle == null) {
                        dataBundle = new Bundle();
                    }
                    // Written after the subclass returns, so any result it put under this key is
                    // overwritten with SUCCESS.
                    dataBundle.putSerializable(KEY_ENUM_RESULT, Result.SUCCESS);
                } catch (JSONException e) {
                    // Any partial data the subclass built is discarded along with the exception.
                    dataBundle = onException(e);
                }
            }
            return dataBundle;
        }


        protected Bundle onException(JSONException e) {
            Log.e(getTag(), e.toString());
            // The raw content is logged at debug level so the malformed JSON can be inspected.
            // Subclasses may override this to report a different result.
            Log.d(getTag(), mContentStr);
            return createEmptyDataBundle(Result.PARSING_ERROR);
        }


        protected abstract Bundle doInBackgroundJsonParse(JSONObject parentObj) throws JSONException;


        public JSONObject getJsonObject(JSONObject parentObj, String jsonKey) throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                try {
                    // A value of another JSON type causes a ClassCastException. If Assert.fail
                    // returns, the method falls through to null.
                    return (JSONObject) parentObj.get(jsonKey);
                } catch (ClassCastException e) {
                    Assert.fail(getTag(), "getChildJsonArray() - JsonKey: " + jsonKey + " e:" + e);
                }
            }
            return null;
        }

        public JSONArray getJsonArray(JSONObject parentObj, String jsonKey) throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                try {
                    return (JSONArray) parentObj.get(jsonKey);
                } catch (ClassCastException e) {
                    Assert.fail(getTag(), "getChildJsonArray() - JsonKey: " + jsonKey + " e:" + e);
                }
            }
            return null;
        }


        public void putBooleanInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                // getBoolean also accepts the strings "true" and "false". Other values throw a
                // JSONException, which ends the parse as PARSING_ERROR.
                bundle.putBoolean(bundleKey, parentObj.getBoolean(jsonKey));
            }
        }


        public void putIntInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                // getInt coerces numbers and numeric strings, so 3.7 or "3.7" becomes 3.
                bundle.putInt(bundleKey, parentObj.getInt(jsonKey));
            }
        }

        public void putColorInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            String colorStr = null;
            try {
                if (hasKey(parentObj, jsonKey)) {
                    colorStr = parentObj.getString(jsonKey);
                    // An empty string leaves the key unset. A string ColorUtil rejects with
                    // IllegalArgumentException is reported with the string itself.
                    if (colorStr.isEmpty() == false) {
                        int colorInt = ColorUtil.parseColor(colorStr);
                        bundle.putInt(bundleKey, colorInt);
                    }
                }
            } catch (IllegalArgumentException e) {
                Assert.fail(getTag(), "putColorInBundle() - jsonKey: " + jsonKey + " - colorStr: " + colorStr + " e:" + e);
            }

        }

        public void putStringInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                String value = parentObj.getString(jsonKey);
                // Skipping empty values makes an empty string indistinguishable from an absent key
                // for readers of the bundle.
                if (StringUtil.isNullOrEmpty(value) == false) {
                    bundle.putString(bundleKey, value);
                }
            }
        }


        public void putImageInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                Uri uri = Uri.parse(parentObj.getString(jsonKey));
                if (uri != null) {
                    Bundle imageBundle = new Bundle();
                    Bundle imageVariantBundle = new Bundle();
                    // The image is stored as a nested bundle whose single variant holds the URI
                    // under "Uri".
                    imageVariantBundle.putParcelable("Uri", uri);

                    // Supports only one variant for now
                    ImageBundle.addImageVariant(imageBundle, imageVariantBundle);

                    bundle.putBundle(bundleKey, imageBundle);
                }
            }
        }


        public void putDoubleCoordInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                // Expects an array whose first two numbers are latitude and longitude, e.g. [45.5,
                // -73.6] gives {45.5, -73.6}. Extra elements are ignored; fewer than two throw a
                // JSONException.
                JSONArray coordJsonArray = parentObj.getJSONArray(jsonKey);
                double[] coord = {
                        coordJsonArray.getDouble(0),
                        coordJsonArray.getDouble(1)
                };
                bundle.putDoubleArray(bundleKey, coord);
            }
        }


        public void putDoubleCoordInBundle(JSONObject parentObj, String jsonLatitudeKey, String jsonLongitudeKey, Bundle bundle, String bundleKey) throws JSONException {
            // Both keys must be present and non-empty, or nothing is stored. Values are read as
            // strings, so "45.5" and a JSON number 45.5 both parse.
            if (hasKey(parentObj, jsonLatitudeKey) && hasKey(parentObj, jsonLongitudeKey)) {
                String latitudeStr = parentObj.getString(jsonLatitudeKey);
                String longitudeStr = parentObj.getString(jsonLongitudeKey);
                if (StringUtil.isNullOrEmpty(latitudeStr) == false && StringUtil.isNullOrEmpty(longitudeStr) == false) {
                    try {
                        double latitude = Double.parseDouble(latitudeStr);
                        double longitude = Double.parseDouble(longitudeStr);
                        double[] coord = {latitude, longitude};
                        bundle.putDoubleArray(bundleKey, coord);
                    } catch (NumberFormatException e) {
                        Assert.fail(getTag(), "putDoubleCoordInBundle() - JsonKey: " + jsonLatitudeKey + "," + jsonLongitudeKey + " e:" + e);
                    }
                }
            }
        }


        public void putUriInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                Uri uri = Uri.parse(parentObj.getString(jsonKey));
                // A relative string such as images/a.png parses to a URI with no scheme and is
                // skipped.
                if (uri != null && uri.getScheme() != null) {
                    bundle.putParcelable(bundleKey, uri);
                }
            }
        }


        public void putIntFromFloatInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                String str = parentObj.getString(jsonKey);
                if (StringUtil.isNullOrEmpty(str) == false) {
                    try {
                        float floatValue = Float.parseFloat(str);
                        // The cast truncates toward zero: "12.9" gives 12 and "-12.9" gives -12.
                        bundle.putInt(bundleKey, (int) floatValue);
                    } catch (NumberFormatException e) {
                        Assert.fail(getTag(), "putIntFromFloatInBundle() - JsonKey: " + jsonKey + " e:" + e);
                    }
                }
            }
        }


        public boolean hasKey(JSONObject parentObj, String jsonKey) {
            // isNull is true both for a missing key and for an explicit JSON null. Every helper
            // therefore treats the two alike, and a null parentObj is accepted as having no keys.
            return parentObj != null && parentObj.isNull(jsonKey) == false;
        }
    }
}
