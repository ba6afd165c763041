/*
 * Shows the privacy policy page in a WebView inside an alert dialog, with optional accept and
 * decline buttons, and records acceptance for each policy version. isPrivacyPolicyAccepted
 * compares the version saved in preferences with the config's current version. Accepting saves the
 * current version, so a new version in the config makes the check false again. The hosting
 * activity must be a MainActivity.
 */
package com.brivalor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivalor.MainActivity;
import com.brivalor.R;
import com.brivalor.util.StringUtil;

public class PrivacyPolicyDialog extends DialogFragment {
    /**
     * False when no version was saved. Otherwise the saved and current versions must match
     * exactly: saved "2" with config "3" gives false. getAppConfig must not return null here.
     */
    public static boolean isPrivacyPolicyAccepted(MainActivity mainActivity) {
        boolean accepted = false;

        SharedPreferences prefs = mainActivity.getSharedPreferences("PrivacyPolicyDialog", Activity.MODE_PRIVATE);
        String savedPolicyVersion = prefs.getString("PrivacyPolicyVersion", null);
        if (savedPolicyVersion != null) {
            String currentPrivacyPolicyVersion = mainActivity.getAppConfig().getString("PrivacyPolicyVersion");
            accepted = savedPolicyVersion.equals(currentPrivacyPolicyVersion);
        }

        return accepted;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast throws ClassCastException if the dialog is hosted by any other activity.
        MainActivity mainActivity = (MainActivity) getActivity();
        Bundle appConfig = mainActivity.getAppConfig();

        // Get the PrivacyPolicy URL with the language included
        String privacyPolicyUrl = AppConfigBundle.getLocalizedPrivacyPolicyUrl(appConfig);

        // Load embedded web browser
        WebView webView = new WebView(mainActivity);

        // Load the privacy policy page
        webView.loadUrl(privacyPolicyUrl);

        // A link tapped inside the page opens an external ACTION_VIEW activity. Returning true
        // keeps the WebView from loading it itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
                return true;
            }
        });

        // Create the dialog box
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mainActivity);
        alertBuilder.setTitle(R.string.tritonApp_privacyPolicy_label);
        alertBuilder.setView(webView);

        // Accept / Decline buttons
        // =========================

        // If the arguments exist
        Bundle args = getArguments();
        // Without arguments, or with DisplayAcceptDecline false, the dialog has no buttons and
        // only shows the page.
        if (args != null) {
            // If the buttons must be visible
            boolean displayAcceptDecline = args.getBoolean("DisplayAcceptDecline");
            if (displayAcceptDecline) {
                alertBuilder.setPositiveButton(R.string.tritonApp_common_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity mainActivity = (MainActivity) getActivity();

                        // Get the Privacy Policy version
                        String privacyPolicyVersion = null;
                        Bundle appConfig = mainActivity.getAppConfig();
                        if (appConfig != null) {
                            privacyPolicyVersion = appConfig.getString("PrivacyPolicyVersion");
                        }

                        // A missing config or an empty version saves "unknown", matching the
                        // placeholder the config holds after normalization.
                        if (StringUtil.isNullOrEmpty(privacyPolicyVersion)) {
                            // Same placeholder as AppConfigBundle.normalize, so the saved value
                            // matches the config in isPrivacyPolicyAccepted.
                            privacyPolicyVersion = "unknown";
                        }

                        // Save the privacy policy version
                        SharedPreferences prefs = mainActivity.getSharedPreferences("PrivacyPolicyDialog", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putString("PrivacyPolicyVersion", privacyPolicyVersion);
                        // commit writes to storage synchronously before the activity is notified.
                        prefEditor.commit();

                        // Notify the main activity
                        mainActivity.onPrivacyPolicyAccepted();
                    }
                });

                alertBuilder.setNegativeButton(R.string.tritonApp_common_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining saves nothing, so isPrivacyPolicyAccepted still returns false
                        // on the next check.
                        getActivity().finish();
                    }
                });
            }
        }

        return alertBuilder.create();
    }
}
