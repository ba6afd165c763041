/*
 * Walks the app's first start as a user would and records each screen: a PNG under target/screens/
 * and, on the console, the texts that are visible. The steps go privacy policy, station browser,
 * now playing, drawer, alarm, weather dialog and alert, then the share flow, and each one waits on
 * the app before save is called. With the start property set to wsto it instead builds the other
 * station's activity, saves it and prints the title of the page its WebView loaded. Native
 * graphics and a fixed 400 by 800 dp screen give the saved bitmaps drawn pixels and the same size
 * on every run.
 */
package com.brivalor.stdapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivalor.Host;
import com.brivalor.share.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * The start: launches the station app as the launcher does (or, with -Dstart=wsto, the WSTO
 * player), lets it load on the stand-in server, saves the screen to target/screens/ and prints
 * the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.prepare();
        // Any value but exactly wsto, including no property at all, takes the station app's path.
        boolean wsto = "wsto".equals(System.getProperty("start"));
        // The wsto intent names its activity by a class name string; the station app's intent adds
        // the launcher category, as a launcher start does.
        Intent intent = wsto
                ? new Intent(Intent.ACTION_MAIN).setClassName("com.brivalor.stdapp", "com.solrafen.mediaplayer.stations.wsto.MainActivity")
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.brivalor.stdapp", MainActivity.class.getName());
        if (wsto) {
            Activity activity = Robolectric.buildActivity(com.solrafen.mediaplayer.stations.wsto.MainActivity.class, intent).setup().get();
            Host.run(500, null);
            save(activity.getWindow().getDecorView(), "wsto");
            // The URL comes from the WebView's shadow, which records the last one it was asked to
            // load.
            String url = shadowOf((WebView) activity.findViewById(com.southcentral.wstofm.R.id.contentView)).getLastLoadedUrl();
            System.out.println("WebView loaded " + url);
            // Fetches the page; the \A delimiter makes next() return the whole stream as one
            // token.
            try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
                // The DOTALL pattern keeps only the text between the title tags; a page with no
                // title matches nothing and is printed whole.
                System.out.println("  served: " + page.next().replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
            }
            // Returns so the station app's steps never run on the wsto path.
            return;
        }
        // The device knows where it is, and has the Facebook app.
        Application app = RuntimeEnvironment.getApplication();
        // Coarse location is granted and the network provider enabled with a last known fix, all
        // before the activity is built, so a fix is there from the first start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Location montreal = new Location(LocationManager.NETWORK_PROVIDER);
        montreal.setLatitude(45.5);
        montreal.setLongitude(-73.57);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, montreal);
        // AboutShareTest registers an app under the com.facebook.katana package, so the share
        // dialog later has that target to offer.
        AboutShareTest.install("com.facebook.katana", "Facebook");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A first start asks for the privacy policy: the user accepts it.
        Host.run(30000, () -> activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialog") != null);
        DialogFragment policy = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyDialog");
        save(policy.getDialog().getWindow().getDecorView(), "stdapp_1_privacy_policy");
        ((AlertDialog) policy.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen is saved only once the splash is gone, or after 30 s.
        Host.run(30000, () -> activity.findViewById(R.id.stdApp_splash).getVisibility() != View.VISIBLE);
        // A fresh fix after startup, on top of the last known one set earlier.
        location.simulateLocation(montreal);
        Host.run(2000, null);
        save(activity.getWindow().getDecorView(), "stdapp_2_station_browser");
        // Then picks the first station of the list.
        activity.findViewById(com.brivalor.R.id.tritonApp_stationViewHolder_compoundButton_select).performClick();
        // No condition: the 8 s only give now playing time to load before the shot.
        Host.run(8000, null);
        save(activity.getWindow().getDecorView(), "stdapp_3_now_playing");

        // The drawer: the station's header, its screens and the app's.
        View window = activity.getWindow().getDecorView();
        activity.openDrawerMenu();
        // Frames pass so the opened drawer is drawn in place when saved.
        Host.frames(window);
        save(window, "stdapp_4_drawer");
        Host.openFromDrawer(activity, "Alarm and sleep timer");
        save(window, "stdapp_5_alarm");
        // The weather in the action bar, its dialog and its alert.
        Host.run(10000, () -> ((TextView) activity.findViewById(com.brivalor.R.id.tritonApp_weatherViewHolder_textView_temperature)).length() > 0);
        Host.tap(activity.findViewById(com.brivalor.R.id.tritonApp_weatherViewHolder_button_select));
        // The weather dialog and its alert are dialog fragments on the activity's manager, found
        // by tag.
        View weather = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WeatherDialog")).getDialog().getWindow().getDecorView();
        save(weather, "stdapp_6_weather");
        Host.tap(weather.findViewById(com.brivalor.R.id.tritonApp_weather_button_alert));
        save(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WeatherAlertDialog")).getDialog().getWindow().getDecorView(), "stdapp_7_weather_alert");
        // One back-stack pop for each of the two dialogs opened above.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();
        // About, Share, Facebook: nobody is logged in.
        Host.openFromDrawer(activity, "About");
        Host.tap(AboutShareTest.text(window, "Share"));
        Host.tap(AboutShareTest.text(AboutShareTest.dialogWith("Facebook").getWindow().getDecorView(), "Facebook"));
        // The tap leaves only a started intent; the activity is built from it here so its screen
        // can be saved.
        Activity share = Robolectric.buildActivity(FacebookActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Host.run(500, null);
        save(share.getWindow().getDecorView(), "stdapp_8_facebook");
    }

    private static void save(View root, String name) throws Exception {
        // root must already be laid out, since createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens/ on first use and does nothing once it exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file);
        printTexts(root);
    }

    /**
     * Prints the text of every non-empty TextView, depth first in child order; isShown is false
     * when the view or any ancestor is not visible, so a hidden group skips its whole subtree.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
