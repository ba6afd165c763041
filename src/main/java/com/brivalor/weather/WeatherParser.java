/*
 * Builds the Weather Underground query URI for a location and turns the JSON reply into Bundles
 * for the current weather, up to seven daily forecasts, up to 24 hourly forecasts and the alerts.
 * Parsing runs in the nested task that createParserAsyncTask returns. Its doInBackgroundJsonParse
 * fills one Bundle under four keys, and syncTaskData copies those entries into the fields the
 * getters return. The shared static helpers normalise every timestamp to milliseconds, and icon
 * names become drawable ids through WeatherUtil.
 */
package com.brivalor.weather;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.parser.JsonParser;
import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherParser extends JsonParser {
    /**
     * Base of every request URI; createUri appends the key, feature list, language and location to
     * it as further path segments.
     */
    private static final Uri WEATHER_API_URI = Uri.parse("https://api.wunderground.com/api/");

    /**
     * Set only by syncTaskData, so all four fields stay null until a parse completes. After a
     * parse, mCurrentWeather is always a Bundle, possibly empty, while a list is null when its
     * section was absent or empty.
     */
    private Bundle mCurrentWeather;
    private ArrayList<Bundle> mDailyWeatherForecasts;
    private ArrayList<Bundle> mHourlyWeatherForecasts;
    private ArrayList<Bundle> mWeatherAlerts;


    public WeatherParser(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        // Each parse goes through a new WeatherParserTask bound to this parser.
        return new WeatherParserTask(this);
    }


    @Override
    protected void syncTaskData(Bundle parsedData) {
        // These keys must match the ones written by WeatherParserTask.doInBackgroundJsonParse; a
        // mismatched key leaves the field null without any error.
        mCurrentWeather = parsedData.getBundle("CurrentWeather");
        mDailyWeatherForecasts = parsedData.getParcelableArrayList("DailyForecasts");
        mHourlyWeatherForecasts = parsedData.getParcelableArrayList("HourlyForecasts");
        mWeatherAlerts = parsedData.getParcelableArrayList("WeatherAlerts");
    }


    /**
     * For an English locale at latitude 48.85 and longitude 2.35, the path after the base becomes
     * <key>/conditions/alerts/forecast10day/hourly/lang:EN/q/48.85,2.35.json. appendEncodedPath
     * adds each string without percent-encoding, so the key and coordinates go in exactly as
     * given, and the slashes in the feature list produce separate segments.
     */
    public static Uri createUri(String weatherUndergroundKey, double latitude, double longitude, Locale appLocale) {
        Uri.Builder uriBuilder = WEATHER_API_URI.buildUpon();
        uriBuilder.appendEncodedPath(weatherUndergroundKey);
        uriBuilder.appendEncodedPath("conditions/alerts/forecast10day/hourly"); // Features to include
        uriBuilder.appendEncodedPath("lang:" + getWUndergroundLanguage(appLocale)); // Language
        uriBuilder.appendEncodedPath("q"); // Location of interest
        // Concatenating a double uses Double.toString, so the decimal separator is always a dot
        // whatever the locale, e.g. -0.5 stays "-0.5".
        uriBuilder.appendEncodedPath(latitude + "," + longitude + ".json"); // Location of interest + format
        return uriBuilder.build();
    }


    public Bundle getCurrentWeather() {
        return mCurrentWeather;
    }


    public ArrayList<Bundle> getDailyWeatherForecasts() {
        return mDailyWeatherForecasts;
    }


    public ArrayList<Bundle> getHourlyWeatherForecasts() {
        return mHourlyWeatherForecasts;
    }


    public ArrayList<Bundle> getWeatherAlerts() {
        return mWeatherAlerts;
    }


    /**
     * English is split by country (GB gives LI, any other country EN), as are French (CA gives FC,
     * else FR) and Chinese (TW gives TW, else CN); the other listed languages map by language
     * alone. Any unlisted language falls through to its ISO code upper-cased with Locale.ENGLISH,
     * so "it" becomes "IT" whatever the device locale.
     */
    private static String getWUndergroundLanguage(Locale locale) {
        String isoLang = locale.getLanguage();
        String isoCountry = locale.getCountry();

        // Map the locale to the Weather Underground language code
        return isoLang.equals("en") ? (isoCountry.equals("GB") ? "LI" : "EN") :
               isoLang.equals("fr") ? (isoCountry.equals("CA") ? "FC" : "FR") :
               isoLang.equals("zh") ? (isoCountry.equals("TW") ? "TW" : "CN") :
               isoLang.equals("es") ? "SP" :
               isoLang.equals("pt") ? "BR" :
               isoLang.equals("nl") ? "NL" :
               isoLang.equals("el") ? "GR" :
               isoLang.equals("nb") ? "NO" :
               isoLang.equals("cs") ? "CZ" :
               isoLang.equals("da") ? "DK" :
               isoLang.equals("de") ? "DL" :
               isoLang.equals("ja") ? "JP" :
               isoLang.equals("ko") ? "KR" :
               isoLang.equals("sv") ? "SW" :
               isoLang.equals("uk") ? "UA" :
               isoLang.equals("vi") ? "VU" :
               isoLang.toUpperCase(Locale.ENGLISH);
    }


    /**
     * Stores nothing when the key is absent. A present but non-numeric value makes Long.parseLong
     * in the overload below throw NumberFormatException.
     */
    private static void putTimestampInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
        if (jsonObj.has(jsonKey)) {
            String str = jsonObj.getString(jsonKey);
            putTimestampInBundle(str, bundle, bundleKey);
        }
    }


    /**
     * Null or empty text stores nothing, so readers find the key absent rather than zero.
     */
    private static void putTimestampInBundle(String timestampString, Bundle bundle, String bundleKey) {
        if (!StringUtil.isNullOrEmpty(timestampString)) {
            long timestamp = Long.parseLong(timestampString);
            // Values below 2,000,000,000 are taken as seconds: 1,500,000,000 becomes
            // 1,500,000,000,000 ms, while a value already in milliseconds, such as
            // 1,500,000,000,000, is kept unchanged.
            if (timestamp < 2000000000) { // Translate unix timestamp in milli s in case it is in seconds
                timestamp *= 1000;
            }
            bundle.putLong(bundleKey, timestamp);
        }
    }



    /**
     * Turns the JSON root into the result Bundle that WeatherParser.syncTaskData reads, with one
     * private method per section of the reply.
     */
    private static class WeatherParserTask extends JsonParserTask {
        public WeatherParserTask(Parser parser) {
            super(parser);
        }

        /**
         * @throws JSONException If json parsing fails
         */
        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            Bundle fullData = new Bundle();

            // Daily forecast subSection
            JSONObject dailyForecastObj = getJsonObject(rootJsonObj, "forecast");
            // Daily forecasts are parsed first because the first day seeds the current weather
            // below.
            ArrayList<Bundle> dailyForecasts = parseDailyForecast(dailyForecastObj);
            fullData.putParcelableArrayList("DailyForecasts", dailyForecasts);

            // Current weather subSection
            Bundle currentWeather = new Bundle();

            // 1st day weather forecast is the current weather if the current weather is not found
            if (dailyForecasts != null && dailyForecasts.size() > 0) {
                Bundle forecast = dailyForecasts.get(0);
                if (forecast != null) {
                    // Copying day 0 first lets the observation override keys they share, while
                    // day-only values such as MaxTemperature and MinTemperature stay in the
                    // current weather.
                    currentWeather.putAll(forecast);
                }
            }

            // Current weather
            JSONObject currentWeatherObj = getJsonObject(rootJsonObj, "current_observation");
            // When parseCurrentWeather returns null, the current weather remains the day-0 copy,
            // or an empty Bundle when there were no daily forecasts.
            Bundle currentObservation = parseCurrentWeather(currentWeatherObj);
            if (currentObservation != null) {
                currentWeather.putAll(currentObservation);
            }
            fullData.putBundle("CurrentWeather", currentWeather);

            // Hourly forecast subsection
            JSONArray hourlyForecastArray = rootJsonObj.getJSONArray("hourly_forecast");
            // getJSONArray throws JSONException when hourly_forecast is missing, so the whole
            // parse fails instead of yielding null hourly forecasts; the alerts lookup below
            // behaves the same way.
            ArrayList<Bundle> hourlyForecasts = parseHourlyForecast(hourlyForecastArray);
            fullData.putParcelableArrayList("HourlyForecasts", hourlyForecasts);

            // Alerts section
            JSONArray alertArray = rootJsonObj.getJSONArray("alerts");
            ArrayList<Bundle> weatherAlerts = parseAlerts(alertArray);
            fullData.putParcelableArrayList("WeatherAlerts", weatherAlerts);

            // Copy the coord from the current weather in all forecasts
            if (currentWeather != null) {
                // Only parseCurrentWeather sets Coordinates, from display_location, so forecasts
                // get a position only when the observation had one.
                double[] coord = currentWeather.getDoubleArray("Coordinates");

                if (coord != null) {
                    if (dailyForecasts != null) {
                        for (Bundle weatherBundle : dailyForecasts) {
                            weatherBundle.putDoubleArray("Coordinates", coord);
                        }
                    }

                    if (hourlyForecasts != null) {
                        for (Bundle weatherBundle : hourlyForecasts) {
                            weatherBundle.putDoubleArray("Coordinates", coord);
                        }
                    }
                }
            }

            return fullData;
        }


        /**
         * Returns null for a null object, otherwise a Bundle with only the observation fields that
         * were present, with Timestamp taken from observation_epoch and Coordinates from
         * display_location.
         */
        private Bundle parseCurrentWeather(JSONObject weatherObj) throws JSONException {
            Bundle weatherBundle;
            if (weatherObj == null) {
                weatherBundle = null;
            }
            else {
                weatherBundle = new Bundle();

                putIntFromFloatInBundle(weatherObj, "feelslike_c", weatherBundle, "FeelsLike");
                putIntFromFloatInBundle(weatherObj, "precip_today_metric", weatherBundle, "RainMm");
                putIntFromFloatInBundle(weatherObj, "pop", weatherBundle, "PrecipitationsProbability");
                putIntFromFloatInBundle(weatherObj, "temp_c", weatherBundle, "Temperature");
                putIntFromFloatInBundle(weatherObj, "wind_kph", weatherBundle, "Wind");

                WeatherParser.putTimestampInBundle(weatherObj, "observation_epoch", weatherBundle, "Timestamp");
                putStringInBundle(weatherObj, "weather", weatherBundle, "Description");

                // Image needed
                putWeatherImageInBundle(weatherObj, "icon", weatherBundle);

                // Coordinates
                if (weatherObj.has("display_location")) {
                    JSONObject locationObj = getJsonObject(weatherObj, "display_location");
                    putDoubleCoordInBundle(locationObj, "latitude", "longitude", weatherBundle, "Coordinates");
                }

                // Relative humidity
                if (weatherObj.has("relative_humidity")) {
                    String humidityStr = weatherObj.getString("relative_humidity");
                    // Strips the unit, so "65%" becomes 65. A leading '%' is not stripped, fails
                    // to parse and leaves Humidity unset.
                    int percentageIdx = humidityStr.indexOf('%');
                    if (percentageIdx > 0) {
                        humidityStr = humidityStr.substring(0, percentageIdx);
                    }

                    // If nothing is left to parse, Humidity is not written here, so the value
                    // copied from the day-0 forecast survives the merge.
                    if (!StringUtil.isNullOrEmpty(humidityStr)) {
                        try {
                            // Humidity is stored as an int, as in the forecasts, and it replaces
                            // whatever the day-0 forecast put under the same key.
                            weatherBundle.putInt("Humidity", (int) Float.parseFloat(humidityStr));
                        }
                        catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            return weatherBundle;
        }


        /**
         * Returns null when forecast, simpleforecast or forecastday is absent. Otherwise returns
         * up to seven day Bundles in reply order, each with Timestamp from date.epoch and
         * temperatures, rain, snow and wind read from nested objects.
         */
        private ArrayList<Bundle> parseDailyForecast(JSONObject dailyForecastObj) throws JSONException {
            ArrayList<Bundle> weatherForecasts = null;

            if (dailyForecastObj != null) {
                JSONObject simpleForecastObj = getJsonObject(dailyForecastObj, "simpleforecast");
                if (simpleForecastObj != null) {
                    JSONArray dayForecastArray = simpleForecastObj.getJSONArray("forecastday");

                    if (dayForecastArray != null) {
                        weatherForecasts = new ArrayList<>();
                        // Caps the list at seven days although the request asks for ten: a
                        // 10-entry array yields entries 0 to 6.
                        int daysCount = Math.min(dayForecastArray.length(), 7);

                        for (int i = 0; i < daysCount; i++) {
                            // The cast throws ClassCastException when an entry is not a JSON
                            // object, which aborts the whole parse.
                            JSONObject forecastObj = (JSONObject) dayForecastArray.get(i);
                            if (forecastObj != null) {
                                Bundle weatherBundle = new Bundle();

                                putIntFromFloatInBundle(forecastObj, "avehumidity", weatherBundle, "Humidity");
                                putIntFromFloatInBundle(forecastObj, "pop", weatherBundle, "PrecipitationsProbability");

                                putStringInBundle(forecastObj, "conditions", weatherBundle, "Description");

                                // Image needed
                                putWeatherImageInBundle(forecastObj, "icon", weatherBundle);

                                // Date and time of the weather
                                JSONObject objJson = forecastObj.getJSONObject("date");
                                if(objJson != null) {
                                    WeatherParser.putTimestampInBundle(objJson, "epoch", weatherBundle, "Timestamp");
                                }

                                // Temperature
                                objJson = forecastObj.getJSONObject("high");
                                if(objJson != null) {
                                    putIntFromFloatInBundle(objJson, "celsius", weatherBundle, "MaxTemperature");
                                }

                                objJson = forecastObj.getJSONObject("low");
                                if(objJson != null) {
                                    putIntFromFloatInBundle(objJson, "celsius", weatherBundle, "MinTemperature");
                                }

                                // Rain accumulations
                                objJson = forecastObj.getJSONObject("qpf_allday");
                                if(objJson != null) {
                                    putIntFromFloatInBundle(objJson, "mm", weatherBundle, "RainMm");
                                }

                                // Snow accumulations
                                objJson = forecastObj.getJSONObject("snow_allday");
                                if(objJson != null) {
                                    putIntFromFloatInBundle(objJson, "cm", weatherBundle, "SnowCm");
                                }

                                // Wind
                                objJson = forecastObj.getJSONObject("avewind");
                                if(objJson != null) {
                                    putIntFromFloatInBundle(objJson, "kph", weatherBundle, "Wind");
                                }
                                // A Bundle is added even when few fields were found, so list
                                // positions always follow the day order of the reply.
                                weatherForecasts.add(weatherBundle);
                            }
                        }
                    }
                }
            }
            return weatherForecasts;
        }


        /**
         * Returns null for a null or empty array, otherwise up to 24 hour Bundles. Each measured
         * value is read from the metric field of its nested object, and Timestamp comes from
         * FCTTIME.epoch.
         */
        private ArrayList<Bundle> parseHourlyForecast(JSONArray hourlyForecastArray) throws JSONException {
            ArrayList<Bundle> weatherBundleList;

            if (hourlyForecastArray == null || hourlyForecastArray.length() == 0) {
                weatherBundleList = null;
            } else {
                weatherBundleList = new ArrayList<>();
                // A 36-entry array yields only the first 24 entries, indexes 0 to 23.
                int hoursCount = Math.min(hourlyForecastArray.length(), 24);

                for (int i = 0; i < hoursCount; i++) {
                    JSONObject forecastObj = (JSONObject) hourlyForecastArray.get(i);
                    if (forecastObj != null) {
                        Bundle weatherBundle = new Bundle();

                        putIntFromFloatInBundle(forecastObj, "humidity", weatherBundle, "Humidity");
                        putIntFromFloatInBundle(forecastObj, "pop", weatherBundle, "PrecipitationsProbability");

                        putStringInBundle(forecastObj, "condition", weatherBundle, "Description");

                        // Image needed
                        putWeatherImageInBundle(forecastObj, "icon", weatherBundle);

                        // Date and time of the weather
                        JSONObject objJson = forecastObj.getJSONObject("FCTTIME");
                        if(objJson != null) {
                            WeatherParser.putTimestampInBundle(objJson, "epoch", weatherBundle, "Timestamp");
                        }

                        // Feels-like temperature
                        objJson = forecastObj.getJSONObject("feelslike");
                        if(objJson != null) {
                            putIntFromFloatInBundle(objJson, "metric", weatherBundle, "FeelsLike");
                        }

                        // Rain accumulations
                        objJson = forecastObj.getJSONObject("qpf");
                        if(objJson != null) {
                            putIntFromFloatInBundle(objJson, "metric", weatherBundle, "RainMm");
                        }

                        // Snow accumulations
                        objJson = forecastObj.getJSONObject("snow");
                        if(objJson != null) {
                            putIntFromFloatInBundle(objJson, "metric", weatherBundle, "SnowCm");
                        }

                        // Temperature
                        objJson = forecastObj.getJSONObject("temp");
                        if(objJson != null) {
                            putIntFromFloatInBundle(objJson, "metric", weatherBundle, "Temperature");
                        }

                        // Wind
                        objJson = forecastObj.getJSONObject("wspd");
                        if(objJson != null) {
                            putIntFromFloatInBundle(objJson, "metric", weatherBundle, "Wind");
                        }

                        weatherBundleList.add(weatherBundle);
                    }
                }
            }
            return weatherBundleList;
        }


        /**
         * Returns null for a null or empty array. Otherwise returns one Bundle per alert, in reply
         * order and with no cap, holding Description, Title and, when it can be read,
         * EndTimestamp.
         */
        private ArrayList<Bundle> parseAlerts(JSONArray alertArray) throws JSONException {
            ArrayList<Bundle> alertBundleList;
            if (alertArray == null || alertArray.length() == 0) {
                alertBundleList = null;
            } else {
                alertBundleList = new ArrayList<>();
                int alertCount = alertArray.length();

                for (int i = 0; i < alertCount; i++) {
                    JSONObject alertObj = (JSONObject) alertArray.get(i);

                    Bundle alertBundle = new Bundle();

                    // If the alert comes from MétéoAlarm, look for useful fields
                    if (alertObj.has("wtype_meteoalarm")) {
                        // Alert text
                        putStringInBundle(alertObj, "level_meteoalarm_description", alertBundle, "Description");
                        putStringInBundle(alertObj, "description", alertBundle, "Title");

                        // Expiration time
                        String expires = alertObj.getString("expires");
                        // Unlike the epoch field in the other branch, this expiry is date text in
                        // the pattern yyyy-MM-dd HH:mm:ss z. A ParseException is passed to
                        // Assert.fail, and no EndTimestamp is stored for it.
                        if (!StringUtil.isNullOrEmpty(expires)) {
                            try {
                                // Locale.ENGLISH makes time-zone names match English names
                                // whatever the device locale.
                                SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ENGLISH);
                                Date expiresDate = sfd.parse(expires);

                                // getTime is already in milliseconds, far above 2,000,000,000, so
                                // the helper stores it unchanged.
                                WeatherParser.putTimestampInBundle(String.valueOf(expiresDate.getTime()), alertBundle, "EndTimestamp");
                            }
                            catch (ParseException e) {
                                Assert.fail(getTag(), e);
                            }
                        }
                    }
                    else {
                        // Other alerts take Description from message and their end time from the
                        // numeric expires_epoch field, normalised like every other timestamp.
                        putStringInBundle(alertObj, "message", alertBundle, "Description");
                        putStringInBundle(alertObj, "description", alertBundle, "Title");

                        // Expiration date
                        WeatherParser.putTimestampInBundle(alertObj, "expires_epoch", alertBundle, "EndTimestamp");
                    }
                    // The alert is added even without EndTimestamp;
                    // WeatherUtil.getFirstActiveAlert then reads the missing end as Long.MAX_VALUE
                    // and counts the alert as active.
                    alertBundleList.add(alertBundle);
                }
            }
            return alertBundleList;
        }


        /**
         * @throws JSONException If parsing fails
         */
        private void putWeatherImageInBundle(JSONObject parentObj, String jsonKey, Bundle weatherBundle) throws JSONException {
            // An Image Bundle is stored even when the icon key is missing; in that case
            // getIconResId receives a null name.
            String iconName = null;
            if(hasKey(parentObj, jsonKey)) {
                iconName = parentObj.getString(jsonKey);
            }

            // getIconResId builds a drawable name from the icon text and returns
            // UNAVAILABLE_ICON_ID when the context is null or no drawable matches, so an unknown
            // icon still gets a drawable.
            int iconResId = WeatherUtil.getIconResId(getContext(), iconName);
            Bundle imageBundle = new Bundle();
            imageBundle.putInt("DefaultImageResId", iconResId);
            weatherBundle.putBundle("Image", imageBundle);
        }
    }
}
