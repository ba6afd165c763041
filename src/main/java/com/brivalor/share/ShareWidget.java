/*
 * Lists the apps that can receive a plain-text send and hands the chosen one a message built from
 * localized templates. onCreate reads the share type and the item bundle from the fragment
 * arguments. refreshListData runs FetchAppListTask off the main thread; it queries the package
 * manager, sorts the results by label, drops ignored packages and passes the rest to setItems,
 * each wrapped in a bundle under "ResolveInfo". A click picks one of three launch paths by package
 * name: Facebook goes through FacebookActivity with message, picture and link extras, email apps
 * get an HTML body and a subject, and every other app gets plain text shortened to fit a per-app
 * length limit. getFormattedText fills the template placeholders from the app, the selected
 * station and the share item, and an enclosing WidgetDialogFragment is dismissed after launch.
 */
package com.brivalor.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.BundleListWidget;
import com.brivalor.MainActivity;
import com.brivalor.R;
import com.brivalor.WidgetDialogFragment;
import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.adapter.ResolveInfoAdapter;
import com.brivalor.data.ImageBundle;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.viewholder.ResolveInfoViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * This widget is used to display and manage the different ways to share an item.
 */
public abstract class ShareWidget extends BundleListWidget {
    /**
     * Matched with startsWith against package names; matching apps are left out of the list.
     */
    public static final String[] IGNORED_PACKAGES = {"com.dropbox.android", "com.google.android.googlequicksearchbox", "com.google.android.apps.translate"};
    /**
     * Prefixes that getMaxMessageLength limits to 140 characters; because matching uses
     * startsWith, each entry also matches any longer name that begins with it.
     */
    public static final String[] TWITTER_PACKAGES = {"com.twitter.", "com.handmark.tweetcaster.", "com.levelup.touiteur.", "com.seesmic.ui.Composer", "com.tweetdeck.", "com.twidroid.", "jp.r246.twicca."};
    public static final String[] SMS_PACKAGES = {"com.android.mms"};
    /**
     * Packages treated as email clients in addition to those that isEmailPackage detects by an
     * email segment in the name.
     */
    public static final String[] EMAIL_PACKAGES = {"com.google.android.gm"};

    /**
     * Selects which string templates and placeholders getFormattedText and the three launch
     * methods use.
     */
    public static enum ShareType {ALBUM, APPLICATION, MEDIA_SONG, NEWS, PODCAST}

    /**
     * Filled lazily by getFormattedText on first use and reused after that, like mAppStoreUrl.
     */
    private String mAppName;
    private String mAppStoreUrl;
    private Bundle mShareBundle;
    private ShareType mShareType;
    /**
     * The latest list-loading task, kept so it can be cancelled on refresh and when the view is
     * destroyed.
     */
    private FetchAppListTask mFetchAppListTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // The fragment must be created with arguments holding a ShareType under "ShareType";
        // "ShareItem" may be absent.
        mShareType = (ShareType) args.getSerializable("ShareType");
        mShareBundle = args.getBundle("ShareItem");

        // We can't share nothing, so modify the share type in this case.
        if (mShareBundle == null)
            mShareType = ShareType.APPLICATION;
    }

    @Override
    protected void refreshListData() {
        // An earlier task still running is cancelled, so only the latest one sets the items. That
        // is the one onDestroyView cancels.
        if (mFetchAppListTask != null) {
            // cancel(true) also interrupts the worker thread, and AsyncTask never calls
            // onPostExecute for a cancelled task, so only the newest list reaches setItems.
            mFetchAppListTask.cancel(true);
        }
        mFetchAppListTask = new FetchAppListTask();
        mFetchAppListTask.execute();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a late result from reaching setItems after the view is gone; the
        // field is cleared so refreshListData does not cancel the task again.
        if (mFetchAppListTask != null) {
            mFetchAppListTask.cancel(true);
            mFetchAppListTask = null;
        }
        super.onDestroyView();
    }

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        // The adapter displays the ResolveInfo bundles built by FetchAppListTask.
        return new ResolveInfoAdapter(context, resource, bundleList);
    }

    @Override
    public void onListItemClick(AbsListView listView, View view, int idx, Bundle bundle) {
        // The row's view holder carries the bundle built in FetchAppListTask, so its "ResolveInfo"
        // entry is the app for this row; the bundle parameter is not read.
        final ResolveInfoViewHolder viewHolder = (ResolveInfoViewHolder) view.getTag();
        final ResolveInfo resolveInfo = viewHolder.getBundle().getParcelable("ResolveInfo");

        launchSharingApp(resolveInfo);
        // Runs after the app is launched; dismissAllowingStateLoss lets the dismissal go through
        // even if the host's state has already been saved.
        dismissDialog();
    }

    @Override
    protected int getLabelId() {
        return R.string.tritonApp_share_label;
    }

    private void dismissDialog() {
        final Fragment parentFragment = getParentFragment();
        // Only a WidgetDialogFragment parent is dismissed; any other parent, or none, leaves the
        // widget shown.
        if (parentFragment != null) {
            if (parentFragment instanceof WidgetDialogFragment) {
                ((WidgetDialogFragment) parentFragment).dismissAllowingStateLoss();
            }
        }
    }

    private static String getPackageName(ResolveInfo resolveInfo) {
        return resolveInfo.activityInfo.applicationInfo.packageName;
    }

    private void launchSharingApp(ResolveInfo resolveInfo) {
        // Package name
        final String packageName = resolveInfo.activityInfo.applicationInfo.packageName;

        // Launch a Facebook intent?
        if (packageName.startsWith("com.facebook.katana")) {
            // Facebook apps are not sent the share directly; launchFacebookIntent redirects it to
            // FacebookActivity.
            launchFacebookIntent(resolveInfo);
        }
        // If it's an email app
        else if (isEmailPackage(packageName)) {
            // Email clients get a subject and an HTML body instead of the plain text other apps
            // receive.
            launchHtmlIntent(resolveInfo);
        } else {
            launchPlainTextIntent(resolveInfo);
        }
    }

    private static boolean isIgnoredApp(ResolveInfo resolveInfo) {
        final String packageName = getPackageName(resolveInfo);

        for (String appPackage : IGNORED_PACKAGES) {
            if (packageName.startsWith(appPackage))
                return true;
        }
        return false;
    }

    private boolean isEmailPackage(String packageName) {
        for (String appPackage : EMAIL_PACKAGES) {
            if (packageName.startsWith(appPackage))
                return true;
        }
        // For example, "com.android.email" ends with ".email" and "org.x.email.app" contains
        // ".email.", while "com.android.emailx" matches neither.
        return (packageName.contains(".email.") || packageName.endsWith(".email"));
    }

    /**
     * Replace keys in the text by their values
     */
    private String getFormattedText(int stringId) {
        // Together with mAppStoreUrl, this is looked up once and cached for later calls.
        if (mAppName == null)
            mAppName = ApplicationUtil.getName(getActivity());

        if (mAppStoreUrl == null)
            mAppStoreUrl = ApplicationUtil.getAppStoreWebsiteUri(getActivity()).toString();

        // The host activity must be a MainActivity with a selected station, whose "Name" fills
        // [STATION_NAME].
        Bundle station = ((MainActivity) getActivity()).getSelectedStation();

        String text = getResources().getString(stringId);

        // Common keys
        text = text.replace("[OS_NAME]", "Android");
        text = text.replace("[APP_NAME]", mAppName);
        text = text.replace("[APP_URL]", mAppStoreUrl);
        // String.replace swaps every occurrence, and a template without a given key is left
        // unchanged.
        text = text.replace("[STATION_NAME]", station.getString("Name"));

        switch (mShareType) {
            case ALBUM:
                // With no MainArtist bundle the artist is "", so the placeholder becomes empty
                // rather than staying literal.
                String mainArtistName = "";
                Bundle artistBundle = mShareBundle.getBundle("MainArtist");
                if (artistBundle != null) {
                    mainArtistName = getBundleString(artistBundle, "Name");
                    if (mainArtistName == null)
                        mainArtistName = "";
                }
                text = text.replace("[ALBUM_TITLE]", getBundleString(mShareBundle, "Title")).replace("[ARTIST_NAME]", mainArtistName);
                break;
            // onCreate also forces this branch when no ShareItem was passed; mShareBundle may then
            // be null and is not read here.
            case APPLICATION:
                // Application text does not have any custom key such as the media name.
                break;
            case MEDIA_SONG:
                mainArtistName = "";
                artistBundle = mShareBundle.getBundle("MainArtist");
                if (artistBundle != null) {
                    mainArtistName = getBundleString(artistBundle, "Name");
                    if (mainArtistName == null)
                        mainArtistName = "";
                }
                text = text.replace("[MEDIA_TITLE]", getBundleString(mShareBundle, "Title")).replace("[ARTIST_NAME]", mainArtistName);
                break;
            case NEWS:
                text = text.replace("[NEWS_TITLE]", getBundleString(mShareBundle, "Title"));
                // getBundleUriStr turns a missing Uri into "".
                text = text.replace("[NEWS_URL]", getBundleUriStr(mShareBundle, "Uri"));
                break;
            case PODCAST:
                text = text.replace("[PODCAST_TITLE]", getBundleString(mShareBundle, "Title"));
                text = text.replace("[PODCAST_URL]", getBundleUriStr(mShareBundle, "MediaUri"));
                break;
            default:
                Assert.failUnhandledValue(getTag(), mShareType);
        }
        return text;
    }

    /*
     * Start a plain text intent that will be send to any app that support it (SMS, Twitter, etc).
     */
    private void launchPlainTextIntent(ResolveInfo resolveInfo) {
        String text = null;
        String textShort = null;

        switch (mShareType) {
            case ALBUM:
                text = getFormattedText(R.string.tritonApp_share_album_message_text);
                textShort = getFormattedText(R.string.tritonApp_share_album_message_text_short);
                break;
            case APPLICATION:
                text = getFormattedText(R.string.tritonApp_share_app_message_text);
                textShort = getFormattedText(R.string.tritonApp_share_app_message_text_short);
                break;
            case MEDIA_SONG:
                text = getFormattedText(R.string.tritonApp_share_media_song_message_text);
                textShort = getFormattedText(R.string.tritonApp_share_media_song_message_text_short);
                break;
            case NEWS:
                text = getFormattedText(R.string.tritonApp_share_news_message_text);
                textShort = getFormattedText(R.string.tritonApp_share_news_message_text_short);
                break;
            case PODCAST:
                text = getFormattedText(R.string.tritonApp_share_podcast_message_text);
                textShort = getFormattedText(R.string.tritonApp_share_podcast_message_text_short);
                break;
            default:
                Assert.failUnhandledValue(getTag(), mShareType);
        }

        // Check if the text have to be shorten
        final String packageName = getPackageName(resolveInfo);
        // For example, package "com.twitter.android" matches a Twitter prefix and gets 140, while
        // any unlisted app gets Integer.MAX_VALUE and is never shortened.
        int maxMessageLength = getMaxMessageLength(packageName);

        // Message too long?
        if (text.length() > maxMessageLength) {
            // Use the short version.
            text = textShort;

            // If it's still too long
            if (text.length() > maxMessageLength) {
                // Fall back to the App Store URL.
                text = ApplicationUtil.getAppStoreWebsiteUri(getActivity()).toString();

                // If the App Store URL is also too long, at least provide the app name.
                if (text.length() > maxMessageLength)
                    text = ApplicationUtil.getName(getActivity());
            }
        }

        // Intent initialization
        final Intent intent = createShareIntent(resolveInfo);
        // createShareIntent already set the type to text/plain, which suits these apps.
        intent.putExtra(Intent.EXTRA_TEXT, text);
        getActivity().startActivity(intent);
    }

    /*
     * Start a HTML intent that can be used by most email client to create a custom email.
     */
    private void launchHtmlIntent(ResolveInfo resolveInfo) {
        String subject = null;
        String message = null;

        switch (mShareType) {
            case ALBUM:
                subject = getFormattedText(R.string.tritonApp_share_album_subject);
                message = getFormattedText(R.string.tritonApp_share_album_message_html);
                break;
            case APPLICATION:
                subject = getFormattedText(R.string.tritonApp_share_app_subject);
                message = getFormattedText(R.string.tritonApp_share_app_message_html);
                break;
            case MEDIA_SONG:
                subject = getFormattedText(R.string.tritonApp_share_media_song_subject);
                message = getFormattedText(R.string.tritonApp_share_media_song_message_html);
                break;
            case NEWS:
                subject = getFormattedText(R.string.tritonApp_share_news_subject);
                message = getFormattedText(R.string.tritonApp_share_news_message_html);
                break;
            case PODCAST:
                subject = getFormattedText(R.string.tritonApp_share_podcast_subject);
                message = getFormattedText(R.string.tritonApp_share_podcast_message_html);
                break;
            default:
                Assert.failUnhandledValue(getTag(), mShareType);
        }

        // Intent initialization
        final Intent intent = createShareIntent(resolveInfo);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Html.fromHtml converts the HTML template into styled text for the email body.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
        // This replaces the text/plain type set by createShareIntent.
        intent.setType("message/rfc822");
        getActivity().startActivity(intent);
    }

    private static Uri getFacebookImageUri(Bundle imageBundle) {
        // Takes whatever variant ImageBundle chooses for a 480-pixel width; when none is found,
        // the result is null and the caller falls back to the app-config image.
        final Bundle imageVariant = ImageBundle.getImageVariantFromWidth(imageBundle, 480);
        return (imageVariant != null ? (Uri) imageVariant.getParcelable("Uri") : null);
    }

    /*
     * Start a Facebook intent  handled by the FacebookActivity.
     */
    private void launchFacebookIntent(final ResolveInfo resolveInfo) {
        final Activity activity = getActivity();
        String message = null;
        Uri imageUri = null;
        Uri linkUri = null;

        switch (mShareType) {
            case ALBUM:
                final Bundle imageBundle = mShareBundle.getBundle("Image");
                imageUri = getFacebookImageUri(imageBundle);
                message = getFormattedText(R.string.tritonApp_share_album_message_text);
                break;
            case APPLICATION:
                message = getFormattedText(R.string.tritonApp_share_app_message_text);
                break;
            case MEDIA_SONG:
                final Bundle songImageBundle = mShareBundle.getBundle("Image");
                imageUri = getFacebookImageUri(songImageBundle);
                message = getFormattedText(R.string.tritonApp_share_media_song_message_text);
                break;
            case NEWS:
                final Bundle newsImageBundle = mShareBundle.getBundle("Image");
                imageUri = getFacebookImageUri(newsImageBundle);
                linkUri = mShareBundle.getParcelable("Uri");
                message = getFormattedText(R.string.tritonApp_share_news_message_text);
                break;
            case PODCAST:
                final Bundle podcastImageBundle = mShareBundle.getBundle("Image");
                imageUri = getFacebookImageUri(podcastImageBundle);
                linkUri = mShareBundle.getParcelable("MediaUri");
                message = getFormattedText(R.string.tritonApp_share_podcast_message_text);
                break;
            default:
                Assert.failUnhandledValue(getTag(), mShareType);
        }

        // Set default values when not specified
        if (linkUri == null) {
            linkUri = ApplicationUtil.getAppStoreWebsiteUri(activity);
        }
        if (imageUri == null) {
            // The image comes from the host's app configuration when the item has none; this again
            // requires the host to be a MainActivity.
            Bundle imageBundle = ((MainActivity) getActivity()).getAppConfig().getBundle("Image");
            imageUri = getFacebookImageUri(imageBundle);
        }

        // Intent initialization
        Intent intent = createShareIntent(resolveInfo);
        // FacebookActivity reads "message" as the status text and sends every extra, including
        // picture and link, as request parameters.
        intent.putExtra("message", message);
        if (imageUri != null)
            intent.putExtra("picture", imageUri.toString());
        if (linkUri != null)
            intent.putExtra("link", linkUri.toString());
        // This replaces the Facebook component set by createShareIntent, so the chosen Facebook
        // entry only selects this path and FacebookActivity does the posting.
        intent.setComponent(new ComponentName(activity, FacebookActivity.class));

        activity.startActivity(intent);
    }

    private static Intent createShareIntent(ResolveInfo resolveInfo) {
        // An explicit component built from the chosen ResolveInfo, so the send goes straight to
        // that activity without a chooser.
        final ComponentName componentName = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // setFlags replaces all flags; with this one, the launched app's activity is cleared from
        // the task when the task is reset.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setComponent(componentName);
        return intent;
    }

    private static String getBundleString(Bundle bundle, String key) {
        // Never returns null: a missing key or a null value gives "".
        String value = bundle.getString(key);
        if (value == null)
            value = "";
        return value;
    }

    private static String getBundleUriStr(Bundle bundle, String key) {
        final Uri uri = bundle.getParcelable(key);
        return (uri == null ? "" : uri.toString());
    }

    /**
     * The limit is chosen by package prefix; both the Twitter and SMS lists give 140.
     */
    private static int getMaxMessageLength(String packageName) {
        // Twitter app
        for (String appPackage : TWITTER_PACKAGES) {
            if (packageName.startsWith(appPackage)) {
                return 140;
            }
        }

        // SMS app
        for (String appPackage : SMS_PACKAGES) {
            if (packageName.startsWith(appPackage)) {
                return 140;
            }
        }

        // Unlimited length
        return Integer.MAX_VALUE;
    }

    /**
     * As an inner class it calls getActivity() on the background thread, so it relies on the
     * fragment still being attached while it runs.
     */
    class FetchAppListTask extends AsyncTask<Void, Void, ArrayList<Bundle>> {
        @Override
        protected ArrayList<Bundle> doInBackground(Void... arg) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Together with MATCH_DEFAULT_ONLY, this lists the activities that accept an implicit
            // plain-text send, the same action and type createShareIntent later uses.
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            PackageManager packageManager = getActivity().getPackageManager();
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Sorted by each app's visible label, so the list appears in alphabetical order.
            Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(packageManager));

            final ArrayList<Bundle> resolveInfoBundleList = new ArrayList<>();
            for (ResolveInfo resolveInfo : resolveInfoList) {
                if (!isIgnoredApp(resolveInfo)) {
                    final Bundle resolveInfoBundle = new Bundle();
                    resolveInfoBundle.putParcelable("ResolveInfo", resolveInfo);
                    resolveInfoBundleList.add(resolveInfoBundle);
                }

                // Task interrupted?
                if (isCancelled())
                    break;
            }

            // A cancelled scan returns a partial list, but since onPostExecute is skipped for
            // cancelled tasks it is never shown.
            return resolveInfoBundleList;
        }

        @Override
        protected void onPostExecute(ArrayList<Bundle> resolveInfoBundleList) {
            // Runs on the main thread and hands the filtered list to the widget as its items.
            setItems(resolveInfoBundleList);
        }
    }
}
