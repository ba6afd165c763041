package com.brivalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivalor.app.PrivacyPolicyDialog;
import com.brivalor.util.ApplicationUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Abstract implementation of the About Widget.
 */
public abstract class AboutWidget extends Widget {

    // Click count required to show the take screenshots dialog.
    private final int APPVERSION_VIEW_CLICK_COUNT = 6;

    // The app version view should be clicked in a 5 seconds interval.
    // Otherwise the count is reset.
    private final long MAXIMUM_CLICKS_TIME_INTERVAL = 5000;

    // Click management
    private long              mAppVersionFirstClickTime;
    /**
     * Clicks since the first one of the current window. Reset to 0 after the dialog is shown, or
     * when a click finds the window expired.
     */
    private int               mAppVersionClickCount;

    /**
     * Initializes the UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Share application button
        View shareApplicationBtn = view.findViewById(R.id.tritonApp_about_button_shareApp);
        // Every view here is optional. A layout without this id simply gets no button and no
        // handler.
        if (shareApplicationBtn != null) {
            shareApplicationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onShareAppClick();
                }
            });
        }

        // Rate application button
        View rateApplicationBtn = view.findViewById(R.id.tritonApp_about_button_rateApp);
        if (rateApplicationBtn != null) {
            rateApplicationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRateAppClick();
                }
            });
        }

        // App version
        final TextView appVersionTextView = (TextView) view.findViewById(R.id.tritonApp_about_textView_appVersion);
        if (appVersionTextView != null) {
            // This is only a placeholder. The first click always stamps the real time before any
            // interval is computed.
            mAppVersionFirstClickTime = Long.MIN_VALUE;

            String appVersionStr = getResources().getString(R.string.tritonApp_about_appVersion);
            appVersionStr += " " + ApplicationUtil.getVersion(view.getContext());
            appVersionTextView.setText(appVersionStr);
            appVersionTextView.setClickable(true);
            appVersionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAppVersionClick();
                }
            });
        }

        // Privacy policy button
        View privacyPolicyBtn = view.findViewById(R.id.tritonApp_about_button_privacyPolicy);
        if (privacyPolicyBtn != null) {
            privacyPolicyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPrivacyPolicyClick();
                }
            });
        }

        // Open source licenses button
        View openSourceLicensesBtn = view.findViewById(R.id.tritonApp_about_button_openSourceLicenses);
        if (openSourceLicensesBtn != null) {
            // createLicenses() is called again on click, so the list shown then is rebuilt rather
            // than this one. The button is hidden when it returns null or an empty list.
            ArrayList<Bundle> licenceList = createLicenses();
            if (licenceList != null && licenceList.isEmpty() == false) {
                openSourceLicensesBtn.setVisibility(View.VISIBLE);
                openSourceLicensesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onOpenSourceLicensesClick();
                    }
                });
            } else {
                openSourceLicensesBtn.setVisibility(View.GONE);
            }
        }

        // Copyright notice
        TextView copyrightTextView = (TextView) view.findViewById(R.id.tritonApp_about_textView_copyright);
        if (copyrightTextView != null) {
            String copyrightStr = getResources().getString(R.string.tritonApp_copyright_symbol);
            // The year comes from the device clock when the view is created. It is appended right
            // after the symbol, with no space.
            copyrightStr += Calendar.getInstance().get(Calendar.YEAR);
            copyrightStr += " " + getResources().getString(R.string.tritonApp_about_copyrightBrivaLor);
            copyrightTextView.setText(copyrightStr);
            copyrightTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCopyrightClick();
                }
            });
        }
        
        // Rovi Copyright
        View roviViewGroup = view.findViewById(R.id.tritonApp_about_viewGroup_roviCopyright);
        // The hosting activity must be a MainActivity or this cast throws. With no selected
        // station, the Rovi group keeps its layout visibility.
        Bundle station = ((MainActivity) getActivity()).getSelectedStation();
        if(roviViewGroup != null && station != null) {
            boolean hasNPE = station.getBoolean("HasNpe", false);
            roviViewGroup.setVisibility(hasNPE ? View.VISIBLE : View.GONE);

            if(hasNPE) {
                TextView tvCopyright = (TextView) view.findViewById(R.id.tritonApp_about_textView_roviCopyright);
                if(tvCopyright != null) {
                    //Format Rovi Copyright string
                    String value = getResources().getString(R.string.tritonApp_about_rovi_copyright);
                    if(value != null) {
                        value = value.replace("[COPYRIGHT YEAR]", getResources().getString(R.string.tritonApp_copyright_symbol) + Calendar.getInstance().get(Calendar.YEAR));
                        tvCopyright.setText(value);
                    }
                }
            }
        }
        return view;
    }

    @Override
    protected int getLabelId() {
        return R.string.tritonApp_about_label;
    }

    /**
     * Creates the list of libraries with their licenses.
     * @return List of library with their license. Can be null.
     */
    protected abstract ArrayList<Bundle> createLicenses();

    /**
     * Executed when the user clicks on the "Open Source Licenses" button.
     */
    protected void onOpenSourceLicensesClick() {

        Bundle licenseListWidgetBundle = new Bundle();
        licenseListWidgetBundle.putString("Class", LicenseListWidget.class.getName());
        licenseListWidgetBundle.putInt("Label", R.string.tritonApp_about_openSourceLicenses);
        // A fresh list from createLicenses() is passed under "Bundles", the key BundleListWidget
        // reads its items from.
        licenseListWidgetBundle.putParcelableArrayList("Bundles", createLicenses());

        showWidgetInDialog(licenseListWidgetBundle);
    }

    /**
     * Executed when the user clicks on the "Share Application" button.
     */
    protected void onShareAppClick() {
        // Does nothing.
    }

    /**
     * Executed when the user clicks on the "Rate Application" button.
     * Opens the application page on the application store associated to the platform.
     * 
     * Can be overridden to add other behaviors.
     */
    protected void onRateAppClick() {
        Uri uri = ApplicationUtil.getAppStoreAppUri(getActivity());
        launchUri(uri);
    }

    /**
     * Executed when the users clicks on the "Privacy Policy" button.
     */
    protected void onPrivacyPolicyClick() {
        PrivacyPolicyDialog dlg = new PrivacyPolicyDialog();
        dlg.show(getFragmentManager(), "PrivacyPolicy");
    }

    /**
     * Envoi l'utilisateur sur le site web de l'entreprise.
     */
    protected void onCopyrightClick() {
        Uri uri = Uri.parse("http://www.vendor.example");
        launchUri(uri);
    }

    /**
     * Launch an URI in its associated activity.
     * 
     * @param uri URI to launch
     */
    protected void launchUri(Uri uri) {
        // A null URI is ignored, so a button whose URI cannot be built does nothing.
        if(uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);

            // Needs an attached fragment. If no installed app handles the URI, startActivity
            // throws ActivityNotFoundException, which is not caught here.
            getActivity().startActivity(intent);
        }
    }

    /**
     * Executed when the user clicks on the application version text view.
     * <br>Number of click requires trigger the take screenshot dialog.
     */
    private void onAppVersionClick() {

        // Count the clicks
        if(mAppVersionClickCount == 0) {
            // Only the first click of a series sets the window start; later clicks are measured
            // against it.
            mAppVersionFirstClickTime = SystemClock.uptimeMillis();
        }
        mAppVersionClickCount += 1;

        // The click count is completed
        if (mAppVersionClickCount == APPVERSION_VIEW_CLICK_COUNT) {

            // If the clicks are too slow, ignore them.
            long clickDuration = SystemClock.uptimeMillis() - mAppVersionFirstClickTime;
            if (clickDuration > MAXIMUM_CLICKS_TIME_INTERVAL) {
                mAppVersionClickCount = 0;
                return;
            }

            // Reset the click count
            mAppVersionClickCount = 0;

            // Show the take screenshots dialog
            showTakeScreenshotsDialog();
        }

        // Verify if the clicks are too slow (reset the count)
        long clickTime = SystemClock.uptimeMillis();
        // This check runs after every click, including the one that opened the dialog. A click
        // that finds more than 5000 ms since the window start resets the count and is not counted
        // itself; the following click starts a new window. Example: six clicks at 0, 1, 2, 3, 4
        // and 4.5 s open the dialog, while a second click at 6 s only resets.
        long clickDuration = clickTime - mAppVersionFirstClickTime;
        if (clickDuration > MAXIMUM_CLICKS_TIME_INTERVAL) {
            mAppVersionClickCount = 0;
        }
    }

    /**
     * Shows the take screenshots dialog.
     */
    private void showTakeScreenshotsDialog() {
        final Activity activity = getActivity();
        // The screenshot request targets the launcher activity explicitly by class name, with a
        // custom action that activity has to handle.
        final String mainActivityClass = ApplicationUtil.getLauncherActivityInfo(activity).name;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(activity.getApplicationInfo().labelRes);
        builder.setMessage("This will take screenshots of the application. It will take less than 1 minute.");
        builder.setPositiveButton(R.string.tritonApp_common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent("com.brivalor.action.ACTION_TAKE_SCREENSHOTS");
                intent.setClassName(activity, mainActivityClass);
                // FLAG_ACTIVITY_NEW_TASK starts the activity in a new task unless one with its
                // affinity already exists.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.tritonApp_common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
