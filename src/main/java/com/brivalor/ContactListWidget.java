/*
 * Lists the selected station's contact links and, when the station supplies a support URI and the
 * label resource is non-empty, appends one extra support entry. A tap on that entry either
 * composes a support e-mail pre-filled with app, device and OS details or, for a non-mailto URI,
 * opens it like any other link. Every other tap goes through the inherited link launcher.
 */
package com.brivalor;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;

/**
 * Widget that displays the contact / support list of the current station.
 */
public abstract class ContactListWidget extends LinkListWidget {
    /**
     * The support entry added by the last refresh; clicks recognise it by reference, so it must be
     * the same instance that was handed to addItem.
     */
    private Bundle mSupportLinkBundle;


    /**
     * Gets the id of the resource to displays as the support e-mail address.
     */
    public abstract int getSupportEmailLabelId();


    @Override
    protected void refreshListData() {
        MainActivity mainActivity = (MainActivity)getActivity();

        // Informations of the current station
        Bundle station = mainActivity.getSelectedStation();

        // Contact information
        ArrayList<Bundle> linkBundleList = station.getParcelableArrayList("ContactLinks");
        // Contacts are set first, so the support entry added below always ends up after them in
        // the list.
        setItems(linkBundleList);

        // Support email address
        String label = getResources().getString(getSupportEmailLabelId());
        Uri uri = (Uri)station.getParcelable("SupportUri");

        // Both a non-empty label and a URI are needed; otherwise no support entry is added.
        if (!StringUtil.isNullOrEmpty(label) && uri != null) {
            mSupportLinkBundle = new Bundle();
            mSupportLinkBundle.putString("Label", label);
            mSupportLinkBundle.putParcelable("Uri", uri);
            this.addItem(mSupportLinkBundle);
        }
    }


    @Override
    protected int getLabelId() {
        return R.string.tritonApp_contacts_label;
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs) {
        // At least one contact is required to display the widget
        if (station != null) {
            ArrayList<Bundle> contacts = station.getParcelableArrayList("ContactLinks");
            // Shown when the station has at least one contact link or a support URI; a station
            // that is null is never shown.
            return ((contacts != null && !contacts.isEmpty()) || station.getParcelable("SupportUri") != null);
        } else {
            return false;
        }
    }


    /**
     * Identity comparison: only the exact Bundle stored as the support entry takes the e-mail
     * path, even if another link has equal contents.
     */
    @Override
    public void onListItemClick(AbsListView listView, View view, int idx, Bundle link) {
        // If the selected link is the e-mail support address
        if (link == mSupportLinkBundle) {
            sendSupportEmail();
        } else {
            launchLink(link);
        }
    }


    protected void sendSupportEmail() {
        // Non-mailto support URIs are opened as regular links
        Uri uri = (Uri)mSupportLinkBundle.getParcelable("Uri");
        if (!"mailto".equals(uri.getScheme())) {
            launchLink(mSupportLinkBundle);
        } else {
            Resources res = getResources();
            String appName = ApplicationUtil.getName(getActivity());
            String appVersion = ApplicationUtil.getVersion(getActivity());
            String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;
            String osVersion = Build.VERSION.RELEASE;

            // The subject format receives the app name as its argument, then the same token
            // replacement as the body runs over it, so an [APP_VERSION] placeholder in the subject
            // text becomes the version string.
            String subject = res.getString(R.string.tritonApp_contacts_support_subject, appName);
            String htmlmessage = res.getString(R.string.tritonApp_contacts_support_message_html)
                    .replace("[APP_NAME]", appName)
                    .replace("[APP_VERSION]", appVersion)
                    .replace("[DEVICE_MODEL]", deviceInfo)
                    .replace("[OS_NAME]", "Android")
                    .replace("[OS_VERSION]", osVersion);

            // Puts tokens in the e-mail subjet
            subject = subject
                    .replace("[APP_NAME]", appName)
                    .replace("[APP_VERSION]", appVersion)
                    .replace("[DEVICE_MODEL]", deviceInfo)
                    .replace("[OS_NAME]", "Android")
                    .replace("[OS_VERSION]", osVersion);

            // Uses the SENDTO action
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            // The HTML body template is converted to styled text before being attached as
            // EXTRA_TEXT.
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlmessage));
            startActivity(intent);
        }
    }
}
