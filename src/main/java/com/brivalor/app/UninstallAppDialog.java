/*
 * Shows a one-button alert asking the user to remove the app. Pressing the button opens the system
 * uninstall screen for the app's own package on API 14 and above, then finishes the hosting
 * activity on every API level.
 */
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

public class UninstallAppDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity) getActivity();

        // ACTION_UNINSTALL_PACKAGE exists only from API 14, so older devices get an exit label and
        // the click just closes the activity.
        int positiveBtnResId = R.string.tritonApp_splash_exit;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            positiveBtnResId = R.string.tritonApp_splash_uninstall;

        // Build the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.tritonApp_splash_uninstall_app);
        builder.setPositiveButton(positiveBtnResId, new DialogInterface.OnClickListener() {
            /**
             * Uninstall the app on API level 14+, then close the activity.
             */
            @Override
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            public void onClick(DialogInterface dialog, int id) {
                final Activity activity = getActivity();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // The package: scheme URI names this app's own package as the uninstall
                    // target.
                    Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                    Intent uninstallIntent =
                            new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                    // CLEAR_TASK takes effect only together with NEW_TASK; together they start the
                    // uninstall screen in a fresh task.
                    uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(uninstallIntent);
                }

                // This runs on every API level, after the uninstall screen has been launched where
                // that applies.
                activity.finish();
            }
        });
        return builder.create();
    }
}
