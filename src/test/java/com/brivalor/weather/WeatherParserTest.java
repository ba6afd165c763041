/*
 * Robolectric tests feed JSON strings to WeatherParser and check the Bundles it builds for current
 * weather, daily and hourly forecasts and alerts. They also check WeatherUtil's expiry and
 * active-alert rules on those Bundles. Every test goes through parse, which sets a listener and
 * the string, starts parseAsync, waits until a callback records a result and asserts success. DAY
 * and HOUR are the forecast entries the JSON is built from.
 */
package com.brivalor.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.brivalor.Host;
import com.brivalor.R;
import com.brivalor.parser.Parser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WeatherParserTest {

    /**
     * %d takes the day's epoch in seconds; only high, low, conditions and icon carry values, and
     * the precipitation and wind objects are empty.
     */
    private static final String DAY = "{\"date\":{\"epoch\":\"%d\"},\"high\":{\"celsius\":\"24\"},\"low\":{\"celsius\":\"12\"},"
            + "\"conditions\":\"Rain\",\"icon\":\"rain\",\"qpf_allday\":{},\"snow_allday\":{},\"avewind\":{}}";
    /**
     * One hourly entry with 19.6 as its metric temperature and a night icon.
     */
    private static final String HOUR = "{\"FCTTIME\":{\"epoch\":\"1400003600\"},\"temp\":{\"metric\":\"19.6\"},\"icon\":\"nt_clear\","
            + "\"feelslike\":{},\"qpf\":{},\"snow\":{},\"wspd\":{}}";

    private static WeatherParser parse(String json) {
        WeatherParser parser = new WeatherParser(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous listener store a result, since a captured local
        // variable cannot be reassigned.
        Parser.Result[] result = new Parser.Result[1];
        parser.setParserListener(new Parser.ParserListener() {
            public void onParseSuccess(Parser p) {
                result[0] = Parser.Result.SUCCESS;
            }

            public void onParseFailed(Parser p, Parser.Result r) {
                result[0] = r;
            }

            // A cancel leaves result[0] null, so the wait reaches its limit and the SUCCESS
            // assertion fails.
            public void onParseCancelled(Parser p) {
            }
        });
        parser.setStringToParse(json);
        parser.parseAsync();
        // The return value is ignored; the assertion on the next line is what fails a parse that
        // never finished.
        Host.run(5000, () -> result[0] != null);
        assertEquals(Parser.Result.SUCCESS, result[0]);
        return parser;
    }

    @Test
    public void currentWeatherIsTheObservationOverTheFirstDayForecastsCarryItsPlace() {
        WeatherParser parser = parse("{\"current_observation\":{\"display_location\":{\"latitude\":\"45.5\",\"longitude\":\"-73.6\"},"
                + "\"observation_epoch\":\"1400000000\",\"weather\":\"Clear\",\"icon\":\"clear\",\"temp_c\":21.4,\"relative_humidity\":\"65%\"},"
                + "\"forecast\":{\"simpleforecast\":{\"forecastday\":[" + String.format(DAY, 1400020000) + "," + String.format(DAY, 1400106400) + "]}},"
                + "\"hourly_forecast\":[" + HOUR + "],\"alerts\":[]}");

        Bundle current = parser.getCurrentWeather();
        // temp_c 21.4 becomes 21.
        assertEquals(21, current.getInt("Temperature"));
        assertEquals("Clear", current.getString("Description"));
        assertEquals(R.drawable.tritonapp_ic_menu_weather_clear, current.getBundle("Image").getInt("DefaultImageResId"));
        // observation_epoch is in seconds: 1400000000 × 1000 = 1400000000000 ms.
        assertEquals(1400000000000L, current.getLong("Timestamp"));
        // The observation has no maximum, so 24 comes from the first forecast day's high.
        assertEquals(24, current.getInt("MaxTemperature"));
        // relative_humidity "65%" is read as 65.
        assertEquals(65, current.getInt("Humidity"));
        // An observation of 2014 is long expired.
        assertTrue(WeatherUtil.isWeatherExpired(current));

        ArrayList<Bundle> daily = parser.getDailyWeatherForecasts();
        assertEquals(2, daily.size());
        assertEquals("Rain", daily.get(0).getString("Description"));
        assertEquals(1400106400000L, daily.get(1).getLong("Timestamp"));
        Bundle hour = parser.getHourlyWeatherForecasts().get(0);
        // "19.6" becomes 19, cut off rather than rounded to 20.
        assertEquals(19, hour.getInt("Temperature"));
        // "nt_clear" yields the unavailable icon id, unlike "clear" in the observation.
        assertEquals(WeatherUtil.UNAVAILABLE_ICON_ID, hour.getBundle("Image").getInt("DefaultImageResId"));
        // The display_location coordinates are copied onto each hourly and daily entry.
        assertArrayEquals(new double[] {45.5, -73.6}, hour.getDoubleArray("Coordinates"), 0);
        assertArrayEquals(new double[] {45.5, -73.6}, daily.get(1).getDoubleArray("Coordinates"), 0);
        // An empty alerts array gives null, not an empty list.
        assertNull(parser.getWeatherAlerts());
    }

    @Test
    public void theFirstActiveAlertSkipsExpiredOnesAndMeteoAlarmDatesAreRead() {
        long now = System.currentTimeMillis();
        // The observation is one hour old, and there is no forecast key at all.
        WeatherParser parser = parse("{\"current_observation\":{\"observation_epoch\":\"" + (now / 1000 - 3600) + "\"},\"hourly_forecast\":[],\"alerts\":["
                + "{\"description\":\"Fog\",\"message\":\"Over\",\"expires_epoch\":\"" + (now / 1000 - 60) + "\"},"
                + "{\"wtype_meteoalarm\":\"2\",\"description\":\"Wind\",\"level_meteoalarm_description\":\"Orange\",\"expires\":\"2100-01-01 00:00:00 GMT\"},"
                + "{\"description\":\"Heat\",\"message\":\"Hot\",\"expires_epoch\":\"" + (now / 1000 + 3600) + "\"}]}");

        assertFalse(WeatherUtil.isWeatherExpired(parser.getCurrentWeather()));
        // A missing forecast gives null for the daily list.
        assertNull(parser.getDailyWeatherForecasts());
        ArrayList<Bundle> alerts = parser.getWeatherAlerts();
        assertEquals(3, alerts.size());
        // The meteoalarm alert has no expires_epoch; its expires text is read as GMT and turned
        // into milliseconds.
        assertEquals(4102444800000L, alerts.get(1).getLong("EndTimestamp"));
        // The first alert expired 60 s ago and is skipped, so the meteoalarm alert is the first
        // active one, even though the third is active too.
        Bundle active = WeatherUtil.getFirstActiveAlert(alerts);
        assertEquals("Wind", active.getString("Title"));
        // For a meteoalarm alert the Description comes from level_meteoalarm_description, not from
        // message.
        assertEquals("Orange", active.getString("Description"));
        // A list holding only the expired alert has no active alert.
        assertFalse(WeatherUtil.hasActiveAlert(new ArrayList<>(alerts.subList(0, 1))));
    }
}
