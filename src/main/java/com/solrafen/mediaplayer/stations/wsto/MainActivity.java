package com.solrafen.mediaplayer.stations.wsto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.southcentral.wstofm.R;
import com.solrafen.mediaplayer.LocalServer;
import com.solrafen.mediaplayer.NetworkUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocalServer.ServerCallback {
    /**
     * The nowplaying notification buttons broadcast these two actions, and the receiver registered
     * in onCreate filters on them, so both sides must use these same constants.
     */
    public static final String PLAY_ACTION = MainActivity.class.getCanonicalName() + "._PLAY";
    public static final String STOP_ACTION = MainActivity.class.getCanonicalName() + "._STOP";
    private WebView webView;
    private NetworkReceiver networkReceiver = new NetworkReceiver();
    private PlaybackReceiver playbackReceiver = new PlaybackReceiver();
    private ScreenReceiver screenReceiver = new ScreenReceiver();
    private LocalServer server;
    /**
     * Holds the host of the URL reported by tgmpLoaded and stays null until then; while it is null
     * no request host equals it, so AppWebViewClient's offline checks never match.
     */
    private String tgmpHost = null;
    /**
     * Set by tgmpLoaded; while it is false, coming back online asks the page to run loadjs again.
     */
    private boolean tgmpReady = false;
    /**
     * Set by appLoaded; until then network changes and offline checks send no javascript: calls,
     * and during onCreate webView may still be null.
     */
    private boolean appReady = false;
    /**
     * Comes from the launching intent's action and makes appLoaded call loadjs(true) instead of
     * loadjs(false).
     */
    private boolean autoStart = false;
    private JsBridge jsBridge = new JsBridge();

    /**
     * Removes the "Version/…" token and the space after it, then appends " [SolraFen App]".
     * Example: "…like Gecko) Version/4.0 Chrome/74.0 Mobile Safari/537.36" becomes "…like Gecko)
     * Chrome/74.0 Mobile Safari/537.36 [SolraFen App]". With no "Version/" or no space after it,
     * the string comes back unchanged and gets no suffix.
     */
    private String patchUserAgent(String agent) {
        int ii, jj;

        if ((ii = agent.indexOf("Version/")) > -1) {
            if ((jj = agent.indexOf(" ", ii)) > 1) {
                agent = agent.substring(0, ii) + agent.substring(jj + 1) + " [SolraFen App]";
            }
        }

        return agent;
    }

    // HTTP failures are currently ignored
    private void onHttpFailure(WebView view) {

    }

    private String  getAppName() {
        // The activity's label: the application's is the station app's, which shares the package
        return getTitle().toString();
    }
    
    /**
     * Does nothing before appLoaded has run. It calls WebView.loadUrl, so it must run on the UI
     * thread; callers on other threads post to the main looper first.
     */
    private void showOfflineToast() {
        if (appReady) {
            String      msg;

            msg = getAppName() + " requires an internet connection!";
            msg = "javascript:tgmpapp.showToast('" + msg + "', -1);";

            webView.loadUrl(msg);
        }
    }

    // Entry point for Server Callback
    @Override
    public void onMessage(Map<String, List<String>> params) {
        // WebView methods must run on the UI thread, so the parameters go to a MessageTask there;
        // runOnUiThread runs it at once if the caller is already on that thread.
        runOnUiThread(new MessageTask(jsBridge, params));
    }

    /**
     * When online after appLoaded, this hides the toast and, if tgmpLoaded has not arrived yet,
     * asks the page to load its script without autostart. When offline, showOfflineToast applies
     * its own appReady gate.
     */
    public void onNetworkChanged(boolean online) {
        if (online) {
            if (appReady) {
                webView.loadUrl("javascript:tgmpapp.hideToast();");
                if (!tgmpReady) {
                    webView.loadUrl("javascript:tgmpapp.loadjs(false);");
                }
            }
        }
        else {
            showOfflineToast();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate creates the window.
        setTheme(R.style.FullscreenTheme);
        super.onCreate(savedInstanceState);

        // Remote inspection of WebView content is enabled only for debuggable builds on KitKat or
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Check AutoStart
        if ("AutoStart".equals(getIntent().getAction())) {
            autoStart = true;
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        CookieManager.getInstance().setAcceptCookie(true);

        // The same receiver is registered under both actions; the single unregisterReceiver in
        // onDestroy removes all of its filters.
        registerReceiver(playbackReceiver, new IntentFilter(PLAY_ACTION));
        registerReceiver(playbackReceiver, new IntentFilter(STOP_ACTION));

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);

        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(screenReceiver, screenStateFilter);
        // Runs the connectivity check once right away. Because appReady is still false here, both
        // branches of onNetworkChanged end without touching the WebView, which does not exist yet.
        networkReceiver.onReceive(this, null);

        // This activity is passed as the ServerCallback, so page messages arrive in onMessage.
        server = new LocalServer(getAssets(), this);

        server.start();

        // Wait until the local server signals that it is ready
        synchronized (server) {
            try {
                while (!server.isAlive()) {
                    // wait() releases the server's monitor while it sleeps, and the loop checks
                    // isAlive() again after every wake-up. An interrupt ends the wait, prints the
                    // trace, and setup goes on anyway.
                    server.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            setContentView(R.layout.activity_main);

            webView = (WebView) findViewById(R.id.contentView);

            // Build.VERSION.SDK is the API level as a string. On Lollipop and later, compatibility
            // mode lets secure pages load some insecure content.
            if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            // The tgmpapp and TGMP_OBJ_CACHE calls sent through loadUrl are JavaScript, so they
            // need this setting.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setSupportZoom(false);

            String userAgent = webView.getSettings().getUserAgentString();

            userAgent = patchUserAgent(userAgent);

            webView.getSettings().setUserAgentString(userAgent);
            webView.setWebViewClient(new AppWebViewClient());

            // The port is read after the wait, once the server is alive; the page always comes
            // over plain http from the loopback address.
            String url = "http://127.0.0.1:" + server.getPort() + "/index.html";

            webView.loadUrl(url);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                // Applies from API 17 up (greater than JELLY_BEAN) and lets page media start
                // without a user tap.
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        Context context = getApplicationContext();
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);

        // Removes the nowplaying notification (id 1000) and any other notifications from this app;
        // their buttons target the receivers unregistered next.
        notificationManager.cancelAll();
        unregisterReceiver(playbackReceiver);
        unregisterReceiver(screenReceiver);
        // networkReceiver is not unregistered here because onPause, which runs before onDestroy,
        // has already done it.
        server.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // This pairs with the registration in onResume, so connectivity changes are handled only
        // while the activity is in front.
        unregisterReceiver(networkReceiver);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        // getIntent() keeps returning the launching intent, so an "AutoStart" launch calls
        // playStream() on every restart; onResume, which follows, makes the same call.
        Intent intent = getIntent();

        if (intent != null && "AutoStart".equals(intent.getAction())) {
            webView.loadUrl("javascript:top.TGMP_OBJ_CACHE.ref.playStream();");
        }

        super.onRestart();
    }

    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(networkReceiver, filter);

        Intent intent = getIntent();

        // Runs on every resume of an "AutoStart" launch, including the first, when the page may
        // not have loaded yet.
        if (intent != null && "AutoStart".equals(intent.getAction())) {
            webView.loadUrl("javascript:top.TGMP_OBJ_CACHE.ref.playStream();");
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    //-----------------------------------------------------------------------------------------------------------------
    //Inner Class
    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNetworkChanged(NetworkUtil.isOnline(context));
        }
    }

    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two screen actions match the filter from onCreate: screen-off pauses the
            // WebView and screen-on resumes it.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                webView.onPause();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                webView.onResume();
            }
        }
    }

    private class PlaybackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String  action = intent.getAction();

                // These broadcasts come from the notification buttons built in nowplaying and are
                // turned into the page's playStream() or stop().
                if (PLAY_ACTION.equals(action)) {
                    webView.loadUrl("javascript:top.TGMP_OBJ_CACHE.ref.playStream();");
                }
                else if (STOP_ACTION.equals(action)) {
                    webView.loadUrl("javascript:top.TGMP_OBJ_CACHE.ref.stop();");
                }
            }
        }
    }

    private class JsBridge {
        @JavascriptInterface
        public void appLoaded() {
            // MessageTask calls this on the UI thread; it shows the WebView and sets appReady
            // before choosing a script.
            webView.setVisibility(View.VISIBLE);

            String  url;

            appReady = true;

            if (NetworkUtil.isOnline(getApplicationContext())) {
                url = autoStart ? "javascript:tgmpapp.loadjs(true);" : "javascript:tgmpapp.loadjs(false);";
            }
            else {
                String  msg = getAppName() + " requires an internet connection!";

                url = "javascript:tgmpapp.showToast('" + msg + "', -1);";
            }

            webView.loadUrl(url);
        }

        @JavascriptInterface
        public void nowplaying(String json) throws JSONException {
            JSONObject obj = new JSONObject(json);
            String title = "";
            String artist = "";
            boolean playing;

            if (obj.has("title")) {
                title = obj.getString("title");
            }
            if (obj.has("artist")) {
                artist = obj.getString("artist");
            }
            playing = obj.getBoolean("playing");
            if (obj.has("artwork")) {
                obj.getString("artwork");
            }

            Intent              i;
            PendingIntent       notifyPendingIntent;
            NotificationCompat.Action            stopAction, playAction;
            NotificationCompat.Builder builder;

            i = new Intent( getApplicationContext(), MainActivity.class );
            // Tapping the notification brings the existing activity forward instead of stacking a
            // new one.
            i.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
            notifyPendingIntent = PendingIntent.getActivity( getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT );

            builder = new NotificationCompat.Builder( getApplicationContext() );
            builder.setContentTitle( title ).setContentText( artist ).setContentIntent( notifyPendingIntent ).setPriority( NotificationCompat.PRIORITY_MAX ).setVisibility( NotificationCompat.VISIBILITY_PUBLIC );


            // The button offers the opposite of the current state: Stop (STOP_ACTION) while
            // playing, Listen (PLAY_ACTION) otherwise. Both use request code 0, but their actions
            // differ, so they are separate PendingIntents.
            if (playing) {
                Intent  stopIntent;

                builder.setSmallIcon( R.drawable.ic_play );

                stopIntent = new Intent();
                stopIntent.setAction(STOP_ACTION);
                stopAction = new NotificationCompat.Action(R.drawable.ic_stop, "Stop", PendingIntent.getBroadcast(getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                builder.addAction( stopAction );
            }
            else {
                Intent  playIntent;

                builder.setSmallIcon( R.drawable.ic_stop );

                playIntent = new Intent();
                playIntent.setAction(PLAY_ACTION);
                playAction = new NotificationCompat.Action(R.drawable.ic_play, "Listen", PendingIntent.getBroadcast(getApplicationContext(), 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                builder.addAction( playAction );
            }

            Notification    notification = builder.build();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from( getApplicationContext() );

            // The fixed id means each call replaces the previous notification.
            notificationManager.notify( 1000, notification );
        }
        
        @JavascriptInterface
        public void sysOpen(String url) {
            // BROWSABLE plus the cleared component and selector leave resolution to apps that
            // accept browsable links. If no app handles the link, startActivity throws and
            // MessageTask logs the error.
            Intent	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);

            startActivity(intent);
        }

        @JavascriptInterface
        public void tgmpLoaded(String url) throws MalformedURLException {
            // The flag is set before parsing, so a malformed URL still sets tgmpReady but leaves
            // tgmpHost unchanged, and the exception reaches MessageTask.
            tgmpReady = true;

            URL     tUrl  = new URL(url);

            tgmpHost = tUrl.getHost();
        }

        @JavascriptInterface
        public void vibrate(int seconds) {
            // Both APIs take the value as milliseconds, so vibrate(500) lasts half a second;
            // MessageTask parses it with Integer.parseInt.
            Vibrator	v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(seconds, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            else {
                v.vibrate(seconds);
            }
        }
    }

    private class AppWebViewClient extends WebViewClient {
        public AppWebViewClient() {
        }
        
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            onHttpFailure(view);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            onHttpFailure(view);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            WebResourceResponse result = null;

            if (view.getId() == R.id.contentView) {
                URL     urlObj;

                try {
                    urlObj = new URL(url);
                }
                catch (Exception ee) {
                    return result;
                }

                if (urlObj.getHost().equals(tgmpHost)) {
                    if (!NetworkUtil.isOnline(MainActivity.this)) {
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                WebView view = (WebView) findViewById(R.id.contentView);
                                view.stopLoading();

                                showOfflineToast();
                            }
                        });
                    }
                }
            }

            return result;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean                    result = false;
            
            if (view.getId() == R.id.contentView) {
                Log.w(getClass().getCanonicalName(), "Url: " + url);

                URL     urlObj;

                try {
                    urlObj = new URL(url);
                }
                catch (Exception ee) {
                    return true;
                }

                if (urlObj.getHost().equals(tgmpHost)) {
                    if (!NetworkUtil.isOnline(MainActivity.this)) {
                        Log.w(getClass().toString(), "No Network!");
                        showOfflineToast();
                    }
                }
                else if (!urlObj.getProtocol().equals("file")) {
                    Log.w(getClass().getCanonicalName(), "Loading intent: " + url);

                    Intent location = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    location.addCategory(Intent.CATEGORY_BROWSABLE);
                    location.setComponent(null);
                    location.setSelector(null);
                    startActivity(location);
                }

                result = true;
            }
            
            return result;
        }

    }

    /**
     * Carries one server request's parameters to the UI thread.
     */
    public class MessageTask implements Runnable {
        private Map<String, List<String>>   messages;
        private JsBridge                    bridge;

        public MessageTask(JsBridge bridge, Map<String, List<String>> messages) {
            this.bridge     = bridge;
            this.messages   = messages;
        }

        @Override
        public void run() {
            try {
                // Takes the first value of each key. A missing key throws NullPointerException and
                // an empty list throws IndexOutOfBoundsException, and both are caught below; "msg"
                // must be present even for appLoaded.
                String name = messages.get("name").get(0);
                String msg = messages.get("msg").get(0);

                switch (name) {
                    case "nowplaying":
                        bridge.nowplaying(msg);
                        break;
                    case "tgmpLoaded":
                        bridge.tgmpLoaded(msg);
                        break;
                    case "sysOpen":
                        bridge.sysOpen(msg);
                        break;
                    case "vibrate":
                        bridge.vibrate(Integer.parseInt(msg));
                        break;
                    case "appLoaded":
                        bridge.appLoaded();
                        break;
                    default:
                        Log.w(getClass().getCanonicalName(), "Unsupport Message: " + name);
                }
            }
            catch (Exception ee) {
                // Catches everything the bridge throws (JSON, URL, number-format or startActivity
                // failures), so a bad message is logged without crashing the UI thread.
                Log.e(getClass().getCanonicalName(), "MSG Handler Exception", ee);
            }
        }
    }
}
