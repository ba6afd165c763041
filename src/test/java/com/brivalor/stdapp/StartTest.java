/*
 * Checks how the app starts: the launcher start on a known station, the error, uninstall, update
 * and privacy-policy dialogs, and which station a start picks. Most tests go through
 * ConfigActivity, a MainActivity whose configuration URI ends in the file named by the static
 * sConfig, so the start helpers set that field before building the activity. click waits for a
 * dialog fragment by tag, presses one of its buttons and lets the app react; the tests then read
 * the activity's state or the intent it started.
 */
package com.brivalor.stdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

import com.brivalor.Host;
import com.brivalor.TritonApp;
import com.brivalor.app.PrivacyPolicyDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void end() {
        Host.end();
    }

    /**
     * The station app reading its configuration from stdapp/{@link #sConfig} on the vendor's host
     * (stubs/data/files/stdapp/test holds the configurations of the error and dialog paths).
     */
    public static class ConfigActivity extends MainActivity {
        /**
         * Static and shared by every ConfigActivity, so it must be set before the activity is
         * built; start() sets it on every call.
         */
        static String sConfig;

        @Override
        protected Uri getAppConfigUri() {
            // sConfig is appended as it is, so it may name a subfolder such as test/missing.json.
            return Uri.parse("http://mobileapps.radiovendor.example/stdapp/" + sConfig);
        }
    }

    @Test
    public void launcherStartShowsTheLastStationsNowPlaying() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        assertEquals(View.GONE, activity.findViewById(R.id.stdApp_splash).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Now playing", activity.getSupportActionBar().getTitle().toString());
        assertTrue(activity.getMainWidget() instanceof NowPlayingWidget);
        // getSkinColor maps the layout's primary color resource to the station's own color, the
        // same value the logo's centre pixel must reach below.
        assertEquals(0xFFC62828, ((TritonApp) activity.getApplication())
                .getSkinColor(activity.getResources().getColor(R.color.stdapp_station_primary)));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) activity.findViewById(R.id.stdApp_main_drawerLayout)).getDrawerLockMode(Gravity.START));
        assertTrue(activity.findViewById(R.id.stdApp_main_fragment_playerControls).isShown());
        assertTrue(activity.findViewById(com.brivalor.R.id.tritonApp_playerControls_button_playback).isEnabled());
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The app's icon shows until the station's logo has come.
        Host.run(5000, () -> centre(bar.getLogo()) == 0xFFC62828);
        assertEquals(0xFFC62828, centre(bar.getLogo()));
    }

    /**
     * Samples the middle pixel of the logo, e.g. (50, 50) for a 100 by 100 bitmap; a logo that is
     * not a BitmapDrawable throws ClassCastException.
     */
    private static int centre(Drawable logo) {
        Bitmap bitmap = ((BitmapDrawable) logo).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void configThatCannotBeHadShowsTheErrorDialogWhoseButtonEndsTheApp() throws Exception {
        // A missing file and a malformed one must end at the same error dialog; the config name is
        // the assertion message, so a failure says which one.
        for (String config : new String[] {"test/missing.json", "test/broken.json"}) {
            MainActivity activity = start(config).get();
            click(activity, "AppLoadingErrorDialog", AlertDialog.BUTTON_POSITIVE);
            assertTrue(config, activity.isFinishing());
        }
    }

    @Test
    public void uninstallComesBeforeUpdateWhichComesBeforeThePrivacyPolicy() throws Exception {
        // Each config leads to one blocking dialog, and acting on it finishes the app, so the
        // dialogs after it are never reached.
        MainActivity activity = start("test/uninstall.json").get();
        click(activity, "UninstallAppDialog", AlertDialog.BUTTON_POSITIVE);
        // Positive on the uninstall dialog starts the uninstall action.
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        activity = start("test/update.json").get();
        click(activity, "UpdateAppDialog", AlertDialog.BUTTON_POSITIVE);
        // Update opens the app's page through a market: URI for its package.
        assertEquals("market://details?id=com.brivalor.stdapp", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyPolicyDeclineEndsTheAppAcceptShowsTheMainScreen() throws Exception {
        MainActivity activity = start("appconfig.json").get();
        click(activity, "PrivacyPolicyDialog", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // A new user (no station yet) turns the device while the configuration downloads, then accepts.
        ActivityController<ConfigActivity> controller = start("appconfig.json");
        // A run of 0 lets the start begin, so the configuration is still loading when the activity
        // is recreated.
        Host.run(0, null);
        // The recreated activity must show the policy dialog again, or click's assertNotNull
        // fails.
        MainActivity recreated = controller.recreate().get();
        click(recreated, "PrivacyPolicyDialog", AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.run(10000, () -> recreated.findViewById(R.id.stdApp_splash).getVisibility() == View.GONE));
        // With no last station, the main widget is the browser and the drawer stays locked closed.
        assertTrue(recreated.getMainWidget() instanceof StationBrowserWidget);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) recreated.findViewById(R.id.stdApp_main_drawerLayout)).getDrawerLockMode(Gravity.START));
        // The acceptance is stored, as isPrivacyPolicyAccepted reads it back from the recreated
        // activity.
        assertTrue(PrivacyPolicyDialog.isPrivacyPolicyAccepted(recreated));
    }

    @Test
    public void firstStationIsTheOnlyOneElseTheIntentsElseTheLastOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Writing the policy version and a last station id up front keeps the policy dialog from
        // stopping the starts below.
        app.getSharedPreferences("PrivacyPolicyDialog", 0).edit().putString("PrivacyPolicyVersion", "2024-01").commit();
        app.getSharedPreferences("MainActivity", 0).edit().putString("LastStationId", "WAAAFM").commit();
        // Each pair is a config and the station expected: with several stations the intent's
        // WBBBFM wins over the last WAAAFM; with one, WCCCFM is picked whatever the intent names.
        for (String[] config : new String[][] {{"appconfig.json", "WBBBFM"}, {"test/onestation.json", "WCCCFM"}}) {
            MainActivity activity = start(config[0], new Intent(Intent.ACTION_VIEW)
                    .putExtra("com.brivalor.intent.extra.STATION_ID", "WBBBFM")).get();
            Host.run(30000, () -> activity.getSelectedStation() != null);
            assertEquals(config[0], config[1], activity.getSelectedStation().getString("Id"));
        }
    }

    private static ActivityController<ConfigActivity> start(String config) throws Exception {
        return start(config, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Whatever the intent, setClass points it at ConfigActivity; sConfig is set before setup(), so
     * the activity's creation already sees it.
     */
    private static ActivityController<ConfigActivity> start(String config, Intent intent) throws Exception {
        Host.prepare();
        ConfigActivity.sConfig = config;
        intent.setClass(RuntimeEnvironment.getApplication(), ConfigActivity.class);
        return Robolectric.buildActivity(ConfigActivity.class, intent).setup();
    }

    private static void click(MainActivity activity, String dialogTag, int button) {
        Host.run(30000, () -> activity.getSupportFragmentManager().findFragmentByTag(dialogTag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
        assertNotNull(dialogTag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // A run of 0 after the click lets its effect, a finish or a started activity, show before
        // the caller checks.
        Host.run(0, null);
    }
}
