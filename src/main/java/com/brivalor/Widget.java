package com.brivalor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.data.BundleUtil;
import com.brivalor.data.TdBundle;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.BitmapMemoryCache;

/**
 * Widget is a section of the interface where a specific type of content is displayed.
 * This class have several methods allowing to add, remove widget easily.
 * A widget must own a unique tag. A widget must be defined
 * with class, layout ID and a label ID.
 */
public abstract class Widget extends Fragment {
    public enum WidgetType {APPLICATION, DEBUG, STATION}


    /**
     * Constructor
     */
    public Widget() {
    }

    /**
     * Initialize and inflate the view of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLayoutId lets the "Layout" argument replace the default layout.
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * Helper method to get the bitmap memory cache used to avoid downloading multiple time the
     * same bitmap.
     */
    public BitmapMemoryCache getBitmapMemoryCache() {
        MainActivity mainActivity = (MainActivity) getActivity();
        return (mainActivity == null) ? null : mainActivity.getBitmapMemoryCache();
    }

    /**
     * Display the specified widget in a dialog.
     */
    @SuppressWarnings("ConstantConditions")
    public void showWidgetInDialog(Bundle widgetArgs) {
        // The dialog tag is derived from this widget's tag. If a dialog with that tag already
        // exists, no second one is opened.
        String dialogTag = getTag() + "-" + WidgetDialogFragment.class.getSimpleName();

        FragmentManager fm = getChildFragmentManager();
        Fragment prev = fm.findFragmentByTag(dialogTag);

        if (prev == null) {
            // Init dialog arguments
            Bundle dialogArgs = new Bundle();
            dialogArgs.putInt("Style", DialogFragment.STYLE_NO_TITLE);
            dialogArgs.putInt("Theme", ApplicationUtil.getTheme(getActivity()));
            dialogArgs.putBundle("WidgetBundle", widgetArgs);

            WidgetDialogFragment dialogFragment = new WidgetDialogFragment();
            dialogFragment.setArguments(dialogArgs);

            FragmentTransaction ft = fm.beginTransaction();
            // The back stack entry lets the back key dismiss the dialog.
            ft.addToBackStack(dialogTag);
            dialogFragment.show(ft, dialogTag);
        }
    }

    /**
     * Determines if a widget should be displayed and in which view.
     */
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs) {
        // By default every widget is displayed; subclasses can narrow this.
        return true;
    }

    /**
     * Instantiates a widget from its bundle.
     */
    public static Widget instantiateFromBundle(Context context, Bundle widgetArgs) {
        // Returns null for null arguments or when the class cannot be instantiated.
        if (widgetArgs == null) {
            Log.w(Widget.class.getSimpleName(), "Cannot instantiate null widget.");
            return null;
        }

        String className = widgetArgs.getString("Class");
        Widget w = null;

        try {
            // The arguments are copied, so the widget's argument bundle is separate from the
            // caller's.
            Bundle args = new Bundle(widgetArgs);
            w = (Widget) Widget.instantiate(context, className, args);
        } catch (Fragment.InstantiationException ignored) {
            Log.w(Widget.class.getSimpleName(), "Cannot instantiate widget class: " + className);
        }

        return w;
    }

    /**
     * Gets the actual layout which can differ from the one used by default.
     */
    public final int getLayoutId() {
        Bundle args = getArguments();

        if (args != null) {
            // A missing or 0 "Layout" falls back to the subclass default.
            int layoutId = args.getInt("Layout");
            if (layoutId != 0)
                return layoutId;
        }

        return getDefaultLayoutId();
    }

    /**
     * Creates a tag for a child fragment.
     */
    public static String makeChildTag(String parentTag, String childSuffix) {
        // For example, "main" and "Foo" give "main-Foo". A null parent becomes "null" through
        // string concatenation.
        return parentTag + "-" + childSuffix;
    }

    /**
     * Generates a tag for a nested widget fragment.
     */
    public static String makeNestedWidgetTag(String parentTag, Bundle nestedWidgetArgs) {
        Assert.assertTrue("No widget ID set. Did you forgot to call WidgetArgs.Normalise()?",
                nestedWidgetArgs.getString("Id") != null);
        String id = (nestedWidgetArgs == null) ? null : nestedWidgetArgs.getString("Id");

        if (id == null) {
            // Without an ID, every such child gets the same "unknown" suffix.
            return makeChildTag(parentTag, "unknown");
        } else {
            String className = (nestedWidgetArgs == null) ? null : nestedWidgetArgs.getString("Class");

            // Keep only the class' name if the ID == class
            if (id.equals(className)) {
                int lastDotIdx = className.lastIndexOf('.');
                if (lastDotIdx != -1)
                    id = className.substring(lastDotIdx + 1);
            }

            return makeChildTag(parentTag, id);
        }
    }

    /**
     * Generate a tag for a nested widget.
     */
    public static String makeNestedWidgetTag(String parentTag, Widget nestedWidget) {
        // Tag suffix
        String suffixStr = nestedWidget.getClass().getSimpleName();

        return Widget.makeChildTag(parentTag, suffixStr);
    }

    /**
     * Generate a tag for a nested widget from its arguments.
     */
    public String makeNestedWidgetTag(Bundle nestedWidgetArgs) {
        return makeNestedWidgetTag(getTag(), nestedWidgetArgs);
    }

    /**
     * Generate a tag for a nested widget.
     */
    public String makeNestedWidgetTag(Widget nestedWidget) {
        return makeNestedWidgetTag(getTag(), nestedWidget);
    }

    /**
     * Completes the widget arguments with a default ID and its hash.
     */
    public static void normalize(Bundle widgetArgs) {
        if (widgetArgs != null) {
            // Class name
            String className = widgetArgs.getString("Class");

            // Set default ID
            String labelAndLayout = String.valueOf(widgetArgs.getInt("Label")) + " " + String.valueOf(widgetArgs.getInt("Layout"));
            // The default ID combines the class with the label and layout. For example, Label 12
            // and Layout 0 give "12 0".
            BundleUtil.putDefaultId(widgetArgs, className, labelAndLayout);

            // Update id hash
            TdBundle.syncIdHash(widgetArgs);
        }
    }

    protected abstract int getDefaultLayoutId();

    protected abstract int getLabelId();
}
