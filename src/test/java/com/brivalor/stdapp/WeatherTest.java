/*
 * Robolectric tests launch MainActivity through Host on a shadowed location manager and check the
 * weather path end to end. They cover the temperature and icon in the action bar, the weather
 * dialog with its forecasts and unit switch, and the alert dialog. They also cover how the app
 * reacts when location is off or the network fails, and that an empty weather broadcast clears the
 * icon. setUp grants coarse location and gives the network provider a last known fix at mMontreal.
 * Each test then turns that provider on or off, launches the activity and feeds the same fix
 * through mLocation.
 */
package com.brivalor.stdapp;

import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivalor.Host;
import com.brivalor.R;
import com.brivalor.weather.WeatherService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * JUnit runs this after every test, whether it passed or failed, so Host.end is reached even
     * when an assertion throws.
     */
    @After
    public void end() {
        Host.end();
    }

    /**
     * Set in setUp, then used by the tests to turn the network provider on or off, deliver fixes
     * and count location listeners.
     */
    private ShadowLocationManager mLocation;
    /**
     * One fix reused as the last known location and as every simulated update; its fields are
     * filled in setUp.
     */
    private final Location mMontreal = new Location(NETWORK_PROVIDER);

    /** A device in Montreal whose user lets the app use its location. */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        mLocation = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        mMontreal.setLatitude(45.5);
        mMontreal.setLongitude(-73.57);
        mMontreal.setTime(System.currentTimeMillis());
        mLocation.setLastKnownLocation(NETWORK_PROVIDER, mMontreal);
    }

    @Test
    public void actionBarShowsTheWeatherAndTheDialogTheForecastsAndAlert() throws Exception {
        // The provider must be on before launch; the second test shows that with it off, the
        // weather button asks for location settings instead.
        mLocation.setProviderEnabled(NETWORK_PROVIDER, true);
        MainActivity activity = Host.launch("WAAAFM");
        // Delivers the fix to whatever listeners are registered at this point.
        mLocation.simulateLocation(mMontreal);
        TextView temperature = (TextView) activity.findViewById(R.id.tritonApp_weatherViewHolder_textView_temperature);
        // Host.run gets a limit and a condition, and the assertion needs it to return true, so the
        // test fails if the temperature text never fills.
        assertTrue(Host.run(10000, () -> temperature.length() > 0));
        ImageView icon = (ImageView) activity.findViewById(R.id.tritonApp_weatherViewHolder_imageView);
        // The icon must have been built from the clear-weather drawable resource, not just any
        // drawable.
        assertEquals(R.drawable.tritonapp_ic_menu_weather_clear, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tritonApp_weather_button_alert).getVisibility());

        activity.findViewById(R.id.tritonApp_weatherViewHolder_button_select).performClick();
        // With a null condition Host.run only lets the app run, here long enough for the dialog
        // fragment to show; its result is ignored.
        Host.run(500, null);
        View dialog = dialogView(activity, "WeatherDialog");
        // The dialogs take a dialog's usual width, not their narrowest content's.
        int screenWidth = activity.getWindow().getDecorView().getWidth();
        assertTrue(dialog.getWidth() > screenWidth / 2);
        assertEquals(7, ((ListView) dialog.findViewById(R.id.tritonApp_listWidget_listView)).getCount());
        assertEquals(24, ((TwoWayView) dialog.findViewById(R.id.tritonApp_weather_horizontalListView_hourly)).getCount());
        TextView current = dialog.findViewById(R.id.tritonApp_weatherViewHolder_textView_temperature);
        dialog.findViewById(R.id.tritonApp_weather_radioButton_temperatureUnit_fahrenheit).performClick();
        // 21 °C × 9/5 + 32 = 69.8, which the dialog shows as 70 ℉.
        assertEquals("70\u2109", current.getText().toString()); // 21 °C
        dialog.findViewById(R.id.tritonApp_weather_radioButton_temperatureUnit_celcius).performClick();
        assertEquals("21\u2103", current.getText().toString());
        // The unit chosen in the dialog also applies to the action bar's text, which is back to
        // Celsius here.
        assertEquals("21\u2103", temperature.getText().toString());
        // The dialog asked for weather too: the result is kept for its hour, then asked again.
        assertTrue(mLocation.getLocationUpdateListeners().isEmpty());
        // 61 minutes takes the clock past the hour for which the kept result counts.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        WeatherService.intentRequestWeather(activity);
        Host.run(200, null);
        // The new request registers exactly one location listener, which shows the kept result was
        // not reused.
        assertEquals(1, mLocation.getLocationUpdateListeners().size());

        dialog.findViewById(R.id.tritonApp_weather_button_alert).performClick();
        Host.run(500, null);
        TextView alert = dialogView(activity, "WeatherAlertDialog").findViewById(R.id.tritonApp_weatherAlertViewHolder_textView_title);
        assertTrue(alert.getRootView().getWidth() > screenWidth / 2);
        assertEquals("Heat Advisory", alert.getText().toString());
    }

    @Test
    public void withoutWeatherLocationOffLeadsToTheSettingsElseATemporaryMessage() throws Exception {
        // With the provider off, clicking the weather button leads to the settings dialog checked
        // below.
        mLocation.setProviderEnabled(NETWORK_PROVIDER, false);
        MainActivity activity = Host.launch("WAAAFM");
        View weather = activity.findViewById(R.id.tritonApp_weatherViewHolder_button_select);
        weather.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tritonApp_main_please_enable_location_access), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100, null);
        // The positive button must start the location settings screen for a result, which the test
        // answers later with receiveResult.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // The user turns location on and comes back while the network is down.
        mLocation.setProviderEnabled(NETWORK_PROVIDER, true);
        // Keeps the JVM-wide default so the finally block can put it back; otherwise later
        // requests in this test and in other tests would go through the proxy too.
        ProxySelector network = ProxySelector.getDefault();
        // Connections that consult the default selector now go through a proxy at the loopback
        // address instead of out to the weather source.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
        try {
            leaveAndReturn(activity);
            // Answers the settings request as the user pressing back, with RESULT_CANCELED and no
            // data.
            shadowOf(activity).receiveResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Activity.RESULT_CANCELED, null);
            Host.run(200, null);
            mLocation.simulateLocation(mMontreal);
            // Succeeds only once Host reports no running WeatherService, meaning the failed
            // request has ended.
            assertTrue(Host.run(15000, () -> Host.service(WeatherService.class) == null));
        } finally {
            ProxySelector.setDefault(network);
        }
        weather.performClick();
        // With no weather kept, the button shows a toast instead of a dialog.
        assertEquals(activity.getString(R.string.tritonApp_main_weather_temporarily_unavailable), ShadowToast.getTextOfLatestToast());

        // Back on line, the next return to the app brings the weather.
        leaveAndReturn(activity);
        // The default selector is restored here, so this return's request can reach the weather
        // source.
        Host.run(200, null);
        mLocation.simulateLocation(mMontreal);
        TextView temperature = (TextView) activity.findViewById(R.id.tritonApp_weatherViewHolder_textView_temperature);
        assertTrue(Host.run(10000, () -> temperature.length() > 0));
    }

    @Test
    public void weatherThatBecomesUnavailableLeavesNoIconInTheActionBar() throws Exception {
        mLocation.setProviderEnabled(NETWORK_PROVIDER, true);
        MainActivity activity = Host.launch("WAAAFM");
        mLocation.simulateLocation(mMontreal);
        ImageView icon = (ImageView) activity.findViewById(R.id.tritonApp_weatherViewHolder_imageView);
        assertTrue(Host.run(10000, () -> icon.getDrawable() != null));
        // What the weather service sends when it finds no weather.
        activity.sendStickyBroadcast(new Intent("com.brivalor.action.WEATHER_UPDATED"));
        Host.run(200, null);
        assertNull(icon.getDrawable());
    }

    /** The user leaves the app for another screen, then comes back to it. */
    private static void leaveAndReturn(Activity activity) {
        // Calls go in the framework's order for a return: onPause, onStop, then onRestart and
        // onStart before onResume.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
    }

    /**
     * Finds the DialogFragment by tag and returns its window's decor view; if no fragment has that
     * tag, or its dialog is not yet shown, this throws NullPointerException.
     */
    private static View dialogView(MainActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }
}
