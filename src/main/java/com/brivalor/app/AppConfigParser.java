/*
 * Turns a JSON application configuration into a nested Bundle inside a background parser task. The
 * parser supplies AppConfigParserTask, which builds the app bundle from general fields,
 * application widgets, custom data, station defaults, a default station and the station list, then
 * normalizes it. Every station starts as a copy of the parsed defaults, so its own JSON fields
 * override inherited values. syncTaskData stores the finished Bundle, and getAppConfig returns it.
 */
package com.brivalor.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.Widget;
import com.brivalor.data.ImageBundle;
import com.brivalor.parser.JsonParser;
import com.brivalor.parser.Parser;
import com.brivalor.station.StationBundle;
import com.brivalor.util.Assert;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigParser extends JsonParser
{
    /**
     * Null until syncTaskData runs, and it stays null if the task produced no bundle.
     */
    private Bundle mAppArgs;


    public AppConfigParser(Context ctx)
    {
        super(ctx);
    }


    /**
     * Supplies the task that does the JSON work for this parser.
     */
    @Override
    protected Parser.ParserTask createParserAsyncTask()
    {
        return new AppConfigParserTask(this);
    }


    /**
     * Stores the task's result, which may be null when the config was disabled or the task was
     * cancelled.
     */
    @Override
    protected void syncTaskData(Bundle taskData)
    {
        mAppArgs = taskData;
    }


    /**
     * Returns null before syncTaskData has run or when parsing produced nothing.
     */
    public Bundle getAppConfig()
    {
        return mAppArgs;
    }



    protected static class AppConfigParserTask extends JsonParser.JsonParserTask
    {
        public AppConfigParserTask(Parser parser)
        {
            super(parser);
        }


        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject jsonData) throws JSONException
        {
            return parseApplication(jsonData);
        }


        /**
         * A missing "Enabled" key yields defaultValue. A value that getBoolean cannot read as a
         * boolean throws JSONException.
         */
        private boolean isEnabled(JSONObject jsonObj, boolean defaultValue) throws JSONException
        {
            boolean isEnabled = defaultValue;

            if (jsonObj.has("Enabled")) {
                isEnabled = jsonObj.getBoolean("Enabled");
            }

            return isEnabled;
        }


        /**
         * Parse the application arguments.
         */
        private Bundle parseApplication(JSONObject jsonObj) throws JSONException
        {
            Bundle appArgs = null;

            // Returns null when the task is cancelled, the JSON is null or "Enabled" is false.
            if (!isCancelled() && (jsonObj != null) && isEnabled(jsonObj, true)) {
                appArgs = new Bundle();

                // General properties
                putBooleanInBundle(jsonObj, "UninstallApp", appArgs, "ForceAppUninstall");
                // Each put* call copies one JSON field into the bundle under its bundle key, which
                // can differ from the JSON name, as UninstallApp becomes ForceAppUninstall.
                putImageInBundle(jsonObj, "ImageUri", appArgs, "Image");
                putIntInBundle(jsonObj, "UpdateAppVersion", appArgs, "MinVersionCode");
                putUriInBundle(jsonObj, "ProvisioningUri", appArgs, "ProvisioningUri");
                putStringInBundle(jsonObj, "PrivacyPolicyVersion", appArgs, "PrivacyPolicyVersion");
                putStringInBundle(jsonObj, "PrivacyPolicyUri", appArgs, "PrivacyPolicyUri");

                // Application widgets
                JSONArray jsonArray = getJsonArray(jsonObj, "Widgets");
                ArrayList<Bundle> widgetList = parseWidgetList(jsonArray);
                // The key is written even when the list is null, so containsKey("Widgets") is true
                // either way.
                appArgs.putParcelableArrayList("Widgets", widgetList);
                if (widgetList != null) {
                    for(Bundle widgetArgs :widgetList) {
                        // Application widgets are tagged APPLICATION, while parseStation tags
                        // station widgets STATION.
                        widgetArgs.putSerializable("WidgetType", Widget.WidgetType.APPLICATION);
                    }
                }

                // Custom data
                parseCustomData(jsonObj, appArgs);

                // Station default values
                JSONObject stationJsonObj = getJsonObject(jsonObj, "StationsDefaultValues");
                // Station defaults are parsed with no base and are null when absent or disabled.
                // They must be parsed before the default station and the station list, because
                // both copy them.
                Bundle defaultStationArgs = parseStation(stationJsonObj);

                // Initial station
                stationJsonObj = getJsonObject(jsonObj, "DefaultStation");
                Bundle initialStation = parseDefaultStation(stationJsonObj, defaultStationArgs);
                appArgs.putBundle("DefaultStation", initialStation);

                // Station list
                jsonArray = jsonObj.getJSONArray("Stations");
                // getJSONArray throws JSONException when "Stations" is missing, so a config
                // without a station list fails the whole parse.
                ArrayList<Bundle> stationList = parseStationList(jsonArray, defaultStationArgs);
                appArgs.putParcelableArrayList("Stations", stationList);

                // Normalize the app configuration
                AppConfigBundle.normalize(appArgs);
            }

            return appArgs;
        }


        private ArrayList<Bundle> parseStationList(JSONArray jsonArray, Bundle defaultArgs) throws JSONException
        {
            ArrayList<Bundle> stationList = null;

            // Returns null when cancelled or when there is no array. Disabled stations are
            // dropped, so list positions can differ from JSON positions.
            if (!isCancelled() && (jsonArray != null)) {
                stationList = new ArrayList<Bundle>();

                // Parse the stations
                int stationCount = jsonArray.length();
                for (int i = 0; i < stationCount; ++i) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    Bundle stationArgs = parseStation(jsonObj, defaultArgs);
                    if (stationArgs != null) {
                        // Normalize the station configuration
                        StationBundle.normalize(stationArgs, getContext());
                        stationList.add(stationArgs);
                    }
                }
            }

            return stationList;
        }


        /**
         * Never returns null. With no usable JSON it falls back to a copy of the defaults, or to
         * an empty bundle when there are none.
         */
        private Bundle parseDefaultStation(JSONObject jsonObj, Bundle defaultArgs) throws JSONException
        {
            Bundle args = parseStation(jsonObj, defaultArgs);

            // Create a bundle from the station defaults
            if (args == null) {
                args = (defaultArgs == null) ? new Bundle() : new Bundle(defaultArgs);
            }

            // Callsign and Id are always removed, so the default station carries no station
            // identity even if the defaults or the JSON set one.
            args.remove("Callsign");
            args.remove("Id");

            StationBundle.normalize(args);

            return args;
        }


        private Bundle parseStation(JSONObject jsonObj) throws JSONException
        {
            return parseStation(jsonObj, null);
        }


        /**
         * Starting from a copy of defaultArgs means fields absent from this station's JSON keep
         * their default values, while present ones replace them.
         */
        private Bundle parseStation(JSONObject jsonObj, Bundle defaultArgs) throws JSONException
        {
            Bundle stationArgs = null;

            if (!isCancelled() && (jsonObj != null) && isEnabled(jsonObj, true)) {
                // Create the station args
                if (defaultArgs == null) {
                    stationArgs = new Bundle();
                } else {
                    stationArgs = new Bundle(defaultArgs);
                }

                // General properties
                putBooleanInBundle(jsonObj, "Preprod", stationArgs, "IsPreprod");
                putColorInBundle(jsonObj, "ColorPrimary", stationArgs, "PrimaryColor");
                putColorInBundle(jsonObj, "ColorPrimaryForeground", stationArgs, "PrimaryForegroundColor");
                putColorInBundle(jsonObj, "ColorSecondary", stationArgs, "SecondaryColor");
                putColorInBundle(jsonObj, "ColorSecondaryForeground", stationArgs, "SecondaryForegroundColor");
                putDoubleCoordInBundle(jsonObj, "Coordinates", stationArgs, "Coordinates");
                putIntInBundle(jsonObj, "StreamId", stationArgs, "StreamId");
                putStringInBundle(jsonObj, "AdSegmentId", stationArgs, "AdSegmentId");
                putStringInBundle(jsonObj, "AdXId", stationArgs, "AdxId");
                putStringInBundle(jsonObj, "BroadcasterId", stationArgs, "BroadcasterId");
                putStringInBundle(jsonObj, "Callsign", stationArgs, "Callsign");
                putStringInBundle(jsonObj, "City", stationArgs, "City");
                putStringInBundle(jsonObj, "Country_ISO3166-2", stationArgs, "Country");
                putStringInBundle(jsonObj, "Description", stationArgs, "Description");
                putStringInBundle(jsonObj, "DfpId", stationArgs, "DfpId");
                putStringInBundle(jsonObj, "Genre", stationArgs, "Genre");
                putStringInBundle(jsonObj, "Id", stationArgs, "Id");
                putStringInBundle(jsonObj, "Language_ISO639-1", stationArgs, "Language");
                putStringInBundle(jsonObj, "Name", stationArgs, "Name");
                putUriInBundle(jsonObj, "AdBannerUri", stationArgs, "AdBannerUri");
                putUriInBundle(jsonObj, "NewsFeedUri", stationArgs, "NewsUri");
                putUriInBundle(jsonObj, "OnDemandAdsUri", stationArgs, "OnDemandAdsUri");
                putUriInBundle(jsonObj, "PodcastFeedUri", stationArgs, "PodcastUri");
                putUriInBundle(jsonObj, "SupportUri", stationArgs, "SupportUri");

                // Image
                if (jsonObj.has("LogoUri")) {
                    // LogoUri replaces any Image inherited from the defaults with a single-variant
                    // image bundle.
                    Uri uri = Uri.parse(jsonObj.getString("LogoUri"));
                    if (uri != null) {
                        Bundle imageVariant = new Bundle();
                        imageVariant.putParcelable("Uri", uri);

                        Bundle imageBundle = new Bundle();
                        ImageBundle.addImageVariant(imageBundle, imageVariant);
                        stationArgs.putBundle("Image", imageBundle);
                    }
                }

                // Station widgets
                JSONArray jsonArray = getJsonArray(jsonObj, "Widgets");
                ArrayList<Bundle> widgetList = parseWidgetList(jsonArray);
                // Unlike at the app level, the list is stored only when it is non-null, so a
                // station without Widgets keeps widgets inherited from the defaults.
                if (widgetList != null) {
                    stationArgs.putParcelableArrayList("Widgets", widgetList);
                    for(Bundle widgetArgs :widgetList) {
                        widgetArgs.putSerializable("WidgetType", Widget.WidgetType.STATION);
                    }
                }

                // Custom data
                parseCustomData(jsonObj, stationArgs);
            }

            return stationArgs;
        }


        private ArrayList<Bundle> parseWidgetList(JSONArray jsonArray) throws JSONException
        {
            ArrayList<Bundle> widgetArgsList = null;

            if (!isCancelled() && (jsonArray != null)) {
                widgetArgsList = new ArrayList<Bundle>();

                int widgetCount = jsonArray.length();
                for (int i = 0; i < widgetCount; ++i) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    Bundle widgetArgs = parseWidget(jsonObj);
                    if (widgetArgs != null) {
                        widgetArgsList.add(widgetArgs);
                    }
                }
            }

            return widgetArgsList;
        }


        /**
         * Returns null for a disabled widget, and parseWidgetList then skips it.
         */
        private Bundle parseWidget(JSONObject jsonObj) throws JSONException
        {
            Bundle widgetArgs = null;

            if (!isCancelled() && isEnabled(jsonObj, true)) {
                widgetArgs = new Bundle();

                // General properties
                putStringInBundle(jsonObj, "Class", widgetArgs, "Class");

                // Custom data
                parseCustomData(jsonObj, widgetArgs);

                // Normalize the widget configuration
                Widget.normalize(widgetArgs);
            }

            return widgetArgs;
        }


        /**
         * Copies each CustomData entry under its own key, keeping String, Boolean, Integer, Double
         * and Long types. Anything else, such as an array or nested object, is stored via
         * toString: {"n":3} gives putInt("n",3) and {"a":[1,2]} gives putString("a","[1,2]").
         * Entries are written last, so a custom key with the same name as a standard key
         * overwrites it.
         */
        private void parseCustomData(JSONObject jsonObj, Bundle outputArgs) throws JSONException
        {
            // Do we have custom data to parse?
            if (jsonObj.has("CustomData")) {
                // Get the custom data object
                JSONObject customDataJsonObj = jsonObj.getJSONObject("CustomData");
                Assert.assertNotNull(getTag(), customDataJsonObj);

                // Get the names of all of the config keys
                JSONArray configKeys = customDataJsonObj.names();

                // If some config keys exist
                int configKeyCount = 0;
                // names() returns null for an empty object, so the count stays 0 and the loop is
                // skipped.
                if (configKeys != null) {
                    configKeyCount = configKeys.length();
                }

                for (int i = 0; i < configKeyCount; i++) {
                    // Extract the config key
                    String configKey = (String) configKeys.get(i);

                    // Extract the config value
                    Object configVal = customDataJsonObj.get(configKey);

                    // Handle the supported data types
                    if (configVal instanceof String)
                        outputArgs.putString(configKey, (String) configVal);
                    else if (configVal instanceof Boolean)
                        outputArgs.putBoolean(configKey, (Boolean) configVal);
                    else if (configVal instanceof Integer)
                        outputArgs.putInt(configKey, (Integer) configVal);
                    else if (configVal instanceof Double)
                        outputArgs.putDouble(configKey, (Double) configVal);
                    else if (configVal instanceof Long)
                        outputArgs.putLong(configKey, (Long) configVal);
                    else {
                        // If the data type is not supported, make a string
                        outputArgs.putString(configKey, configVal.toString());
                    }
                }
            }
        }
    }
}
