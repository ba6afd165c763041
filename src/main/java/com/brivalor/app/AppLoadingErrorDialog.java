/*
 * Shows a one-button alert saying the app configuration could not be loaded. Its only button
 * finishes the hosting activity, and no other path continues the app.
 */
package com.brivalor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.brivalor.R;

public class AppLoadingErrorDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(R.string.tritonApp_splash_errorAppConfigTitle);
        alertBuilder.setMessage(R.string.tritonApp_splash_errorMsg);
        alertBuilder.setPositiveButton(R.string.tritonApp_splash_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                getActivity().finish();
            }
        });

        return alertBuilder.create();
    }
}
