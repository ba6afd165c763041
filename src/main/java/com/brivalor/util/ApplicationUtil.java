package com.brivalor.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

/**
 * ApplicationUtil contains methods for querying the application package information.
 */
public abstract class ApplicationUtil {
    private static final String TAG = ApplicationUtil.class.getSimpleName();


    /**
     * Get the application package.
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }


    /**
     * Get the application name (package label).
     */
    public static String getName(Context context) {
        // Returns null when there is no ApplicationInfo, or when the lookup throws and Assert.fail
        // returns.
        String appName = null;
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo != null) {
                appName = context.getPackageManager().getApplicationLabel(appInfo).toString();
            }
        } catch (Exception e) {
            Assert.fail(e);
        }
        return appName;
    }


    /**
     * Get the application locale specified in the utilLib_appLocale ressource file.
     */
    public static Locale getAppLocale(Context context) {
        String langCode = context.getResources().getString(R.string.utilLib_appLocale);
        // A missing or empty resource falls back to "EN". Locale lowercases the language, so the
        // result is "en".
        if (StringUtil.isNullOrEmpty(langCode)) {
            langCode = "EN";
        }
        return new Locale(langCode);
    }


    /**
     * Get the application theme resource ID.
     */
    public static int getTheme(Context context) {
        // 0 is returned when no theme is set or when the lookup fails.
        int theme = 0;
        try {
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo;
            theme = appInfo.theme;
        } catch (Exception e) {
            Assert.fail(e);
        }
        return theme;
    }


    /**
     * Get the application icon.
     */
    public static Drawable getIcon(Context context) {
        Drawable icon = null;
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            if (appInfo != null) {
                icon = context.getPackageManager().getApplicationIcon(appInfo);
            }
        } catch (Exception e) {
            Assert.fail(e);
        }
        return icon;
    }


    /**
     * Get the application's version. (Eg : 1.2.3)
     */
    public static String getVersion(Context context) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Assert.fail(e);
        }
        return versionName;
    }


    /**
     * Get the application's version code.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Assert.fail(e);
        }
        return versionCode;
    }


    /**
     * Get the launcher activity info.
     */
    public static ActivityInfo getLauncherActivityInfo(Context context) {
        String currentPackage = context.getPackageName();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Scans every launcher activity on the device and returns the first one whose package is
        // this app. Returns null when none match.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(launcherIntent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            ActivityInfo ai = resolveInfo.activityInfo;
            if (ai.packageName.equals(currentPackage)) {
                return ai;
            }
        }

        Assert.fail();

        return null;
    }


    /**
     * Take screen shots.
     * This function is testing only
     * ex : ApplicationUtil.takeScreenShots(<Current View>, <view>, <AppVersion>);
     *
     * @param currentView    your current activity view. ex : sRootView
     * @param folderName     name of the folder your screen shot will be stored
     * @param screenshotName name of the file your screen shot will be stored
     */
    public static void takeScreenShots(View currentView, String folderName, String screenshotName) {
        if (currentView != null) {
            try {
                // The drawing cache is turned on only long enough to copy it into a separate
                // bitmap, which is still used after the cache is disabled.
                currentView.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(currentView.getDrawingCache());
                currentView.setDrawingCacheEnabled(false);

                // mkdir creates only the last folder, so the result is <external
                // cache>/<folderName>/<screenshotName>.png. For example, "1.2.3" and "home" give
                // .../1.2.3/home.png.
                String externalStr = currentView.getContext().getExternalCacheDir().getAbsolutePath();

                String folderPath = externalStr + File.separator + folderName;

                File folder = new File(folderPath);

                if (!folder.exists())
                    folder.mkdir();
                String filePath = folderPath + File.separator + screenshotName + ".png";
                FileOutputStream fout = new FileOutputStream(new File(filePath));
                // PNG is lossless, so the quality value 90 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
                fout.flush();
                fout.close();

            } catch (Exception e) {
                Assert.fail(e);
            }
        }
    }


    /**
     * Get the application store. (Google Play, Amazon Appstore, Etc).
     * If the installer is not known, it returns Amazon Appstore on Amazon devices
     * and Google Play otherwise.
     */
    public static int getAppStore(Context context) {
        int appStore = AppStore.GOOGLE_PLAY;

        // The installer is null when the system records none for this package.
        String installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (installerPackage != null) {
            // Only the prefix is checked. Any installer under "com.android" counts as Google Play,
            // and any under "com.amazon" counts as Amazon Appstore.
            if (installerPackage.startsWith("com.android")) {
                return AppStore.GOOGLE_PLAY;
            } else if (installerPackage.startsWith("com.amazon")) {
                return AppStore.AMAZON_APPSTORE;
            } else {
                // An unknown installer does not return here. It falls through to the manufacturer
                // check.
                Log.e(TAG, "Unknown app store: " + installerPackage);
            }
        }

        // On a device whose manufacturer is not Amazon, the Google Play default is kept and
        // logged.
        if (Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
            appStore = AppStore.AMAZON_APPSTORE;
        }
        else {
            Log.e(TAG, "Unknown app store");
        }

        return appStore;
    }


    /**
     * Return the app URI used to display the current application on the
     * store. (Returns the website URI if AppStore is not supported).
     */
    public static Uri getAppStoreAppUri(Context context) {
        Uri appUri;
        // Only Google Play has a store-app URI here. Amazon falls back to the website URI, which
        // calls getAppStore a second time.
        switch (getAppStore(context)) {
            case AppStore.GOOGLE_PLAY:
                appUri = Uri.parse("market://details?id=" + getPackageName(context));
                break;
            default:
                appUri = getAppStoreWebsiteUri(context);
                break;
        }

        return appUri;
    }


    /**
     * Get the app URI used to display the current application on the
     * store web site.
     *
     * Supported AppStore : Google Play, Amazon Appstore
     */
    public static Uri getAppStoreWebsiteUri(Context context) {
        Uri appUri;

        int appStore = getAppStore(context);
        switch (appStore) {
            case AppStore.GOOGLE_PLAY:
                appUri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName(context));
                break;
            case AppStore.AMAZON_APPSTORE:
                appUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName(context));
                break;
            // getAppStore returns only the two constants, so this branch is never reached by the
            // calls in this class.
            default:
                appUri = null;
                Assert.failUnhandledValue(TAG, appToString(appStore));
                break;
        }

        return appUri;
    }


    /**
     * App stores
     */
    public static interface AppStore {
        /**
         * These values are matched in switch statements in this class. A new store needs a case in
         * appToString and in both URI methods.
         */
        public static final int GOOGLE_PLAY = 0;
        public static final int AMAZON_APPSTORE = 1;
    }


    /**
     * Convert an app store value to a string.
     */
    public static String appToString(int type) {
        String str;
        switch (type) {
            case AppStore.GOOGLE_PLAY:
                str = "Google play";
                break;
            case AppStore.AMAZON_APPSTORE:
                str = "Amazon Appstore";
                break;
            default:
                str = "unknown";
        }
        return str;
    }
}
