/*
 * Walks MainActivity's About, screenshot tour, share and button-styles screens through
 * Robolectric, asserting on visible text, dialogs and started intents. open picks a drawer entry
 * by its label and returns the widget container; tap and dialogWith wait for the share dialog to
 * list an app, and choose clicks that app and returns the intent it started. text and find search
 * a view tree depth-first for the first visible TextView with exactly the given text. install
 * registers text/plain ACTION_SEND handlers with the shadow package manager, which the share
 * dialog then offers.
 */
package com.brivalor.stdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.brivalor.Host;
import com.brivalor.share.FacebookActivity;
import com.brivalor.view.TdButton;
import com.brivalor.view.TdCheckedTextView;
import com.brivalor.view.TdCompoundButton;
import com.brivalor.view.TdTextView;
import com.brivalor.view.TdToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

/** About (version, rate, privacy policy, licences, copyright), the screenshot tour, share and the button styles screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutShareTest {

    @After
    public void end() {
        Host.end();
    }

    /**
     * Web store address the share texts end with; Rate uses the market scheme form of the same id
     * instead.
     */
    private static final String STORE_URL = "http://play.google.com/store/apps/details?id=com.brivalor.stdapp";
    private static final String YEAR = "© " + Calendar.getInstance().get(Calendar.YEAR);

    @Test
    public void aboutShowsTheVersionAndItsActions() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        View about = open(activity, "About");
        // text returns null when no visible TextView has exactly that text, so assertNotNull
        // checks the label is shown.
        assertNotNull(text(about, "Version 1.0"));
        // The station's cue points carry metadata (HasNpe): the metadata notice shows.
        assertNotNull(text(about, "Music data " + YEAR + " Rovi Corporation. All rights reserved."));

        click(about, "Rate");
        assertEquals("market://details?id=com.brivalor.stdapp", shadowOf(activity).getNextStartedActivity().getDataString());
        click(about, YEAR + " Brivalor. All rights reserved.");
        assertEquals("http://www.vendor.example", shadowOf(activity).getNextStartedActivity().getDataString());

        click(about, "Privacy policy");
        Host.run(300, null);
        AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
        View page = find(policy.getWindow().getDecorView(), v -> v instanceof WebView);
        assertEquals("http://mobileapps.radiovendor.example/stdapp/privacy_policy_en.html", shadowOf((WebView) page).getLastLoadedUrl());
        // Both dialog buttons are hidden, leaving the WebView as the dialog's only content.
        assertEquals(View.GONE, policy.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, policy.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        policy.dismiss();

        click(about, "Open source licenses");
        Host.run(300, null);
        AbsListView licences = (AbsListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof AbsListView);
        assertEquals(4, licences.getCount());
        // Row 3 is built straight from the adapter, since the dialog's list may not have laid out
        // that row.
        View twoWay = licences.getAdapter().getView(3, null, licences);
        assertNotNull(text(twoWay, "TwoWayView"));
        assertTrue(((TextView) twoWay.findViewById(com.brivalor.R.id.tritonApp_licenseViewHolder_textView_description))
                .getText().toString().contains("Apache License"));
    }

    @Test
    public void sixQuickTapsOnTheVersionRunTheScreenshotTour() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        View version = text(open(activity, "About"), "Version 1.0");
        // Six clicks with no time passing between them count as quick taps; the positive button of
        // the dialog that follows starts the tour.
        for (int i = 0; i < 6; i++) {
            version.performClick();
        }
        Host.run(300, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(300, null);
        // The launcher activity is single-task: the system hands the intent to the running one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.brivalor.action.ACTION_TAKE_SCREENSHOTS", intent.getAction());
        // The intent is not delivered to the running activity by itself, so onNewIntent is called
        // through reflection.
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ClassParameter.from(Intent.class, intent));
        File dir = new File(activity.getExternalCacheDir(), "Screenshots");
        // Moves the main looper on one second at a time, for at most 120 seconds of looper time,
        // until all 13 screenshots exist.
        for (int i = 0; i < 120 && (dir.list() == null || dir.list().length < 13); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(new TreeSet<>(Arrays.asList("Nowplaying.png", "AppMenu.png", "Songhistory.png", "Favoritesongs.png",
                "News.png", "Podcasts.png", "Contacts.png", "Stations.png", "Alarmandsleeptimer.png", "About.png",
                "Buttonstyles.png", "Streamplayertest.png", "Stationplayertest.png")), new TreeSet<>(Arrays.asList(dir.list())));
        // In the PNG signature, bytes 1 to 3 spell "PNG", so the file holds a real image and not
        // just a name.
        assertEquals("PNG", new String(Files.readAllBytes(new File(dir, "AppMenu.png").toPath()), 1, 3, "US-ASCII"));
        // When the tour is over, the app is back on the now playing screen.
        assertTrue(activity.getMainWidget() instanceof NowPlayingWidget);
        assertEquals("Now playing", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void shareTheAppToATextAnEmailAndTheFacebookApp() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        install("com.whatsapp", "WhatsApp", "com.google.android.gm", "Gmail", "com.dropbox.android", "Dropbox",
                "com.facebook.katana", "Facebook");
        View share = text(open(activity, "About"), "Share");

        // Four apps are installed but the dialog lists three, so one is filtered out and the rest
        // are sorted by label.
        Dialog dialog = tap(share, "WhatsApp");
        AbsListView list = (AbsListView) find(dialog.getWindow().getDecorView(), v -> v instanceof AbsListView);
        List<String> apps = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            apps.add(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(com.brivalor.R.id.tritonApp_resolveInfoViewHolder_textView_label)).getText().toString());
        }
        assertEquals(Arrays.asList("Facebook", "Gmail", "WhatsApp"), apps);
        Intent text = choose(activity, dialog, "WhatsApp");
        // Choosing an app closes the dialog and sends the long message with the store link as
        // plain text.
        assertFalse(dialog.isShowing());
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.Share"), text.getComponent());
        assertEquals("I'm listening to Alpha 101.5 with the Standard Radio app: " + STORE_URL, text.getStringExtra(Intent.EXTRA_TEXT));

        Intent email = choose(activity, tap(share, "Gmail"), "Gmail");
        // The mail app gets message/rfc822, a subject and a longer body; the body is a
        // CharSequence extra, so it is read as one and trimmed.
        assertEquals("message/rfc822", email.getType());
        assertEquals("Try the Standard Radio app", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I'm listening to Alpha 101.5 with the Standard Radio app.\n\nGet it for Android: " + STORE_URL,
                email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

        Intent facebook = choose(activity, tap(share, "Facebook"), "Facebook");
        // The intent goes to FacebookActivity, which gets the message and link as extras.
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals("I'm listening to Alpha 101.5 with the Standard Radio app: " + STORE_URL, facebook.getStringExtra("message"));
        assertEquals(STORE_URL, facebook.getStringExtra("link"));
        // On the Facebook stand-in nobody is logged in: the share button stays disabled.
        FacebookActivity facebookActivity = Robolectric.buildActivity(FacebookActivity.class, facebook).setup().get();
        assertFalse(facebookActivity.findViewById(com.brivalor.R.id.button1).isEnabled());
    }

    @Test
    public void eachScreenSharesItsItem() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        install("com.whatsapp", "WhatsApp", "com.twitter.android", "Twitter");

        // The song on the now playing page, once its cue point has come; its long message is over
        // Twitter's length, so the short form goes.
        TextView title = (TextView) activity.findViewById(com.brivalor.R.id.tritonApp_mediaViewHolder_textView_title);
        // Waits up to 10 s for the cue point to fill in the song title.
        assertTrue(Host.run(10000, () -> title.getText().toString().equals("Northern Lights")));
        View songShare = activity.findViewById(com.brivalor.R.id.tritonApp_mediaViewHolder_button_share);
        assertEquals("Northern Lights by The Maple Lanes on Alpha 101.5",
                choose(activity, tap(songShare, "Twitter"), "Twitter").getStringExtra(Intent.EXTRA_TEXT));

        // An album, as the album and discography pages pass it.
        Bundle album = new Bundle();
        album.putString("Title", "Open Road");
        Bundle artist = new Bundle();
        artist.putString("Name", "The Maple Lanes");
        album.putBundle("MainArtist", artist);
        // showWidgetInDialog with a share bundle opens the same share dialog without any button,
        // so dialogWith waits for it directly.
        activity.getMainWidget().showWidgetInDialog(ShareWidget.createShareAlbumBundle(album));
        assertEquals("I'm listening to the album Open Road by The Maple Lanes on Alpha 101.5 with the Standard Radio app: " + STORE_URL,
                choose(activity, dialogWith("WhatsApp"), "WhatsApp").getStringExtra(Intent.EXTRA_TEXT));

        View news = open(activity, "News");
        // The news list has to load first; the wait ends once a share button exists, and the first
        // one found is tapped.
        Host.run(15000, () -> news.findViewById(com.brivalor.R.id.tritonApp_newsViewHolder_button_share) != null);
        assertEquals("City opens three new bike lanes downtown http://mobileapps.radiovendor.example/stdapp/news/1.html (via Alpha 101.5)",
                choose(activity, tap(news.findViewById(com.brivalor.R.id.tritonApp_newsViewHolder_button_share), "WhatsApp"), "WhatsApp")
                        .getStringExtra(Intent.EXTRA_TEXT));

        View podcasts = open(activity, "Podcasts");
        Host.run(15000, () -> podcasts.findViewById(com.brivalor.R.id.tritonApp_podcastViewHolder_button_share) != null);
        // The podcast share carries the media file's URL.
        assertEquals("Listen to Morning Drive: the bike lane debate from Alpha 101.5: http://mobileapps.radiovendor.example/stdapp/podcasts/episode2.mp3",
                choose(activity, tap(podcasts.findViewById(com.brivalor.R.id.tritonApp_podcastViewHolder_button_share), "WhatsApp"), "WhatsApp")
                        .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextsKeepToTheTargetRules() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        install("com.android.mms", "Messaging", "com.android.email", "Email");
        // Over the SMS length even in its short form: the store address goes instead.
        Bundle news = new Bundle();
        // Twenty copies of one word make a title too long for a text message even in the short
        // form.
        news.putString("Title", String.join(" ", Collections.nCopies(20, "Headline")));
        news.putParcelable("Uri", Uri.parse("http://mobileapps.radiovendor.example/stdapp/news/1.html"));
        activity.getMainWidget().showWidgetInDialog(ShareWidget.createShareNewsItem(news));
        assertEquals(STORE_URL, choose(activity, dialogWith("Messaging"), "Messaging").getStringExtra(Intent.EXTRA_TEXT));
        // A package named *.email gets the e-mail form; an album without artist leaves that placeholder empty.
        Bundle album = new Bundle();
        album.putString("Title", "Open Road");
        activity.getMainWidget().showWidgetInDialog(ShareWidget.createShareAlbumBundle(album));
        Intent email = choose(activity, dialogWith("Email"), "Email");
        assertEquals("message/rfc822", email.getType());
        // With no artist the subject keeps its " by " with nothing after it.
        assertEquals("Open Road by ", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void buttonStylesScreenShowsItsLayout() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        View screen = open(activity, "Button styles");
        assertEquals("Button styles", activity.getSupportActionBar().getTitle().toString());
        assertNotNull(text(screen, "Transparent"));
    }

    @Test
    public void allCapsViewsShowTheirLayoutTextInCapitals() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // tdAllCaps and the text go in the attributes; textOff is there for the toggle button,
        // which shows it while off.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tdAllCaps, "true")
                .addAttribute(android.R.attr.text, "Share it").addAttribute(android.R.attr.textOff, "Share it").build();
        List<String> texts = new ArrayList<>();
        for (TextView view : new TextView[] {new TdButton(activity, attrs), new TdCheckedTextView(activity, attrs),
                new TdCompoundButton(activity, attrs), new TdTextView(activity, attrs), new TdToggleButton(activity, attrs)}) {
            texts.add(view.getText().toString());
        }
        // All five views turn the same layout text into capitals.
        assertEquals(Collections.nCopies(5, "SHARE IT"), texts);
    }

    /** Installs share apps (package, label pairs) that take plain text, as a device has them. */
    static void install(String... apps) {
        // Each package and label pair becomes a ResolveInfo whose activity is the package plus
        // ".Share", registered for a default-category text/plain ACTION_SEND; an odd count of
        // arguments throws at apps[i + 1].
        for (int i = 0; i < apps.length; i += 2) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = apps[i];
            info.activityInfo.name = apps[i] + ".Share";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = apps[i];
            info.nonLocalizedLabel = apps[i + 1];
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").addCategory(Intent.CATEGORY_DEFAULT), info);
        }
    }

    /** Picks {@code label} in the drawer menu and returns the main widget's view. */
    private static View open(MainActivity activity, String label) {
        activity.openDrawerMenu();
        Host.run(300, null);
        // The menu comes from the MainMenuWidget fragment, and rows are built from its adapter, so
        // entries off screen are found too.
        AbsListView menu = ((MainMenuWidget) activity.getSupportFragmentManager().findFragmentByTag("MainMenuWidget")).getAbsListView();
        for (int i = 0; i < menu.getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (text(row, label) != null) {
                menu.performItemClick(row, i, menu.getItemIdAtPosition(i));
                Host.run(1000, null);
                return activity.findViewById(R.id.stdApp_main_viewGroup_widgetContainer);
            }
        }
        // No row shows the label: the test fails with the label as its message.
        throw new AssertionError(label);
    }

    /** Taps a share button and returns the share dialog once it lists {@code app}. */
    private static Dialog tap(View button, String app) {
        button.performClick();
        return dialogWith(app);
    }

    static Dialog dialogWith(String app) {
        // Waiting for the app's label and not just any dialog keeps an earlier dialog from being
        // taken for the share dialog.
        Host.run(10000, () -> ShadowDialog.getLatestDialog() != null
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses an app in the share dialog and returns the intent that starts it. */
    private static Intent choose(MainActivity activity, Dialog dialog, String app) {
        click(dialog.getWindow().getDecorView(), app);
        Host.run(300, null);
        // getNextStartedActivity removes the oldest started intent not yet read, so each call
        // returns the intent its own click started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void click(View root, String label) {
        View view = text(root, label);
        assertNotNull(label, view);
        Host.tap(view);
    }

    static View text(View root, String text) {
        return find(root, v -> v instanceof TextView && v.getVisibility() == View.VISIBLE && text.equals(((TextView) v).getText().toString()));
    }

    /**
     * Pre-order and depth-first: a view is tested before its children, and the first match wins.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
