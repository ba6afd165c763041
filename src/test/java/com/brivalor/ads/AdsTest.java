/*
 * Robolectric tests for the ad code, in three groups. The first covers the banners under the main
 * screen: the web banner, the ad network banners and the banner synced to the player's ad cue
 * points. The second covers the video preroll that the player bar starts, with its tracking and
 * audio focus. The third feeds VastParser inline strings or a local XML file. The banner tests
 * call loadPage, which checks that the banner's URL answers 200 and then reports the page finished
 * to the banner's client. Outcomes are counted from log lines with logged, and the player state is
 * read from the sticky STATE_CHANGED broadcast.
 */
package com.brivalor.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.VideoView;

import com.brivalor.Host;
import com.brivalor.R;
import com.brivalor.TritonPlayerService;
import com.brivalor.ads.data.CompanionAdBundle;
import com.brivalor.player.MediaPlayer;
import com.brivalor.stdapp.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/** The banners under the main screen, the video preroll, and the VAST rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void end() {
        // Runs after every test, so the next launch through Host starts anew.
        Host.end();
    }

    @Test
    public void webBannerShowsAndTheAdNetworkBannersHearNoFillAndStayHidden() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        BannerWebView web = (BannerWebView) banner(activity, BannerWebView.class);
        // The URL is whatever the banner's web view was last asked to load, returned by loadPage
        // once the page answered 200 and was reported finished.
        assertEquals("http://mobileapps.radiovendor.example/stdapp/ads/banner_waaafm.html", loadPage(web));
        assertEquals(View.VISIBLE, web.getVisibility());
        for (Class<?> network : new Class<?>[] {BannerDfp.class, BannerAdX.class}) {
            // Each ad network banner must have logged its no-fill error at least once and stay
            // GONE.
            assertTrue(logged("Ads " + network.getSimpleName(), "Banner error: ERROR_CODE_NO_FILL") > 0);
            assertEquals(View.GONE, banner(activity, network).getVisibility());
        }
    }

    @Test
    public void webBannerComesBackWithItsStationAfterOneWithout() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        BannerWebView web = (BannerWebView) banner(activity, BannerWebView.class);
        loadPage(web);
        // A station without a web banner hides it; selecting WAAAFM again must reload its page and
        // show the banner.
        activity.selectStation("WBBBFM");
        Host.run(500, null);
        assertEquals(View.GONE, web.getVisibility());
        activity.selectStation("WAAAFM");
        Host.run(500, null);
        assertEquals("http://mobileapps.radiovendor.example/stdapp/ads/banner_waaafm.html", loadPage(web));
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void touchedBannerOpensTheRequestedPageNotItsImagesInTheBrowserFromTheMainThread() throws Exception {
        // A plain Activity hosts the banner, so any started activity comes from the banner alone.
        Activity activity = Robolectric.setupActivity(Activity.class);
        BannerWebView web = new BannerWebView(activity);
        activity.setContentView(web);
        web.loadAd(Uri.parse("http://mobileapps.radiovendor.example/stdapp/ads/banner_waaafm.html"));
        ((View.OnTouchListener) shadowOf(web.mWebView).getWebViewClient()).onTouch(web.mWebView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The web view asks, on its own thread, for an image of the page, then for the page the touch leads to.
        intercept(web, "http://ads.example/pixel.png", false);
        // An image request from the page must open nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        intercept(web, "http://www.vendor.example/", true);
        // Even the main-frame request starts nothing until the main looper runs its queued tasks,
        // so the browser is started from the main thread and not from the thread that asked.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://www.vendor.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void adOnAirShowsItsSyncedBannerIn320x50() throws Exception {
        // Coda Classique is in an ad break: the newest event of its now-playing data is an ad.
        MainActivity activity = Host.launch("WCCCFM");
        BannerWebView sync = (BannerWebView) banner(activity, BannerWebViewSync.class);
        // The synced banner's web view is only awaited here, because the banner creates it once it
        // has an ad to show.
        assertTrue(Host.run(10000, () -> sync.mWebView != null));
        assertEquals("http://mobileapps.radiovendor.example/stdapp/ads/banner_waaafm.html?fmt=htmlpage&size=320x50", loadPage(sync));
        assertEquals(View.VISIBLE, sync.getVisibility());
        // Color 0 is transparent for a 320x50 companion; the 300x50 case in a later test gets
        // black instead.
        assertEquals(0, ((ColorDrawable) sync.getBackground()).getColor());
    }

    @Test
    public void connectingShowsThePrerollWhichFiresItsImpressionsAndClosesWithTheRadioBack() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        // The device gives the shown activity the window focus.
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        // The user stops the radio once the player bar shows it playing (before, the button plays),
        // and plays it again.
        assertTrue(Host.run(10000, () -> state() == MediaPlayer.State.PLAYING));
        View playback = activity.findViewById(R.id.tritonApp_playerControls_button_playback);
        playback.performClick();
        assertTrue(Host.run(5000, () -> state() == MediaPlayer.State.STOPPED));
        // The activities the launch started are past.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        playback.performClick();
        // A one-element array lets the lambda keep the intent it removed while polling.
        Intent[] started = new Intent[1];
        assertTrue(Host.run(10000, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(VideoPrerollActivity.class.getName(), started[0].getComponent().getClassName());
        // The parser must have logged SUCCESS for the preroll request. That URL carries the
        // station and ends with an empty lsid.
        assertTrue(logged("VastParser", "SUCCESS: http://mobileapps.radiovendor.example/stdapp/ads/preroll_waaafm.xml?type=preroll&fmt=vast&stn=WAAAFM&lsid=") > 0);

        // The preroll activity is built from the started intent, since Robolectric only records
        // the start.
        ActivityController<VideoPrerollActivity> controller = Robolectric.buildActivity(VideoPrerollActivity.class, started[0]).setup();
        Activity preroll = controller.get();
        ShadowVideoView video = shadowOf((VideoView) preroll.findViewById(R.id.tritonApp_ad_videoView));
        assertEquals("http://mobileapps.radiovendor.example/stdapp/ads/preroll.mp4", video.getVideoURIString());
        // Preparing starts the video, and then both impressions are fired, each logging a 200
        // tracking response.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(Host.run(5000, () -> logged("Ads", "Ad tracking response: 200") == 2));

        // The system mutes the radio while the preroll holds the focus, and gives it back after.
        AudioManager audio = (AudioManager) preroll.getSystemService(Activity.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        // The system's focus change is called directly on the running player service, and the
        // service's volume is read with volume().
        TritonPlayerService radio = Host.service(TritonPlayerService.class);
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(0f, volume(radio), 0f);
        preroll.findViewById(R.id.tritonApp_ad_button_close).performClick();
        assertTrue(preroll.isFinishing());
        // Driving the preroll through pause, stop and destroy makes it abandon its focus. The
        // abandoned listener must be the preroll activity itself, after which the radio's volume
        // returns to 1 on gain.
        controller.pause().stop().destroy();
        assertSame(preroll, shadowOf(audio).getLastAbandonedAudioFocusListener());
        radio.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, volume(radio), 0f);
    }

    @Test
    public void prerollTapOpensTheAdvertiserAndTheVideosEndClosesIt() throws Exception {
        // The intent carries the parsed ad under "Ad", so the preroll can be built without the
        // player.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPrerollActivity.class)
                .putExtra("Ad", prerollAd());
        Activity preroll = Robolectric.buildActivity(VideoPrerollActivity.class, intent).setup().get();
        // The click-through opens the linear ad's ClickThroughUri with ACTION_VIEW and finishes
        // the preroll.
        preroll.findViewById(R.id.tritonApp_ad_button_clickThrough).performClick();
        Intent browser = shadowOf(preroll).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.vendor.example/", browser.getDataString());
        assertTrue(preroll.isFinishing());
        // Two impressions, then the click tracker
        assertTrue(Host.run(5000, () -> logged("Ads", "Ad tracking response: 200") == 3));

        // A second preroll from the same intent must finish on its own once the video completes.
        Activity watched = Robolectric.buildActivity(VideoPrerollActivity.class, intent).setup().get();
        shadowOf((VideoView) watched.findViewById(R.id.tritonApp_ad_videoView)).getOnCompletionListener().onCompletion(null);
        assertTrue(watched.isFinishing());
    }

    @Test
    public void vastInlineAdIsReadWithItsMediaClicksAndCompanionsAWrapperIsNot() throws Exception {
        Bundle ad = prerollAd();
        assertEquals("waaafm-preroll-1", ad.getString("Id"));
        assertEquals("Stand-in Ad Server", ad.getString("AdSystem"));
        assertEquals("1.0", ad.getString("AdSystemVersion"));
        assertEquals("Alpha Cafe - preroll", ad.getString("Title"));
        // The two impressions are checked in order: the first by its Id and the second by its
        // TrackingUri.
        ArrayList<Bundle> impressions = ad.getParcelableArrayList("AdImpressions");
        assertEquals(2, impressions.size());
        assertEquals("standin", impressions.get(0).getString("Id"));
        assertEquals(Uri.parse("http://mobileapps.radiovendor.example/stdapp/ads/track.txt?event=impression2&ad=waaafm-preroll-1"), impressions.get(1).getParcelable("TrackingUri"));
        Bundle linear = ad.getBundle("LinearAd");
        assertEquals(15000, linear.getInt("Duration"));
        assertEquals(Uri.parse("http://www.vendor.example/"), linear.getParcelable("ClickThroughUri"));
        assertEquals(Uri.parse("http://mobileapps.radiovendor.example/stdapp/ads/track.txt?event=click&ad=waaafm-preroll-1"), linear.getParcelable("ClickTrackingUri"));
        // The chosen video media is the mp4, at 640 by 360.
        Bundle mp4 = VideoPrerollActivity.getVideoAdMediaBundle(ad);
        assertEquals(640, mp4.getInt("VideoWidth"));
        assertEquals(360, mp4.getInt("VideoHeight"));

        // Two companions are expected: a 320x50 static PNG with alt text, one tracking URI and a
        // click-through, then an HTML companion holding a linked image.
        ArrayList<Bundle> companions = ad.getParcelableArrayList("CompanionAds");
        assertEquals(2, companions.size());
        Bundle image = companions.get(0);
        assertEquals(320, image.getInt("DensityWidth"));
        assertEquals(50, image.getInt("DensityHeight"));
        assertEquals(CompanionAdBundle.CompanionAdType.STATIC_RESOURCE, image.getSerializable("CompanionAdType"));
        assertEquals("image/png", image.getString("MimeType"));
        assertEquals("Alpha Cafe", image.getString("AltText"));
        assertEquals(1, image.getParcelableArrayList("TrackingUris").size());
        assertEquals(Uri.parse("http://www.vendor.example/"), image.getParcelable("ClickThroughUri"));
        assertEquals(CompanionAdBundle.CompanionAdType.HTML_RESOURCE, companions.get(1).getSerializable("CompanionAdType"));
        assertTrue(companions.get(1).getString("Html").startsWith("<a href=\"http://www.vendor.example/\"><img"));

        // A Wrapper ad keeps only its id. AdSystem, the linear ad and the video media stay unread
        // even though it lists an mp4.
        Bundle wrapper = parse("<VAST version=\"2.0\"><Ad id=\"w1\"><Wrapper><AdSystem>Other</AdSystem>"
                + "<VASTAdTagURI>http://ads.example/vast.xml</VASTAdTagURI><Impression>http://ads.example/i</Impression>"
                + "<Creatives><Creative sequence=\"1\"><Linear><MediaFiles><MediaFile type=\"video/mp4\" width=\"1\" height=\"1\">http://ads.example/a.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></Wrapper></Ad></VAST>");
        assertEquals("w1", wrapper.getString("Id"));
        assertNull(wrapper.getString("AdSystem"));
        assertNull(wrapper.getBundle("LinearAd"));
        assertNull(VideoPrerollActivity.getVideoAdMediaBundle(wrapper));
    }

    @Test
    public void videoMediaIsTheFirstMp4AfterMediaWithOtherOrNoType() throws Exception {
        Bundle ad = parse("<VAST><Ad><InLine><Creatives><Creative sequence=\"2\"><Linear><Duration>00:01:05.500</Duration><MediaFiles>"
                + "<MediaFile width=\"1\" height=\"1\">http://ads.example/untyped</MediaFile>"
                + "<MediaFile type=\"video/webm\" width=\"2\" height=\"2\">http://ads.example/a.webm</MediaFile>"
                + "<MediaFile type=\"video/mp4\" width=\"3\" height=\"3\"> http://ads.example/a.mp4 </MediaFile>"
                + "<MediaFile type=\"video/mp4\" width=\"4\" height=\"4\">http://ads.example/b.mp4</MediaFile>"
                + "</MediaFiles><VideoClicks><ClickThrough>http://ads.example/go</ClickThrough></VideoClicks></Linear></Creative></Creatives></InLine></Ad></VAST>");
        Bundle linear = ad.getBundle("LinearAd");
        // The duration 00:01:05.500 gives 1 minute and 5 seconds, 65000; the .500 part adds
        // nothing to what this test expects. The creative's sequence attribute becomes SequenceId.
        assertEquals(65000, linear.getInt("Duration"));
        assertEquals(2, linear.getInt("SequenceId"));
        // All four media are kept, the untyped and webm ones included. getVideoAdMediaBundle takes
        // the first video/mp4, with the spaces around its URL trimmed, rather than the later
        // b.mp4.
        assertEquals(4, linear.getParcelableArrayList("Medias").size());
        assertEquals(Uri.parse("http://ads.example/a.mp4"), VideoPrerollActivity.getVideoAdMediaBundle(ad).getParcelable("Uri"));
        assertEquals(Uri.parse("http://ads.example/go"), linear.getParcelable("ClickThroughUri"));

        Bundle webmOnly = parse("<VAST><Ad><InLine><Creatives><Creative sequence=\"1\"><Linear><MediaFiles>"
                + "<MediaFile type=\"video/webm\" width=\"2\" height=\"2\">http://ads.example/a.webm</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        // With no mp4 among the media there is no video media, so the result is null.
        assertNull(VideoPrerollActivity.getVideoAdMediaBundle(webmOnly));
    }

    @Test
    public void vastCutOffInsideAnElementIsAParseError() {
        // Cut off in MediaFiles, which VastParser reads, and in Wrapper, which it skips.
        parse("<VAST><Ad><InLine><Creatives><Creative sequence=\"1\"><Linear><MediaFiles>"
                + "<MediaFile type=\"video/mp4\" width=\"1\" height=\"1\">http://ads.example/a.mp4</MediaFile>");
        parse("<VAST><Ad><Wrapper><AdSystem>Other</AdSystem>");
        // Each cut-off string logs PARSING_ERROR exactly once, so the count is 2 whether the
        // parser was reading the element or skipping it.
        assertEquals(2, logged("VastParser", "PARSING_ERROR"));
    }

    @Test
    public void syncedBannerTakesA320x50IframeCompanionElseA300x50OnBlackElseNone() throws Exception {
        String iframe300 = "<Companion width=\"300\" height=\"50\"><IFrameResource>http://ads.example/c?fmt=iframe</IFrameResource></Companion>";
        // With no 320x50 iframe companion, the 300x50 one is used. Its fmt=iframe becomes
        // fmt=htmlpage, and it is shown on black.
        BannerWebView sync = syncedBanner(iframe300);
        assertEquals("http://ads.example/c?fmt=htmlpage", shadowOf(sync.mWebView).getLastLoadedUrl());
        assertEquals(Color.BLACK, ((ColorDrawable) sync.getBackground()).getColor());

        // A static image and a 50x320 frame are not for this banner.
        sync = syncedBanner("<Companion width=\"320\" height=\"50\"><StaticResource creativeType=\"image/png\">http://ads.example/c.png</StaticResource></Companion>"
                + "<Companion width=\"50\" height=\"320\"><IFrameResource>http://ads.example/c</IFrameResource></Companion>");
        // No companion fits, so the banner never creates its web view.
        assertNull(sync.mWebView);
    }

    /** A synced banner resumed while the player's sticky cue point is an ad with these companions. */
    private static BannerWebView syncedBanner(String companions) throws Exception {
        // The companions are wrapped in a single inline ad, whose parsed Bundle becomes the cue
        // point's decoded payload.
        Bundle ad = parse("<VAST><Ad><InLine><Creatives><Creative sequence=\"1\"><CompanionAds>" + companions
                + "</CompanionAds></Creative></Creatives></InLine></Ad></VAST>");
        // The broadcast is sticky, so the banner created after it still finds the ad cue point
        // when it resumes.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent("com.brivalor.stationplayer.action.CUE_POINT_UPDATED")
                .putExtra("com.brivalor.extra.cuepointtype", "ad").putExtra("com.brivalor.extra.decodedcuepoint", ad));
        BannerWebViewSync banner = new BannerWebViewSync(RuntimeEnvironment.getApplication());
        banner.resume();
        return banner;
    }

    /** The web view's request for {@code url}, asked on its network thread. */
    private static void intercept(BannerWebView banner, String url, boolean mainFrame) throws InterruptedException {
        // A dynamic proxy serves as the request. Only getUrl and isForMainFrame answer, and every
        // other method returns null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(AdsTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") ? mainFrame : null);
        // Runs on a separate thread and is joined, like the web view's own request thread, so
        // anything the client posts to the main looper stays queued until the test idles it.
        Thread thread = new Thread(() -> shadowOf(banner.mWebView).getWebViewClient().shouldInterceptRequest(banner.mWebView, request));
        thread.start();
        thread.join();
    }

    private static Bundle prerollAd() throws Exception {
        // The path is relative to the working directory the tests run in.
        return parse(new String(Files.readAllBytes(Paths.get("stubs/data/files/stdapp/ads/preroll_waaafm.xml")), StandardCharsets.UTF_8));
    }

    private static Bundle parse(String vast) {
        VastParser parser = new VastParser(RuntimeEnvironment.getApplication());
        parser.setStringToParse(vast);
        parser.parseAsync();
        // Waits for the asynchronous parse to finish before reading the ad; the wait's result is
        // not asserted here.
        Host.run(5000, () -> !parser.isParsing());
        return parser.getAd();
    }

    private static View banner(MainActivity activity, Class<?> type) {
        ViewGroup banners = (ViewGroup) activity.findViewById(com.brivalor.stdapp.R.id.stdApp_main_fragment_adBanner);
        for (int i = 0; i < banners.getChildCount(); i++) {
            // The exact class is compared, not instanceof, so looking for BannerWebView never
            // returns a BannerWebViewSync child.
            if (banners.getChildAt(i).getClass() == type) {
                return banners.getChildAt(i);
            }
        }
        return null;
    }

    /** The device's web view: loads the banner's page and tells the banner when it has loaded. */
    private static String loadPage(BannerWebView banner) throws Exception {
        String url = shadowOf(banner.mWebView).getLastLoadedUrl();
        // The last loaded URL must answer 200 on a direct connection before onPageFinished is sent
        // to the banner's client.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        shadowOf(banner.mWebView).getWebViewClient().onPageFinished(banner.mWebView, url);
        return url;
    }

    private static int logged(String tag, String start) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Counts the log lines that have exactly this tag and whose message starts with the
            // prefix. The tests compare the count with 2 or 3 tracking responses, so every
            // matching line counts.
            count += (item.tag.equals(tag) && item.msg.startsWith(start)) ? 1 : 0;
        }
        return count;
    }

    private static MediaPlayer.State state() {
        Intent intent = RuntimeEnvironment.getApplication().registerReceiver(null, new IntentFilter("com.brivalor.stationplayer.action.STATE_CHANGED"));
        // A null receiver returns the last sticky state intent, or null if the service has sent
        // none.
        return intent == null ? null : (MediaPlayer.State) intent.getSerializableExtra("com.brivalor.extra.state");
    }

    private static float volume(TritonPlayerService radio) {
        // Reads the service's private mPlayer field, then that player's mVolume, by reflection.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(radio, "mPlayer"), "mVolume");
    }
}
