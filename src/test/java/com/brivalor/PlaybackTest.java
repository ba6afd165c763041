/*
 * Robolectric tests that drive the station player service in several ways: through MainActivity's
 * player bar, media button broadcasts, audio focus callbacks, and play intents sent straight to
 * TritonPlayerService. The outcome is read from outside. state() reads the sticky STATE_CHANGED
 * broadcast, notification() reads the active notification, and other checks use Robolectric
 * shadows of media players, toasts and views. Every wait polls a condition through Host.run with a
 * limit and asserts on its result. Host.end runs after each test, so each test launches or
 * prepares the app again.
 */
package com.brivalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalor.player.MediaPlayer;
import com.brivalor.stdapp.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Playing and stopping a station, the player's errors, and the two player test screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @After
    public void end() {
        // Runs after every test, whether it passed or failed, so the next test starts from
        // whatever Host sets up anew.
        Host.end();
    }

    /** The state of the sticky STATE_CHANGED broadcast the player service sends. */
    private static MediaPlayer.State state() {
        // Registering a null receiver returns the last sticky intent for the action without
        // subscribing to it. A null intent means the service has sent none yet, so state() is null
        // before any playback.
        Intent intent = RuntimeEnvironment.getApplication().registerReceiver(null,
                new IntentFilter("com.brivalor.stationplayer.action.STATE_CHANGED"));
        return intent == null ? null : (MediaPlayer.State) intent.getSerializableExtra("com.brivalor.extra.state");
    }

    private static boolean runUntil(MediaPlayer.State state) {
        // Polls state() against the wanted state with a limit of 10000 and returns Host.run's
        // verdict, which every caller asserts.
        return Host.run(10000, () -> state() == state);
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first active notification is read. None active gives null, which the tests use
        // to check that stopping removed the player's notification.
        return manager.getActiveNotifications().length == 0 ? null : manager.getActiveNotifications()[0].getNotification();
    }

    /** The service plays Alpha 101.5 as MainActivity asks it, without the activity. */
    private static void playAlpha() throws Exception {
        Host.prepare();
        Bundle station = new Bundle();
        station.putString("Id", "WAAAFM");
        station.putString("Callsign", "WAAAFM_AAC");
        // The play request goes straight to the service with no activity, so readiness is judged
        // only by the sticky state turning PLAYING.
        TritonPlayerService.intentPlay(RuntimeEnvironment.getApplication(), station);
        assertTrue(runUntil(MediaPlayer.State.PLAYING));
    }

    private static void pressMediaButton(int keyCode) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        // The result is ignored: the call only gives the broadcast time to reach the service. That
        // way a press that changes nothing, such as STOP while stopped, still has its turn before
        // the next press.
        Host.run(300, null);
    }

    @Test
    public void playerBarStopsAndPlaysTheStationWithItsNotification() throws Exception {
        // WAAAFM is launched as the last station and the activity starts it playing, which is
        // awaited before the first click.
        MainActivity activity = Host.launch("WAAAFM");
        ImageView button = (ImageView) activity.findViewById(R.id.tritonApp_playerControls_button_playback);
        assertTrue(runUntil(MediaPlayer.State.PLAYING));

        // The same button toggles. A click while playing stops, removes the notification and shows
        // the play icon; a click while stopped plays again and shows the stop icon.
        button.performClick();
        assertTrue(runUntil(MediaPlayer.State.STOPPED));
        assertNull(notification());
        assertEquals(com.brivalor.stdapp.R.drawable.stdapp_ic_media_play, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        assertTrue(runUntil(MediaPlayer.State.PLAYING));
        assertEquals(com.brivalor.stdapp.R.drawable.stdapp_ic_media_stop, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The notification shows the station's current track, and opens the app.
        IntentFilter filter = new IntentFilter("com.brivalor.stationplayer.action.CUE_POINT_RECEIVED");
        // The cue point broadcast is sticky too, so polling track() finds the latest decoded track
        // once one has arrived. The notification's title must equal that track's Title.
        assertTrue(Host.run(5000, () -> track(activity, filter) != null));
        Bundle track = track(activity, filter);
        Notification notification = notification();
        assertEquals(track.getString("Title"),
                notification.extras.getString(Notification.EXTRA_TITLE));
        // The content intent's saved Intent is read back through its shadow to check that it
        // targets MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void backKeyWhilePlayingKeepsTheAppAndThePlayback() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        assertTrue(runUntil(MediaPlayer.State.PLAYING));
        // Back while playing moves the task to the back instead of finishing the activity, and the
        // sticky state still reads PLAYING.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        assertEquals(MediaPlayer.State.PLAYING, state());
    }

    @Test
    public void mediaButtonsStopPlayAndToggleTheLastStation() throws Exception {
        playAlpha();
        // Each key in order: PAUSE stops, STOP while stopped changes nothing, PLAY resumes the
        // last station with its notification, PLAY_PAUSE toggles each way, and STOP stops a
        // playing station.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(runUntil(MediaPlayer.State.STOPPED));
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(runUntil(MediaPlayer.State.PLAYING));
        assertNotNull(notification());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(runUntil(MediaPlayer.State.STOPPED));
        assertNull(notification());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(runUntil(MediaPlayer.State.PLAYING));
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(runUntil(MediaPlayer.State.STOPPED));
    }

    @Test
    public void shortFocusLossLowersTheVolumeAndPermanentLossStops() throws Exception {
        ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener collects every shadow player, so after playAlpha the last one is the
        // player made for this playback.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        playAlpha();
        ShadowMediaPlayer player = players.get(players.size() - 1);
        // The service's focus listener is taken from the last focus request the audio manager
        // recorded.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        // Ducking sets the left volume to 0.1, a transient loss sets it to 0, and gaining focus
        // back sets it to 1, while the state stays PLAYING throughout. Only the permanent loss
        // below stops playback and removes the notification.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, player.getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(0f, player.getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getLeftVolume(), 0f);
        assertEquals(MediaPlayer.State.PLAYING, state());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(runUntil(MediaPlayer.State.STOPPED));
        assertNull(notification());
    }

    @Test
    public void playerErrorsShowTheirMessage() throws Exception {
        // Blocked FM, the user's last station, is geoblocked at the provisioning service.
        MainActivity activity = Host.launch("BLOCKEDFM");
        // A geoblocked station must show the geoblocked toast and stop the service.
        assertError(activity, com.brivalor.stdapp.R.string.stdApp_playerError_geoblocked);

        // A mount the provisioning service does not know.
        Bundle station = new Bundle();
        station.putString("Id", "BAD");
        station.putString("Callsign", "BADMOUNT");
        TritonPlayerService.intentPlay(activity, station);
        // Every error shows its toast and stops the service, which assertError waits for before
        // the next play is sent.
        assertError(activity, com.brivalor.stdapp.R.string.stdApp_playerError_invalidUrl);

        // The stream times out, or ends.
        ShadowMediaPlayer.MediaInfo timeout = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // MediaInfo(60000, 0) is a 60000 ms stream with no preparation delay. At offset 100 it
        // raises MEDIA_ERROR_UNKNOWN with the extra MEDIA_ERROR_TIMED_OUT, which must show the
        // connection timeout message.
        timeout.scheduleErrorAtOffset(100, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://live.stream.example:80/WBBBFM_AAC"), timeout);
        // A 500 ms stream with no scheduled error simply ends, and that end must show the
        // unexpected end of file message.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://live.stream.example:80/WCCCFM_AAC"), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The same Bundle is reused and only Callsign changes, choosing the mount whose media info
        // was added above.
        station.putString("Callsign", "WBBBFM_AAC");
        TritonPlayerService.intentPlay(activity, station);
        assertError(activity, com.brivalor.stdapp.R.string.stdApp_playerError_connectionTimeout);
        station.putString("Callsign", "WCCCFM_AAC");
        TritonPlayerService.intentPlay(activity, station);
        assertError(activity, com.brivalor.stdapp.R.string.stdApp_playerError_unexpectedEndOfFile);

        // No network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network info, the play request from the player bar button must fail with
        // the network message.
        activity.findViewById(R.id.tritonApp_playerControls_button_playback).performClick();
        assertError(activity, com.brivalor.stdapp.R.string.stdApp_playerError_network);
    }

    /** Waits for the error's toast, then for the service to end. */
    private static void assertError(MainActivity activity, int message) {
        // The toast is awaited, compared and then reset, so the next assertError cannot match this
        // one.
        assertTrue(Host.run(10000, () -> ShadowToast.getLatestToast() != null));
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertTrue(runUntil(MediaPlayer.State.STOPPED));
        assertNull(notification());
    }

    @Test
    public void streamPlayerTestScreenPlaysAndStops() throws Exception {
        // The screen is opened by the class name in its drawer item, and it starts out STOPPED.
        TextView state = openTestScreen("com.brivalor.test.StreamPlayerTestWidget");
        assertEquals("STOPPED", state.getText().toString());
        state.getRootView().findViewById(R.id.tritonApp_playerTest_button_play).performClick();
        assertTrue(Host.run(10000, () -> "PLAYING".equals(state.getText().toString())));
        state.getRootView().findViewById(R.id.tritonApp_playerTest_button_stop).performClick();
        assertTrue(Host.run(2000, () -> "STOPPED".equals(state.getText().toString())));
    }

    @Test
    public void stationPlayerTestScreenPlaysShowsCuePointsAndStops() throws Exception {
        TextView state = openTestScreen("com.brivalor.test.TritonPlayerTestWidget");
        TextView cuePoint = (TextView) state.getRootView().findViewById(R.id.tritonApp_playerTest_textView_cuePoint);
        state.getRootView().findViewById(R.id.tritonApp_playerTest_button_play).performClick();
        // The cue point label must show the stream's cue title while playing. Stopping must set
        // the state back to STOPPED and empty the label.
        assertTrue(Host.run(10000, () -> cuePoint.getText().toString().contains("cue_title: Test Pattern")));
        assertEquals("PLAYING", state.getText().toString());
        state.getRootView().findViewById(R.id.tritonApp_playerTest_button_stop).performClick();
        assertTrue(Host.run(2000, () -> "STOPPED".equals(state.getText().toString())));
        assertEquals("", cuePoint.getText().toString());
    }

    @Test
    public void switchingToAStationWithoutEventsClearsTheSong() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        TextView title = (TextView) activity.findViewById(com.brivalor.stdapp.R.id.stdApp_main_fragment_playerControls)
                .findViewById(R.id.tritonApp_mediaViewHolder_textView_title);
        // The WAAAFM song is awaited first, so that clearing it afterwards shows the switch had an
        // effect.
        assertTrue(Host.run(10000, () -> "Northern Lights".equals(title.getText().toString())));
        // The WSTO mount plays and has no now-playing events.
        Bundle station = new Bundle();
        station.putString("Id", "WSTO");
        station.putString("Name", "WSTO FM");
        station.putString("Callsign", "WSTOFM");
        TritonPlayerService.intentPlay(activity, station);
        // The title field must be emptied rather than keep the previous song, and the notification
        // falls back to the station's Name.
        assertTrue(Host.run(10000, () -> title.getText().length() == 0));
        assertEquals("WSTO FM", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void provisioningAsksTheConfiguredServiceWithTheLocation() throws Exception {
        MainActivity activity = Host.launch(null);
        // The copy constructor gives a separate Bundle, so putParcelable below changes this
        // station and not the one held in the app config.
        Bundle station = new Bundle(activity.getAppConfig().<Bundle>getParcelableArrayList("Stations").get(0));
        assertEquals(activity.getAppConfig().getParcelable("ProvisioningUri"), station.getParcelable("ProvisioningUri"));

        // Another configured service, on a device that knows where it is.
        List<URI> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. The handler records each request URI and
        // answers 404 with no body (length -1), since only the request itself is checked.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        station.putParcelable("ProvisioningUri", Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/provisioning"));
        // Granting coarse location and setting a last known network location lets the service add
        // lat and long to the provisioning request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(-73.57);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        TritonPlayerService.intentPlay(activity, station);
        // Waits for the first request, then stops the server. The path and query must carry the
        // mount, then the latitude and longitude in that order.
        assertTrue(Host.run(10000, () -> !requests.isEmpty()));
        server.stop(0);
        assertEquals("/provisioning", requests.get(0).getPath());
        assertTrue(requests.get(0).getQuery().contains("mount=WAAAFM_AAC&lat=45.5&long=-73.57"));
    }

    /** Launches the app and opens a screen from the drawer menu; returns its state label. */
    private static TextView openTestScreen(String className) throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        activity.openDrawerMenu();
        // The result is ignored; the call only lets the drawer finish opening before its list is
        // read.
        Host.run(500, null);
        AbsListView menu = (AbsListView) activity.findViewById(com.brivalor.stdapp.R.id.stdApp_main_drawer_menu)
                .findViewById(R.id.tritonApp_listWidget_listView);
        // Every item whose string form contains the class name is clicked, not only the first.
        for (int i = 0; i < menu.getCount(); i++) {
            if (String.valueOf(menu.getItemAtPosition(i)).contains(className)) {
                menu.performItemClick(null, i, i);
            }
        }
        Host.run(1000, null);
        // The state label is looked up after the screen has had time to open. If no item matched,
        // it is null and the caller fails on it.
        return (TextView) activity.findViewById(R.id.tritonApp_playerTest_textView_state);
    }

    private static Bundle track(Activity activity, IntentFilter filter) {
        // Reads the sticky cue point intent without subscribing. If none has arrived, the result
        // is null; otherwise it is the decoded cue point Bundle.
        Intent cuePoint = activity.registerReceiver(null, filter);
        return cuePoint == null ? null : cuePoint.getBundleExtra("com.brivalor.extra.decodedcuepoint");
    }
}
