/*
 * Runs the standard app's main screen. It keeps a splash in front of a hidden action bar until app
 * loading finishes, and it keeps the navigation drawer locked closed on a fresh start until a
 * station with a callsign is selected. Selected widgets are swapped into one container under a tag
 * that survives recreation. The action bar logo is downloaded from the selected station's image.
 * Between onStart and onStop a receiver feeds weather broadcasts to the action bar's weather view
 * and alert button, and taps on that view open a weather dialog, a location-settings prompt or a
 * toast.
 */
package com.brivalor.stdapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.brivalor.BitmapDownloader;
import com.brivalor.Widget;
import com.brivalor.WidgetManager;
import com.brivalor.ads.AdInterstitialFragment;
import com.brivalor.alarm.AlarmSnoozeDialogFragment;
import com.brivalor.data.ImageBundle;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.LocationUtil;
import com.brivalor.util.NetUtil;
import com.brivalor.util.StringUtil;
import com.brivalor.weather.WeatherService;
import com.brivalor.weather.WeatherUtil;
import com.brivalor.weather.WeatherViewHolder;

import java.util.ArrayList;

public class MainActivity extends com.brivalor.MainActivity implements BitmapDownloader.OnBitmapDownloadedListener {
    /**
     * Registering with this filter also returns the last matching sticky broadcast, if there is
     * one, so the current weather is read at once instead of waiting for the next update.
     */
    private static final IntentFilter WEATHER_UPDATED_FILTER = new IntentFilter("com.brivalor.action.WEATHER_UPDATED");
    /**
     * Only a result carrying this code re-registers the weather receiver in onActivityResult; any
     * other request code is ignored there.
     */
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 1457;

    // Views
    private View mDrawerMenu;
    private View mWeatherAlertView;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private BitmapDownloader mBitmapDownloader;
    /**
     * Last logo URI asked for. setActionBarLogo compares against it so that an unchanged URI is
     * not downloaded again; it is null after recreation, so the logo is re-requested.
     */
    private Uri mActionBarLogoUri;
    /**
     * Fragment tag of the current main widget, taken from the widget's "Id". It is saved with the
     * instance state so getMainWidget can find the restored fragment after recreation.
     */
    private String mMainWidgetTag;

    private BroadcastReceiver mWeatherReceiver;
    /**
     * Latest unexpired current-weather bundle, or null. A null value makes a weather tap show the
     * location prompt or the toast instead of the dialog.
     */
    private Bundle mCurrentWeather;
    private WeatherViewHolder mWeatherHolder;



    // === Activity Methods ======================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // Stays hidden behind the splash until hideSplash shows it.
        actionBar.hide();

        setContentView(R.layout.stdapp_main);

        // The activity is both the context and the listener, so finished downloads arrive in
        // onBitmapDownloaded.
        mBitmapDownloader = new BitmapDownloader(this, this);

        // ActionBar
        actionBar.setDisplayUseLogoEnabled(true);
        updateActionBarTitle();

        // Drawer
        mDrawerMenu = findViewById(R.id.stdApp_main_drawer_menu);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.stdApp_main_drawerLayout);
        mDrawerLayout.setDrawerShadow(R.drawable.stdapp_drawer_shadow, Gravity.START);

        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  // host Activity
                mDrawerLayout,         // DrawerLayout object
                R.drawable.stdapp_ic_drawer,  // nav drawer icon to replace 'Up' caret
                0,                  // "open drawer" description
                0                   // "close drawer" description
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                updateActionBarTitle();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                updateActionBarTitle();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);


        // Fresh start: the drawer is locked closed until updateDrawerLockMode unlocks it, and the
        // ad interstitial fragment is added. On recreation the fragment manager restores
        // fragments, so the ad fragment is added only when there is no saved state.
        if (savedInstanceState == null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(createAdInterstitialFragment(), "AdInterstitialFragment");
            ft.commit();
        }
        else {
            // Retrieve the ID of the current main widget
            mMainWidgetTag = savedInstanceState.getString("MainWidgetTag");

            // Update the action bar
            Bundle station = getSelectedStation();
            // mActionBarLogoUri is null in a new instance, so any non-null URI here counts as
            // changed and the logo download starts again.
            if (station != null) {
                Bundle imageBundle = station.getBundle("Image");
                setActionBarLogo(imageBundle);
            }

            // Hide the splash
            if (isAppLoadingFinished()) {
                // This path hides the splash when loading had already finished before the activity
                // was recreated.
                hideSplash();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Weather
        registerWeatherReceiver();
    }

    @Override
    public void onStop() {

        // Weather
        unregisterWeatherReceiver();


        super.onStop();
    }

    @Override
    protected void selectStation(Bundle station) {

        super.selectStation(station);
        // Can only unlock the drawer; selecting a station without a callsign leaves the current
        // lock mode as it is.
        updateDrawerLockMode();

        // station must not be null here, because getBundle is called on it directly.
        Bundle imageBundle = station.getBundle("Image");
        setActionBarLogo(imageBundle);

    }


    private void setActionBarLogo(Bundle imageBundle) {
        // Nothing happens when the new URI equals the last one, including when both are null. On a
        // change the logo resets to the app icon, and a download starts only for a non-null URI,
        // sized three times as wide as tall; for a 56 px bar the request is 168 x 56.
        Uri uri = getActionBarLogoUri(imageBundle);
        if (NetUtil.equals(mActionBarLogoUri, uri) == false) {

            ActionBar actionBar = getSupportActionBar();

            Drawable appIcon = ApplicationUtil.getIcon(this);
            actionBar.setLogo(appIcon);
            mActionBarLogoUri = uri;

            if (mActionBarLogoUri != null) {
                int h = getActionBarHeight();
                mBitmapDownloader.downloadBitmap(mActionBarLogoUri, h * 3, h);
            }
        }
    }

    private Uri getActionBarLogoUri(Bundle imageBundle) {
        // Stays null when there is no image bundle or when no variant fits the bar height; the
        // caller then keeps the app icon.
        Uri uri = null;

        if (imageBundle != null) {
            int h = getActionBarHeight();
            Bundle b = ImageBundle.getImageVariantFromHeight(imageBundle, h);
            if (b != null) {
                uri = b.getParcelable("Uri");
            }
        }

        return uri;
    }


    public int getActionBarHeight() {

        // Gives 0 when the bar is hidden or not yet laid out, which is the case during onCreate.
        int actionBarHeight = getSupportActionBar().getHeight();

        if (actionBarHeight == 0) {
            // ActionBar.getHeight() can report the height as being 0,
            // so fall back to the theme's actionBarSize attribute.

            TypedValue tv = new TypedValue();
            Resources.Theme theme = getTheme();
            DisplayMetrics dm = getResources().getDisplayMetrics();

            // If the attribute cannot be resolved the method returns 0.
            // complexToDimensionPixelSize turns the theme dimension into pixels; 56dp at density
            // 3.0 gives 168 px.
            if (theme.resolveAttribute(R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, dm);
            }
        }

        return actionBarHeight;
    }


    /** BitmapDownloader listener */
    @Override
    public void onBitmapDownloaded(Bitmap bmp) {
        // Replaces the app icon that setActionBarLogo set while the download was running.
        Drawable logo = new BitmapDrawable(getResources(), bmp);
        getSupportActionBar().setLogo(logo);
    }


    private void updateDrawerLockMode() {
        Bundle station = getSelectedStation();
        if (station != null) {
            // A station without a "Callsign" keeps the drawer and the home button in their current
            // state.
            if (station.getString("Callsign") != null) {

                // Show the drawer
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current main widget tag
        outState.putString("MainWidgetTag", mMainWidgetTag);
    }


    @Override
    public void onDestroy() {
        // Weather
        if (mWeatherHolder != null) {
            // Released before the activity goes away. The views are nulled below, so the guards in
            // isDrawerOpen, closeDrawerMenu and onWeatherUpdated see null.
            mWeatherHolder.release();
            mWeatherHolder = null;
        }

        // Bitmap downloader
        mBitmapDownloader.release();
        // Assumes onCreate created the downloader; it is used without a null check.
        mBitmapDownloader = null;

        // Views
        mDrawerLayout = null;
        mDrawerMenu = null;
        mWeatherAlertView = null;

        super.onDestroy();
    }


    // === App Widgets ===========================================================================

    @Override
    public void onWidgetSelected(WidgetManager widgetManager, Bundle widgetArgs, int widgetIndex) {
        super.onWidgetSelected(widgetManager, widgetArgs, widgetIndex);

        // Replace the main widget with the selected one
        replaceMainWidget(widgetArgs);

        // Close the menu
        closeDrawerMenu();

        updateActionBarTitle();
    }

    @Override
    protected Class<? extends Widget> getFirstStationWidget(Bundle station) {
        // If no station have been selected, show the browser. Otherwise, show the NowPlayingWidget.
        String stationId = (station == null) ? null : station.getString("Id");
        // A null station, or one whose "Id" is null or empty, gives the station browser; any other
        // station gives the now-playing widget.
        return  (StringUtil.isNullOrEmpty(stationId)) ? StationBrowserWidget.class : NowPlayingWidget.class;
    }


    // === App Loading ===========================================================================

    @Override
    protected Uri getAppConfigUri() {
        // The app configuration URI is read from a string resource and parsed as is.
        int resId = R.string.stdApp_appConfigReleaseUri;
        String uriStr = getResources().getString(resId);
        return Uri.parse(uriStr);
    }

    @Override
    protected void onAppLoadingFinished() {
        super.onAppLoadingFinished();

        // Hide the splash
        hideSplash();
    }

    // === Various ===============================================================================

    @Override
    protected void onAlarmExecutedIntent() {
        AlarmSnoozeDialogFragment.showDialog(this, R.layout.stdapp_alarm_snooze_timer);
    }

    @Override
    protected void onTakeScreenshotsIntent() {
        new PrintScreen(this);
    }



    // === Drawer ================================================================================

    public boolean isDrawerOpen() {
        // Returns false before onCreate and after onDestroy, when mDrawerLayout is null.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerMenu);
    }

    public void closeDrawerMenu() {
        if (mDrawerLayout != null && mDrawerMenu != null) {
            mDrawerLayout.closeDrawer(mDrawerMenu);
        }
    }

    public void openDrawerMenu() {
        if (mDrawerLayout != null && mDrawerMenu != null) {
            mDrawerLayout.openDrawer(mDrawerMenu);
        }
    }

    public Widget getMainWidget() {
        FragmentManager fm = getSupportFragmentManager();
        // Returns null when no fragment holds the tag. A fragment with that tag that is not a
        // Widget makes the cast throw.
        return (Widget)fm.findFragmentByTag(mMainWidgetTag);
    }

    // === Private Methods =======================================================================

    private void hideSplash() {
        // Remove the splash view
        View splashView = findViewById(R.id.stdApp_splash);
        // The splash view may be absent from the layout, so it is hidden only when found.
        if (splashView != null) {
            splashView.setVisibility(View.GONE);
        }

        // Make the action bar visible and show the current widget name
        ActionBar actionBar = getSupportActionBar();
        // Shown before the title is set and the drawer is unlocked, so the first title the user
        // sees already matches the current widget or station.
        actionBar.show();
        updateActionBarTitle();

        // Now that the splash is removed, the drawer can be unlocked if needed
        updateDrawerLockMode();
    }


    private void registerWeatherReceiver() {

        // The null check stops double registration, for example when onActivityResult calls this
        // while the receiver is still registered.
        if (mWeatherReceiver == null) {
            // Registered without a handler, so onReceive runs on the main thread and may touch
            // views directly.
            mWeatherReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onWeatherUpdated(intent);
                }
            };

            Intent intent = registerReceiver(mWeatherReceiver, WEATHER_UPDATED_FILTER);
            // A null intent, when nothing sticky exists yet, clears the weather shown.
            onWeatherUpdated(intent);

            // Asks the service for fresh weather; the result comes back through the receiver.
            WeatherService.intentRequestWeather(this);
        }
    }


    private void unregisterWeatherReceiver() {

        if (mWeatherReceiver != null) {
            unregisterReceiver(mWeatherReceiver);
            mWeatherReceiver = null;
        }
    }

    private void onWeatherUpdated(Intent intent) {

        if (intent == null) {
            mCurrentWeather = null;
        }
        else {
            // Expired or missing weather ends up as null, so the holder shows no weather and a tap
            // gives the location prompt or the toast.
            mCurrentWeather = intent.getBundleExtra("CurrentWeather");

            // Remove weather data that is too old to be shown
            if (WeatherUtil.isWeatherExpired(mCurrentWeather)) {
                mCurrentWeather = null;
            }
        }

        if (mWeatherHolder != null) {
            mWeatherHolder.update(mCurrentWeather);
        }

        // Weather alert button visibility
        if (mWeatherAlertView != null) {
            // With no intent the alert list is null, and hasActiveAlert decides the visibility
            // from that.
            ArrayList<Bundle> weatherAlerts = (intent != null) ? intent.<Bundle>getParcelableArrayListExtra("WeatherAlerts") : null;
            int alertVisibility = (WeatherUtil.hasActiveAlert(weatherAlerts)) ? View.VISIBLE : View.GONE;
            mWeatherAlertView.setVisibility(alertVisibility);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item and its action view are rebuilt each time the menu is created, and
        // initWeatherActionView replaces the old holder.
        MenuItem weatherMenuItem = menu.add(0, R.id.stdApp_actionBar_item_weather, 0, R.string.tritonApp_weather_label);
        MenuItemCompat.setShowAsAction(weatherMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setActionView(weatherMenuItem, R.layout.stdapp_action_weather);

        initWeatherActionView(MenuItemCompat.getActionView(weatherMenuItem));

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // If drawer is not locked, dispatch the event to the ActionBarDrawerToggle
        if (mDrawerLayout.getDrawerLockMode(mDrawerMenu) == DrawerLayout.LOCK_MODE_UNLOCKED &&
                mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private final View.OnClickListener mWeatherClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Three outcomes: location off gives a prompt to open the settings, location on but no
            // weather gives a short toast, and weather present opens the dialog.
            if (mCurrentWeather == null) {
                if (LocationUtil.isLocationManagerEnabled(MainActivity.this) == false) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                    dialog.setTitle(R.string.tritonApp_main_weather_unavailable_title);
                    dialog.setMessage(R.string.tritonApp_main_please_enable_location_access);
                    dialog.setPositiveButton(R.string.tritonApp_common_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The result arrives in onActivityResult, which registers the receiver
                            // again if it was unregistered while the settings screen was shown.
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_LOCATION_SETTINGS);
                        }
                    });
                    dialog.setNegativeButton(R.string.tritonApp_common_cancel, null);
                    dialog.show();
                }
                else {
                    Toast.makeText(MainActivity.this, R.string.tritonApp_main_weather_temporarily_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                showWeatherDialog();
            }

        }
    };


    private void showWeatherDialog() {
        Bundle args = new Bundle();
        // The dialog receives its layout and item layout resource ids through these arguments.
        args.putInt("Layout", R.layout.stdapp_weather);
        args.putInt("DailyItemLayout", R.layout.stdapp_weather_daily);
        args.putInt("HourlyItemLayout", R.layout.stdapp_weather_hourly);
        args.putInt("AlertLayout", R.layout.stdapp_weatheralert);

        WeatherDialog weatherDialog = new WeatherDialog();
        weatherDialog.setArguments(args);
        weatherDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The dialog goes on the back stack under its tag, so Back pops it like any other
        // back-stack entry.
        ft.addToBackStack("WeatherDialog");
        weatherDialog.show(ft, "WeatherDialog");
    }


    private void initWeatherActionView(View actionView) {

        // Only one holder stays live; the old one is released before the new action view is bound.
        if (mWeatherHolder != null) {
            mWeatherHolder.release();
        }

        mWeatherHolder = new WeatherViewHolder(actionView, getBitmapMemoryCache());
        // Fills the new view from the cached weather right away, without waiting for the next
        // broadcast.
        mWeatherHolder.update(mCurrentWeather);
        mWeatherHolder.setOnSelectClickListener(mWeatherClickListener);

        mWeatherAlertView = actionView.findViewById(R.id.tritonApp_weather_button_alert);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked; returning from the location settings always retries the
        // weather setup.
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            registerWeatherReceiver();
        }
    }


    private void updateActionBarTitle() {

        ActionBar actionBar = getSupportActionBar();

        // Priority: the selected widget's label when the drawer is closed, then the station name,
        // then the application label. With the drawer open, the station name wins even when a
        // widget has a label.
        if (actionBar != null) {

            // If the drawer is closed and there is a widget selected
            if (!isDrawerOpen()) {
                Bundle widgetBundle = getWidgetManager().getSelectedWidget();
                if (widgetBundle != null) {
                    int labelResId = widgetBundle.getInt("Label");
                    // A label id of 0 means the widget has no label, so the station name or the
                    // app label is used.
                    if (labelResId != 0) {
                        actionBar.setTitle(labelResId);
                        return;
                    }
                }
            }

            // If there is a selected station
            Bundle station = getSelectedStation();
            if (station != null) {
                String stationName = getSelectedStation().getString("Name");
                if (StringUtil.isNullOrEmpty(stationName) == false) {
                    actionBar.setTitle(stationName);
                    return;
                }
            }

            // Nothing found, use the application
            actionBar.setTitle(getApplicationInfo().labelRes);
        }
    }


    private void replaceMainWidget(Bundle widgetArgs) {

        // Instantiate the widget from the selected station and display it
        Widget widget = Widget.instantiateFromBundle(this, widgetArgs);

        // A bundle that yields no widget fails the assertion and leaves the current widget and tag
        // unchanged.
        if (widget == null) {
            Assert.fail();
        }
        else {

            // The widget "Id" becomes the fragment tag, so getMainWidget and the restored state
            // both find the same fragment.
            mMainWidgetTag = widgetArgs.getString("Id");  // Save the tag
            Assert.assertNotNull(mMainWidgetTag);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // replace removes whatever widget is in the container, so only one main widget is
            // attached at a time.
            ft.replace(R.id.stdApp_main_viewGroup_widgetContainer, widget, mMainWidgetTag);
            ft.commit();
        }
    }


    private AdInterstitialFragment createAdInterstitialFragment() {
        Bundle args = new Bundle();
        // The interstitial receives its video preroll layout through its arguments.
        args.putInt("VideoPrerollLayout", R.layout.stdapp_adinterstitial_video);

        AdInterstitialFragment adInterstitialWidget = new AdInterstitialFragment();
        adInterstitialWidget.setArguments(args);

        return adInterstitialWidget;
    }

}
