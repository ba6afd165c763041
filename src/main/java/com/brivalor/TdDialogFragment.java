package com.brivalor;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * This class lets you insert a dialog inside an activity. Applications can use this class to
 * display dialogs in a standard way.
 */
public abstract class TdDialogFragment extends DialogFragment {

    /**
     * This method initialize the dialog's content.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog_BaseTheme);
        View contentView = onCreateContentView(getActivity().getLayoutInflater());
        // The title is applied to the content view before it is attached to the dialog.
        updateTitle(contentView);
        dialog.setContentView(contentView);
        return dialog;
    }



    public abstract View onCreateContentView(LayoutInflater layoutInflater);


    public abstract int getTitleResourceId();



    private void updateTitle(View contentView) {
        int title = getTitleResourceId();

        // A resource ID of 0 or less means no title. The text is set only if the layout has a
        // TextView with the id android.R.id.title.
        if ((contentView != null) && (title > 0)) {
            TextView titleTextView = (TextView) contentView.findViewById(android.R.id.title);
            if (titleTextView != null) {
                titleTextView.setText(title);
            }
        }
    }
}
