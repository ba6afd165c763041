/*
 * Drives app startup and station selection: onCreate starts an asynchronous app-config parse, and
 * on success the activity either shows a blocking uninstall, update or privacy dialog or builds
 * the main UI from the config's station list. Selecting a station starts two more parses (cue
 * point history and web admin links), switches the skin, rebuilds the widget list from global plus
 * station widgets and asks the player service to play. Changes are announced as local broadcasts
 * with fixed action strings, while config, station list and selection survive recreation through
 * the saved-instance bundle. Intent actions are acted on only after onAppLoadingFinished sets the
 * loading flag, one main-looper turn after the main UI is displayed.
 */
package com.brivalor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;

import com.brivalor.app.AppConfigParser;
import com.brivalor.app.AppLoadingErrorDialog;
import com.brivalor.app.PrivacyPolicyDialog;
import com.brivalor.app.UninstallAppDialog;
import com.brivalor.app.UpdateAppDialog;
import com.brivalor.media.CuePointHistoryParser;
import com.brivalor.net.DownloadService;
import com.brivalor.parser.Parser;
import com.brivalor.player.MediaPlayer;
import com.brivalor.player.TrackingUtil;
import com.brivalor.station.PlayerWebAdminParser;
import com.brivalor.station.StationBundle;
import com.brivalor.util.Assert;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.LocationUtil;
import com.brivalor.util.NetUtil;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;

/**
 * Subclasses supply the config URI, the first widget to show for a station, and the alarm and
 * screenshot handling; everything else about loading and selection is done here.
 */
public abstract class MainActivity extends ActionBarActivity
        implements WidgetManager.OnWidgetListChangedListener, WidgetManager.OnWidgetSelectedListener, Parser.ParserListener {

    /**
     * Filled in the constructor with the player's state-changed action; onBackPressed registers it
     * with a null receiver, which only returns the last sticky broadcast for that action.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();

    /**
     * Null until the config parser succeeds or the bundle is restored; onCreate uses null to
     * decide whether to parse again.
     */
    private Bundle mAppConfig;
    private AppConfigParser mAppConfigParser;
    private CuePointHistoryParser mCuePointHistoryParser;
    private PlayerWebAdminParser mPlayerWebAdminParser;
    /**
     * Fallback whenever a station id is unknown or a null station is passed to selectStation.
     */
    private Bundle mDefaultStation;
    private Bundle mStation;
    private ArrayList<Bundle> mStationList;
    private WidgetManager mWidgetManager;
    /**
     * False until onAppLoadingFinished runs; onNewIntent ignores every intent while it is false.
     */
    private boolean mAppLoadingFinished;


    public MainActivity() {
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.stationplayer.action.STATE_CHANGED");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware volume keys then adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The manager restores its own widget state from the bundle; registering this activity as
        // listener turns widget list and selection changes into broadcasts.
        mWidgetManager = new WidgetManager(this, savedInstanceState);
        mWidgetManager.addOnWidgetListChangedListener(this);
        mWidgetManager.addOnWidgetSelectedListener(this);

        // Prefetching happens only on a fresh start; a recreated activity restores state from the
        // bundle, and parses the config again if it was recreated before the config was loaded.
        if (savedInstanceState == null) {
            // Cached values (so they can be efficiently used at runtime)
            TrackingUtil.prefetchAdvertisingId(this);
            LocationUtil.prefetchLocation(this);

            initBitmapMemoryCache();
        }
        else {
            // Keys mirror those written in onSaveInstanceState, so both places must change
            // together.
            mAppLoadingFinished = savedInstanceState.getBoolean("AppLoadingFinished");
            mAppConfig = savedInstanceState.getBundle("AppConfig");
            mDefaultStation = savedInstanceState.getBundle("DefaultStationBundle");
            mStation = savedInstanceState.getBundle("SelectedStationBundle");
            mStationList = savedInstanceState.getParcelableArrayList("StationBundleList");
        }

        // Null on a fresh start, and also after a recreation that happened before the first parse
        // finished, so that case parses again.
        if (mAppConfig == null) {
            parseAppConfigAsync();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Need to wait until app loading is finished
        if (isAppLoadingFinished()) {
            String action = intent.getAction();

            // ACTION_MAIN needs no work; every other action is dispatched below.
            if (!action.equals(Intent.ACTION_MAIN)){

                if (action.equals("com.brivalor.action.ALARM")) {
                    // The alarm plays whichever station is currently selected, not one named by
                    // the intent.
                    TritonPlayerService.intentPlay(this, getSelectedStation());
                    onAlarmExecutedIntent();
                }
                else if (action.equals(Intent.ACTION_VIEW)) {
                    String currentStationId = mStation == null ? null : mStation.getString("Id");
                    String stationId = getStringArg(intent, "com.brivalor.intent.extra.STATION_ID");

                    // Reselects only when the id differs; selectStation(String) falls back to the
                    // default station, so an unknown or missing id switches to the default.
                    if (!StringUtil.equals(currentStationId, stationId)) {
                        selectStation(stationId);
                    }
                }
                else if (action.equals("com.brivalor.action.ACTION_TAKE_SCREENSHOTS")) {
                    onTakeScreenshotsIntent();
                }
                else {
                    // Reached for any action other than alarm, view or screenshots.
                    Assert.fail("MainActivity: Unhandled new intent action: " + action);
                }
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so media button registration is requested again each time the
        // activity becomes visible.
        TritonPlayerService.startServiceRegisterMediaButtons(this);
    }


    @Override
    @SuppressWarnings("deprecation")
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Widget state is saved first, then the activity fields under the keys onCreate reads
        // back.
        mWidgetManager.onSaveInstanceState(outState);
        outState.putBoolean("AppLoadingFinished", mAppLoadingFinished);
        outState.putBundle("AppConfig", mAppConfig);
        outState.putBundle("DefaultStationBundle", mDefaultStation);
        outState.putBundle("SelectedStationBundle", mStation);
        outState.putParcelableArrayList("StationBundleList", mStationList);
    }


    @Override
    protected void onDestroy() {
        // Persists the selected station id before teardown so getFirstStation can restore it
        // through getSavedStation on the next launch.
        saveStation();

        // Each parser exists only if its parse was started, hence the null checks before release.
        if (mAppConfigParser != null)
            mAppConfigParser.release();

        if (mCuePointHistoryParser != null)
            mCuePointHistoryParser.release();

        if (mPlayerWebAdminParser != null)
            mPlayerWebAdminParser.release();

        if (mWidgetManager != null)
            mWidgetManager.release();

        // Skipped on a configuration-change recreation, so downloads stop only when the activity
        // is really going away.
        if (isFinishing()) {
            DownloadService.stopService(this);
        }

        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        Intent playerStateIntent = registerReceiver(null, PLAYER_RECEIVER_FILTER);

        // Move the task to background if the player is in a valid state
        if (playerStateIntent != null) {
            // A missing sticky broadcast or missing extra both lead to the default back handling.
            MediaPlayer.State state = (MediaPlayer.State) playerStateIntent.getSerializableExtra("com.brivalor.extra.state");

            // While playing or in error the task goes to the background instead of the default
            // back handling; any other state falls through.
            if ((state == MediaPlayer.State.ERROR) || (state == MediaPlayer.State.PLAYING)) {
                moveTaskToBack(false);
                return;
            }
        }

        super.onBackPressed();
    }


    @Override
    public void onParseSuccess(Parser parser) {

        // Results are dropped once finishing; the parser is matched by identity against the three
        // parser fields.
        if (!isFinishing()) {
            if (parser == mCuePointHistoryParser) {
                onCuePointHistoryParseSuccess();
            }
            else if (parser == mPlayerWebAdminParser) {
                onPlayerWebAdminParseSuccess();
            }
            else if (parser == mAppConfigParser) {
                onAppConfigParseSuccess();
            }
        }
    }


    @Override
    public void onParseCancelled(Parser parser) {
    }


    @Override
    public void onParseFailed(Parser parser, Parser.Result parserResult) {
        // Only a config failure shows the error dialog; cue point and web admin failures are
        // ignored.
        if (parser == mAppConfigParser && !isFinishing()) {
            displayLoadingErrorDialog();
        }
    }


    protected abstract Uri getAppConfigUri();


    public Bundle getAppConfig() {
        return mAppConfig;
    }


    protected boolean isAppLoadingFinished() {
        return mAppLoadingFinished;
    }


    private void parseAppConfigAsync() {
        mAppConfigParser = new AppConfigParser(this);
        mAppConfigParser.setParserListener(this);
        mAppConfigParser.setUri(getAppConfigUri());
        mAppConfigParser.parseAsync();
    }


    // Check the app status and display the needed dialog or the main UI
    private void onAppConfigParseSuccess() {

        // Broadcast before any dialog so listeners get the config even when the main UI is held
        // back.
        mAppConfig = mAppConfigParser.getAppConfig();
        broadcastAppConfigChanged();

        // Checks run in order uninstall, update, privacy; the main UI appears only when all three
        // pass, otherwise startup pauses on that dialog.
        if (mAppConfig.getBoolean("ForceAppUninstall")) {
            displayUninstallAppDialog();
        }
        else if (!UpdateAppDialog.isAppUpToDate(this)) {
            displayUpdateAppDialog();
        }
        else if (!PrivacyPolicyDialog.isPrivacyPolicyAccepted(this)) {
            displayPrivacyPolicyDialog();
        }
        else {
            displayMainUi();
        }
    }


    private void displayLoadingErrorDialog() {
        AppLoadingErrorDialog dialog = new AppLoadingErrorDialog();
        // Not cancelable, so back press or an outside touch does not dismiss it.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "AppLoadingErrorDialog");
    }


    private void displayPrivacyPolicyDialog() {
        Bundle args = new Bundle();
        // Asks the dialog to offer an accept and decline choice rather than read-only display.
        args.putBoolean("DisplayAcceptDecline", true);

        // Disable cancel
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog();
        dialog.setCancelable(false);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "PrivacyPolicyDialog");
    }


    private void displayUninstallAppDialog() {
        UninstallAppDialog dialog = new UninstallAppDialog();
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "UninstallAppDialog");
    }


    private void displayUpdateAppDialog() {
        UpdateAppDialog dialog = new UpdateAppDialog();
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "UpdateAppDialog");
    }


    /**
     * Resumes the startup sequence that onAppConfigParseSuccess paused at the privacy step.
     */
    public void onPrivacyPolicyAccepted() {
        displayMainUi();
    }


    private void displayMainUi() {
        // Both come from the parsed config; the list is broadcast before a station is chosen so
        // receivers know it first.
        mDefaultStation = mAppConfig.getBundle("DefaultStation");
        mStationList = mAppConfig.getParcelableArrayList("Stations");

        broadcastStationListChanged();
        selectFirstStation();

        // Posting delays onAppLoadingFinished to a later main-looper turn, after the station
        // selection above has finished.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                onAppLoadingFinished();
            }
        });
    }


    private void broadcastAppConfigChanged() {
        Intent intent = new Intent("com.brivalor.action.APP_CONFIG_CHANGED");
        intent.putExtra("com.brivalor.intent.extra.APP_CONFIG", mAppConfig);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * A non-empty extra wins; an empty or missing extra falls back to the same-named query
     * parameter of the intent's data URI, and null results when neither exists.
     */
    private static String getStringArg(Intent intent, String key) {
        String value;

        // Take from Bundle
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            value = bundle.getString(key);
            if (!StringUtil.isNullOrEmpty(value)) {
                return value;
            }
        }

        // Take from Uri
        Uri uri = intent.getData();
        value = uri == null ? null : uri.getQueryParameter(key);

        return value;
    }


    public Bundle getSelectedStation() {
        return mStation;
    }


    public ArrayList<Bundle> getStationList() {
        return mStationList;
    }


    public int getStationCount() {
        // Zero before the main UI has loaded the list.
        return (mStationList == null) ? 0 : mStationList.size();
    }


    /**
     * Return the station associated to 'stationId' or null if not found.
     */
    public Bundle getStationFromId(String stationId) {

        // A null or empty id, or no list, returns null without scanning; each station bundle must
        // carry an Id, since its getString result is dereferenced.
        if (mStationList != null && !StringUtil.isNullOrEmpty(stationId)) {
            for (Bundle station : mStationList) {
                if (station.getString("Id").equals(stationId))
                    return station;
            }
        }
        return null;
    }


    public void selectStation(String stationId) {
        Bundle station = getStationFromId(stationId);
        // Unknown id selects the default station instead.
        selectStation((station != null) ? station : mDefaultStation);
    }


    private void selectFirstStation() {
        Bundle station = getFirstStation();
        selectStation(station);
    }


    /**
     * Called once the app config is loaded and the first station is selected.
     */
    protected void onAppLoadingFinished() {
        // Flag is set before dispatch; the action read here is the launching intent's, later
        // intents go through onNewIntent.
        mAppLoadingFinished = true;
        String action = getIntent().getAction();

        if (action.equals("com.brivalor.action.ALARM")) {
            onAlarmExecutedIntent();
        }
        else if (action.equals("com.brivalor.action.ACTION_TAKE_SCREENSHOTS")) {
            onTakeScreenshotsIntent();
        }
        else if (action.equals(Intent.ACTION_MAIN) || action.equals(Intent.ACTION_VIEW)) {
            // No additional processing
        }
        else {
            // Reached for any launch action other than the four handled above.
            Assert.failUnhandledValue("MainActivity", action);
        }
    }


    protected abstract Class<? extends Widget> getFirstStationWidget(Bundle station);


    protected abstract void onTakeScreenshotsIntent();


    protected abstract void onAlarmExecutedIntent();


    protected void selectStation(Bundle station) {

        // A null argument means the default station; the call below assumes the result is
        // non-null.
        station = (station != null) ? station : mDefaultStation;

        // Parsing, skin, widgets and broadcast happen only on a real change by
        // StationBundle.equals; reselecting the same station still plays and resets the widget.
        if (!StationBundle.equals(mStation, station)) {
            mStation = station;

            // Both parses run concurrently and report through onParseSuccess, which updates
            // mStation in place.
            parseCuePointHistoryAsync(station);
            parsePlayerWebAdminAsync(station);

            TritonApp tritonApp = (TritonApp) getApplicationContext();
            tritonApp.setStationSkin(station);

            ArrayList<Bundle> widgetList = createWidgetList();
            mWidgetManager.setWidgetList(widgetList);
            broadcastStationChanged();
        }

        // Play the selected station
        if (station.getString("Callsign") != null)
            TritonPlayerService.intentPlay(this, station);

        // Select the first widget of the station
        String selectedWidgetClassName = getFirstStationWidget(mStation).getName();
        // Every selection, even an unchanged one, returns the user to the station's first widget.
        mWidgetManager.selectWidgetByClassName(selectedWidgetClassName);
    }


    private void onCuePointHistoryParseSuccess() {
        // Only the first cue point's NpeStaticUri sets HasNpe; a null or empty list leaves both
        // flags untouched and sends no broadcast.
        ArrayList<Bundle> cuePoints = mCuePointHistoryParser.getMediaList();

        if (mStation != null && cuePoints != null && !cuePoints.isEmpty()) {
            mStation.putBoolean("HasSongHistory", true);
            Uri staticNpeUri = cuePoints.get(0).getParcelable("NpeStaticUri");
            mStation.putBoolean("HasNpe", NetUtil.isHttpUri(staticNpeUri));
            broadcastStationUpdated();
        }
    }


    private void onPlayerWebAdminParseSuccess() {
        ArrayList<Bundle> linkList = mPlayerWebAdminParser.getLinkList();
        // Overwrites any links stored on the station, then one update broadcast covers both lists.
        mStation.putParcelableArrayList("Links", linkList);

        ArrayList<Bundle> contactList = mPlayerWebAdminParser.getContactList();
        mStation.putParcelableArrayList("ContactLinks", contactList);

        broadcastStationUpdated();
    }


    /**
     * Return the first station to use. If there is only one, use it.
     * Otherwise, use the intent station id (when the App is started from an external link).
     * Otherwise, use the shared preference station.
     * Otherwise use the default one
     */
    private Bundle getFirstStation() {

        Bundle station;

        // A single-station config ignores the intent and saved preference entirely.
        if (getStationCount() == 1) {
            station = getStationList().get(0);
        }
        else {
            String requestedStationId = getStringArg(getIntent(), "com.brivalor.intent.extra.STATION_ID");
            station = getStationFromId(requestedStationId);

            if (station == null) {
                // A saved id no longer in the list yields null, so the default station is used.
                station = getSavedStation();
                station = (station != null) ? station : mDefaultStation;
            }
        }
        return station;
    }


    private Bundle getSavedStation() {
        Bundle station = null;

        // Get the station id
        String sharedPref_stationId = getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("LastStationId", null);

        // getStationFromId also rejects an empty id and ids absent from the current list.
        if (sharedPref_stationId != null)
            station = getStationFromId(sharedPref_stationId);  // This method test stations

        return station;
    }


    private void saveStation() {
        // With no station a null is stored, which SharedPreferences treats as removing the key.
        String stationId = (mStation == null) ? null : mStation.getString("Id");

        SharedPreferences pref = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("LastStationId", stationId);
        // apply writes to disk asynchronously, so onDestroy does not block on it.
        edit.apply();
    }


    private void parseCuePointHistoryAsync(Bundle station) {
        // Each parser is created once and reused; every station change sets a new URI and starts
        // another parse on the same instance.
        if (mCuePointHistoryParser == null) {
            mCuePointHistoryParser = new CuePointHistoryParser(this);
            mCuePointHistoryParser.setParserListener(this);
        }

        Uri uri = CuePointHistoryParser.createUri(station.getString("Callsign"), 1);
        mCuePointHistoryParser.setUri(uri);
        mCuePointHistoryParser.parseAsync();
    }


    private void parsePlayerWebAdminAsync(Bundle station) {
        if (mPlayerWebAdminParser == null) {
            mPlayerWebAdminParser = new PlayerWebAdminParser(this);
            mPlayerWebAdminParser.setParserListener(this);
        }

        String stationId = station.getString("Id");
        // Stations without a StreamId use 0.
        int streamId = station.getInt("StreamId", 0);
        Uri uri = PlayerWebAdminParser.createUri(stationId, streamId);
        mPlayerWebAdminParser.setUri(uri);
        mPlayerWebAdminParser.parseAsync();
    }


    private void broadcastStationListChanged() {
        Intent intent = new Intent("com.brivalor.action.STATION_LIST_CHANGED");
        intent.putExtra("com.brivalor.intent.extra.STATION_LIST", mStationList);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private void broadcastStationChanged() {
        Intent intent = new Intent("com.brivalor.action.STATION_CHANGED");
        intent.putExtra("com.brivalor.intent.extra.STATION", mStation);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private void broadcastStationUpdated() {
        Intent intent = new Intent("com.brivalor.action.STATION_UPDATED");
        intent.putExtra("com.brivalor.intent.extra.STATION", mStation);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    @Override
    public void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetList) {
        broadcastWidgetListChanged();
    }


    @Override
    public void onWidgetSelected(WidgetManager widgetManager, Bundle widgetBundle, int idx) {
        broadcastWidgetChanged();
    }


    public WidgetManager getWidgetManager() {
        return mWidgetManager;
    }


    private ArrayList<Bundle> createWidgetList() {
        // Global widgets come first, then the station's own, and both lists may be absent.
        ArrayList<Bundle> widgetList = new ArrayList<>();

        // Global widget list
        ArrayList<Bundle> appWidgetList = mAppConfig.getParcelableArrayList("Widgets");
        if (appWidgetList != null)
            widgetList.addAll(appWidgetList);

        // Station widget list
        ArrayList<Bundle> stationWidgetList = mStation.getParcelableArrayList("Widgets");
        if (stationWidgetList != null)
            widgetList.addAll(stationWidgetList);

        return widgetList;
    }


    private void broadcastWidgetListChanged() {
        Intent intent = new Intent("com.brivalor.action.WIDGET_LIST_CHANGED");
        // Reads the manager's list at send time, after setWidgetList has replaced it.
        intent.putExtra("com.brivalor.intent.extra.WIDGET_LIST", mWidgetManager.getWidgetList());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private void broadcastWidgetChanged() {
        Intent intent = new Intent("com.brivalor.action.WIDGET_CHANGED");
        // Sends whatever the manager reports as selected after onWidgetSelected fires.
        intent.putExtra("com.brivalor.intent.extra.WIDGET", mWidgetManager.getSelectedWidget());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Creates a new fragment each call and returns its cache directly, since the commit executes
     * the add later.
     */
    private BitmapMemoryCache initBitmapMemoryCache() {
        // Create the retained fragment containing the bitmap memory cache
        BitmapCacheRetainFragment fragment = new BitmapCacheRetainFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(fragment, "MainActivity.BitmapCacheRetainFragment");
        ft.commit();
        return fragment.getMemoryCache();
    }

    public BitmapMemoryCache getBitmapMemoryCache() {
        // Note : Use the fragment so it's retained with a screen rotation
        BitmapCacheRetainFragment frag = (BitmapCacheRetainFragment) getSupportFragmentManager().findFragmentByTag("MainActivity.BitmapCacheRetainFragment");
        // Reuses the fragment kept through rotation; one is created only when none is found by
        // tag.
        return (frag == null) ? initBitmapMemoryCache() : frag.getMemoryCache();
    }


    /**
     * Retain fragment to store a memory cache while the user rotate the screen
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class BitmapCacheRetainFragment extends Fragment {
        private final BitmapMemoryCache mBitmapCache;

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        public BitmapCacheRetainFragment() {
            // One eighth of the maximum heap, e.g. 256 MB gives 32 MB; the assert checks it fits
            // in an int before the cast.
            long cacheSize = Runtime.getRuntime().maxMemory() / 8;
            Assert.assertTrue(cacheSize < Integer.MAX_VALUE);
            mBitmapCache = new BitmapMemoryCache((int) cacheSize);
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps the same cache after rotation, so the constructor runs
            // only when a new fragment is made.
            setRetainInstance(true);    // This fragment will persist across a configuration change
        }

        public BitmapMemoryCache getMemoryCache() {
            return mBitmapCache;
        }
    }
}
