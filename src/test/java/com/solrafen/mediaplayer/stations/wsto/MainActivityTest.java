/*
 * Robolectric tests drive MainActivity, which serves its page from a local HTTP server and takes
 * the page's messages as requests to that same server. The activity answers by loading javascript:
 * URLs into the WebView, so the tests read the last loaded URL after idling the main looper. start
 * builds the activity and keeps the page URL. send posts a message the way the page does. network
 * switches the shadow connectivity, optionally with the change broadcast. The tests cover serving
 * the page, receiver cleanup, messages, the notification, offline handling and how the
 * WebViewClient routes the player host's URLs.
 */
package com.solrafen.mediaplayer.stations.wsto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.southcentral.wstofm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** The WSTO player: its page served by the local server, and the messages the page sends it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The player host: sent as the script location in tgmpLoaded and used as the URL passed to the
     * WebViewClient.
     */
    private static final String PLAYER = "http://live.stream.example/WSTOFM";
    /**
     * The URL the activity loads to show the offline message; tests compare replies against it.
     */
    private static final String OFFLINE = "javascript:tgmpapp.showToast('WSTO Player requires an internet connection!', -1);";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ConnectivityManager mNetwork = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Taken at construction, while the shadow still reports its default network, so network(true,
     * …) can restore it after setting null.
     */
    private final NetworkInfo mOnline = mNetwork.getActiveNetworkInfo();
    private ActivityController<MainActivity> mController;
    private WebView mWebView;
    private String mPage;

    /** Starts the activity by an explicit intent with {@code action}; keeps the URL it loaded first. */
    private void start(String action) {
        mController = Robolectric.buildActivity(MainActivity.class,
                new Intent(action).setClass(mApp, MainActivity.class)).create();
        mWebView = (WebView) mController.get().findViewById(R.id.contentView);
        // Read after create and before start, so this is the URL loaded during onCreate: the local
        // server's index page.
        mPage = shadowOf(mWebView).getLastLoadedUrl();
        mController.start().postCreate(null).resume().visible();
    }

    /** Sends a message to the local server as the page does; returns what the WebView was last told. */
    private String send(String name, String msg) throws Exception {
        URL url = new URL(mPage.replace("index.html", "message?name=" + name + "&msg=" + URLEncoder.encode(msg, "UTF-8")));
        // getResponseCode blocks until the server answers, so a 200 means the message was accepted
        // before the looper is idled.
        assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
        return idle();
    }

    private String idle() {
        // Runs whatever the server's handler posted to the main thread, such as the javascript:
        // load, before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mWebView).getLastLoadedUrl();
    }

    /** Takes the network away or gives it back, with or without the broadcast a device sends. */
    private String network(boolean online, boolean broadcast) {
        // A null active network reads as offline.
        shadowOf(mNetwork).setActiveNetworkInfo(online ? mOnline : null);
        if (broadcast) {
            // Without this broadcast, the activity only sees the change the next time it checks
            // the network itself.
            mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return idle();
    }

    @Test
    public void startServesThePageFromAssetsAndLoadsIt() throws Exception {
        start(Intent.ACTION_MAIN);
        // The server's port varies, so only its shape is matched.
        assertTrue(mPage, mPage.matches("http://127\\.0\\.0\\.1:\\d+/index\\.html"));
        HttpURLConnection page = (HttpURLConnection) new URL(mPage).openConnection();
        assertTrue(page.getContentType().startsWith("text/html"));
        // With \A as delimiter, next() returns the whole body as one token.
        try (Scanner in = new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            assertTrue(in.next().contains("<title>WSTO</title>"));
        }
        // An unknown path under the same server gives 404.
        assertEquals(404, ((HttpURLConnection) new URL(mPage.replace("index", "missing")).openConnection()).getResponseCode());
        // The page stays invisible until the appLoaded message.
        assertEquals(View.INVISIBLE, mWebView.getVisibility());
    }

    @Test
    public void destroyUnregistersThePlaybackAndScreenReceivers() throws Exception {
        start(Intent.ACTION_MAIN);
        mController.pause().stop().destroy();
        // After destroy, no receiver is left for PLAY_ACTION or for screen-off.
        assertTrue(shadowOf(mApp).getReceiversForIntent(new Intent(MainActivity.PLAY_ACTION)).isEmpty());
        assertTrue(shadowOf(mApp).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
    }

    @Test
    public void appLoadedShowsThePageAndLoadsThePlayer() throws Exception {
        start(Intent.ACTION_MAIN);
        assertEquals("javascript:tgmpapp.loadjs(false);", send("appLoaded", "1"));
        assertEquals(View.VISIBLE, mWebView.getVisibility());
    }

    @Test
    public void autoStartPlaysAndLoadsThePlayerToPlay() throws Exception {
        start("AutoStart");
        // AutoStart asks the player to play during start, before appLoaded; loadjs then gets true
        // instead of false.
        assertEquals("javascript:top.TGMP_OBJ_CACHE.ref.playStream();", shadowOf(mWebView).getLastLoadedUrl());
        assertEquals("javascript:tgmpapp.loadjs(true);", send("appLoaded", "1"));
    }

    @Test
    public void nowPlayingNotificationStopsWhilePlayingAndListensWhenStopped() throws Exception {
        start(Intent.ACTION_MAIN);
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each row holds the playing flag sent, the expected action title and the player function
        // that action calls.
        String[][] cases = {{"true", "Stop", "stop"}, {"false", "Listen", "playStream"}};
        for (String[] c : cases) {
            send("nowplaying", "{\"title\":\"Morning Show\",\"artist\":\"WSTO\",\"playing\":" + c[0] + "}");
            // The now-playing notification is posted with id 1000.
            Notification notification = shadowOf(manager).getNotification(1000);
            assertEquals("Morning Show", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("WSTO", notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(1, notification.actions.length);
            assertEquals(c[1], notification.actions[0].title);
            // Fires the action's PendingIntent; idle() then runs the activity's response, which
            // loads the matching player call.
            notification.actions[0].actionIntent.send();
            assertEquals("javascript:top.TGMP_OBJ_CACHE.ref." + c[2] + "();", idle());
        }
    }

    @Test
    public void sysOpenOpensTheUrlInABrowser() throws Exception {
        start(Intent.ACTION_MAIN);
        send("sysOpen", "http://www.vendor.example/wsto");
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.vendor.example/wsto", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void vibrateVibratesForTheMilliseconds() throws Exception {
        start(Intent.ACTION_MAIN);
        send("vibrate", "50");
        Vibrator vibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void offlineBeforeThePlayerLoadsShowsTheMessageAndReloadsOnReconnect() throws Exception {
        start(Intent.ACTION_MAIN);
        network(false, false);
        // Offline at appLoaded, the message is loaded instead of loadjs, and the page is still
        // made visible.
        assertEquals(OFFLINE, send("appLoaded", "1"));
        assertEquals(View.VISIBLE, mWebView.getVisibility());
        // The reconnect broadcast retries loading the player; losing the network again brings the
        // message back.
        assertEquals("javascript:tgmpapp.loadjs(false);", network(true, true));
        assertEquals(OFFLINE, network(false, true));
    }

    @Test
    public void tgmpLoadedMakesThePlayerHostsRequestsShowTheMessageWhenOffline() throws Exception {
        start(Intent.ACTION_MAIN);
        send("appLoaded", "1");
        send("tgmpLoaded", PLAYER + "/tgmp.js");
        WebViewClient client = shadowOf(mWebView).getWebViewClient();
        // Returning null leaves the request to the WebView; online it loads nothing new, so the
        // last URL is still appLoaded's loadjs(false).
        assertNull(client.shouldInterceptRequest(mWebView, PLAYER));
        assertEquals("javascript:tgmpapp.loadjs(false);", idle());
        network(false, false);
        assertNull(client.shouldInterceptRequest(mWebView, PLAYER));
        assertEquals(OFFLINE, idle());
        // Once the player has loaded, reconnecting only hides the message instead of reloading the
        // player.
        assertEquals("javascript:tgmpapp.hideToast();", network(true, true));

        // Other links open in a browser; the player host's do not leave the page and, offline, show the message.
        assertTrue(client.shouldOverrideUrlLoading(mWebView, "http://www.vendor.example/"));
        assertEquals("http://www.vendor.example/", shadowOf(mApp).getNextStartedActivity().getDataString());
        network(false, false);
        // The player host's link is also kept from the WebView, but offline it shows the message
        // and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(mWebView, PLAYER));
        assertEquals(OFFLINE, idle());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
