package com.brivalor.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.brivalor.MainActivity;
import com.brivalor.R;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;

/**
 * Prompt the user to update the app.
 */
public class UpdateAppDialog extends DialogFragment {
    /**
     * Return true if the app is up to date or false if we should prompt the user to update it.
     */
    static public boolean isAppUpToDate(MainActivity activity) {
        // The version is only checked for app store 0
        if (ApplicationUtil.getAppStore(activity) == 0) {

            // Is it necessary to prompt the user if the app is out of date
            int appMinVersionCode = activity.getAppConfig().getInt("MinVersionCode");
            // Only the installed version code is compared, never the version name.
            int currentVersionCode = ApplicationUtil.getVersionCode(activity);
            // A version equal to the minimum counts as up to date. For example, a minimum of 12
            // with 12 installed returns true, and with 11 installed returns false.
            return currentVersionCode >= appMinVersionCode;
        }
        // Other app stores are never prompted to update.
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the alert dialog
        final MainActivity activity = (MainActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.tritonApp_splash_update_app);
        builder.setPositiveButton(R.string.tritonApp_splash_update, new DialogInterface.OnClickListener() {
            // TargetApi(HONEYCOMB) matches FLAG_ACTIVITY_CLEAR_TASK, which needs API level 11.
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onClick(DialogInterface dialog, int id) {
                // Redirect to the app store
                Activity activity = getActivity();
                Uri appStoreAppUri = ApplicationUtil.getAppStoreAppUri(activity);
                // A store URI is required here, since the view intent has no other target.
                Assert.assertNotNull(appStoreAppUri);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(appStoreAppUri);
                // CLEAR_TASK only takes effect together with NEW_TASK, so both are set.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                // Close the app
                activity.finish();
            }
        });
        return builder.create();
    }
}
