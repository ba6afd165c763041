/*
 * Shows one Widget inside a dialog, using the "Style", "Theme" and "WidgetBundle" arguments that
 * Widget.showWidgetInDialog sets. onCreate applies the style and theme, onCreateView inflates the
 * container layout, and onActivityCreated builds the widget and places it in that layout's
 * widget_frame.
 */
package com.brivalor;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * This dialog fragment displays a single widget.
 */
public final class WidgetDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the dialog style and theme
        int style = DialogFragment.STYLE_NORMAL;
        // A theme of 0 lets setStyle pick the theme that matches the style.
        int theme = 0;
        Bundle args = getArguments();
        if (args != null) {
            style = args.getInt("Style", style);
            theme = args.getInt("Theme", theme);
        }

        // Set the dialog style and theme
        setStyle(style, theme);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tritonapp_widgetcontainer, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation the child fragment manager restores the widget itself, so adding it
        // again would duplicate it.
        if (savedInstanceState == null) {
            Bundle widgetArgs;
            Bundle args = getArguments();
            if (args == null) {
                widgetArgs = null;
            } else {
                widgetArgs = args.getBundle("WidgetBundle");
            }

            if (widgetArgs != null) {
                // Instantiate the widget
                Widget widget = Widget.instantiateFromBundle(getActivity(), widgetArgs);
                // instantiateFromBundle returns null, after logging, when the class cannot be
                // instantiated; the dialog then stays empty.
                if (widget == null)
                    return;
                String widgetTag = getTag() + "-" + widgetArgs.getString("Class");

                // Add the widget to the dialog
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(android.R.id.widget_frame, widget, widgetTag);
                // commitAllowingStateLoss does not throw if state was already saved, and
                // executePendingTransactions runs the add at once instead of later.
                transaction.commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        }
    }
}
