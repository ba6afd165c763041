/*
 * Fills in defaults in an application configuration Bundle and derives a language-specific privacy
 * policy URL from it. normalize tags the bundle with its type and adds a default image, a privacy
 * policy URL template, a version placeholder and a provisioning URI wherever they are absent. It
 * then copies the provisioning URI into every station bundle. getLocalizedPrivacyPolicyUrl reads
 * the template that normalize guarantees and fills in a language code.
 */
package com.brivalor.app;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.ImageBundle;
import com.brivalor.data.TdBundle;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Locale;

public abstract class AppConfigBundle extends TdBundle {
    public static final Uri DEFAULT_PROVISIONING_URI = Uri.parse("http://playerservices.radiovendor.example/api/livestream");
    private static final Uri DEFAULT_IMAGE_URI = Uri.parse("http://mobileapps.radiovendor.example/android/config/Vendor/StdApp/res/ic_launcher.png");
    private static final String TAG = AppConfigBundle.class.getName();


    /**
     * Get the PrivacyPolicy URL.
     *
     * @param appCfg The application configuration
     * @return The PrivacyPolicy URL
     */
    public static String getLocalizedPrivacyPolicyUrl(Bundle appCfg) {
        // Stays null when the config is null or its PrivacyPolicyUri is missing or empty.
        String localizedUrl = null;

        if (appCfg != null) {
            String url = appCfg.getString("PrivacyPolicyUri");
            if (!StringUtil.isNullOrEmpty(url)) {
                String lang = Locale.getDefault().getLanguage();
                // Only Spanish is kept as is; every other language falls back to "en". For
                // example, "fr" becomes "en" and "es" stays "es".
                if (!"es".equals(lang))
                    lang = "en";
                // The stored value is a format template, so its %s becomes the language code,
                // turning a name ending in _%s.html into one ending in _en.html.
                localizedUrl = String.format(url, lang);
            }
        }

        return localizedUrl;
    }


    /**
     * Makes sure that the application configuration is complete.
     *
     * @param appCfg Application configuration
     */
    public static void normalize(Bundle appCfg) {
        // appCfg must not be null, since it is written to at once.
        appCfg.putString("BundleType", TAG);

        // Image
        if (!appCfg.containsKey("Image")) {
            // Create the image bundle
            Bundle imageBundle = new Bundle();
            // The default image bundle holds a single variant that points at the default image
            // URI.
            Bundle imageVariant = new Bundle();
            imageVariant.putParcelable("Uri", DEFAULT_IMAGE_URI);
            ImageBundle.addImageVariant(imageBundle, imageVariant);

            // Insert the image bundle
            appCfg.putBundle("Image", imageBundle);
        }

        // Privacy Policy URL
        if (!appCfg.containsKey("PrivacyPolicyUri")) {
            // The %s placeholder is filled later by getLocalizedPrivacyPolicyUrl.
            String privacyPolicy = "http://mobileapps.media.radiovendor.example/privacy_policy/privacy_policy_%s.html";
            appCfg.putString("PrivacyPolicyUri", privacyPolicy);
        }

        // Privacy Policy version
        String privacyPolicyVersion = appCfg.getString("PrivacyPolicyVersion");
        // Both a missing and an empty version become "unknown", the same placeholder that
        // PrivacyPolicyDialog saves on accept.
        if (StringUtil.isNullOrEmpty(privacyPolicyVersion)) {
            appCfg.putString("PrivacyPolicyVersion", "unknown");
        }

        // Provisioning, handed on to the player with each station
        if (!appCfg.containsKey("ProvisioningUri")) {
            appCfg.putParcelable("ProvisioningUri", DEFAULT_PROVISIONING_URI);
        }
        // This runs after the default is inserted, so each station gets the config's URI or the
        // default one, overwriting any URI the station had. A missing list skips the loop.
        ArrayList<Bundle> stations = appCfg.getParcelableArrayList("Stations");
        for (int i = 0; stations != null && i < stations.size(); i++) {
            stations.get(i).putParcelable("ProvisioningUri", appCfg.getParcelable("ProvisioningUri"));
        }
    }
}
