/*
 * Binds a data Bundle to the widgets of one inflated layout. Subclasses register, from constructor
 * hooks, ViewUpdater objects that each read one Bundle key into one widget, and nested ViewHolder
 * objects that each receive the sub-Bundle stored under their own key. A call to update pushes the
 * new Bundle through the nested holders first, then through the updaters, and reports whether any
 * widget changed. When enabled and supplied by a subclass, an NpeParser gets the Bundle after each
 * update and may enrich it in the background; on success the holder re-runs update with the same
 * Bundle and notifies an OnNpeListener. The holder, its nested holders and its updaters are torn
 * down together by release, which runs automatically when the root view detaches from its window
 * on API 12 and later.
 */
package com.brivalor.viewholder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivalor.FavoriteDatabase;
import com.brivalor.data.MediaBundle;
import com.brivalor.data.TdBundle;
import com.brivalor.media.npe.NpeParser;
import com.brivalor.parser.Parser;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.LocaleUtil;
import com.brivalor.util.StringUtil;
import com.brivalor.view.OnCheckedChangeListener;
import com.brivalor.view.TdCompoundImageButton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class ViewHolder {
    /**
     * Built from the runtime class, so each subclass logs under its own simple name.
     */
    protected final String TAG = getClass().getSimpleName();

    /*
        Parser listener
     */
    public interface OnNpeListener {
        /**
         * Called after a successful parse, once the views have already been refreshed from the
         * holder's current Bundle.
         */
        void onNpeSuccess(Bundle mediaBundle);
        /**
         * Called on a failed parse with the parser's result; the views are left as the last update
         * set them.
         */
        void onNpeFailed(Bundle mediaBundle, Parser.Result result);
        void onNpeCancelled(Bundle mediaBundle);
    }


    /**
     * Root of the inflated layout; every add method searches below it. It is null after release,
     * which makes getContext return null.
     */
    protected View mRootView;
    protected BitmapMemoryCache mBitmapMemoryCache;
    /**
     * Last Bundle given to update, null for the empty state; the parser callbacks re-apply and
     * report this value.
     */
    protected Bundle mBundle;

    protected View mContainer;
    protected ScrollView mScrollView;

    /**
     * Fixed at construction; a parser is only requested from createNpeParser when this is true.
     */
    private boolean mNpeEnabled;
    private NpeParser mNpeParser;
    private OnNpeListener mOnNpeListener;
    /**
     * Created on the first addViewUpdater call; its order is the order in which update runs the
     * updaters.
     */
    private ArrayList<ViewUpdater<?>> mViewUpdaterList;
    /**
     * Maps the Bundle key of each sub-Bundle to the nested holder that displays it; created on the
     * first stored nested holder.
     */
    private HashMap<String, ViewHolder> mNestedViewHolderList;

    /**
     * Zero until setSelectButtonId runs; setOnClickListener ignores ids that are not positive, so
     * a select listener set before then has no effect.
     */
    private int mSelectButtonId;

    /**
     * Zero until addShareButtonViewUpdater runs, with the same effect on setOnShareClickListener.
     */
    private int mShareButtonId;

    /**
     * Kept so release can unregister this exact listener instance.
     */
    private View.OnAttachStateChangeListener mAttachStateListener;

    /**
     * Builds a holder with the parser disabled.
     */
    public ViewHolder(View view, BitmapMemoryCache bitmapMemoryCache) {
        this(view, bitmapMemoryCache, false);
    }


    /**
     * Constructor
     */
    public ViewHolder(View view, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {
        Assert.assertNotNull(view);

        mRootView = view;
        mBitmapMemoryCache = bitmapMemoryCache;
        mNpeEnabled = npeEnabled;

        // View.addOnAttachStateChangeListener exists from API 12 (HONEYCOMB_MR1); on older
        // versions the holder is released only by explicit release calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Clear the view automatically on detach
            mAttachStateListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Not used
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Once detached, the holder is torn down for good: release removes this
                    // listener and nulls the root, so reattaching the same view does not bring the
                    // updaters back.
                    release();
                }
            };
            mRootView.addOnAttachStateChangeListener(mAttachStateListener);
        }

        // These hooks are called from the base constructor, so they run before the subclass's own
        // field initializers and constructor body and may only use state this class has set.
        // Nested holders are registered before updaters.
        onAddNestedWidgets(view, bitmapMemoryCache);
        onAddViewUpdaters();

        if (npeEnabled) {
            // The default createNpeParser returns null, so enabling the parser has no effect
            // unless a subclass overrides it.
            mNpeParser = createNpeParser(getContext());
            if (mNpeParser != null) {
                mNpeParser.setParserListener(new Parser.ParserListener() {
                    @Override
                    public void onParseSuccess(Parser parser) {
                        // Re-applies the same Bundle so widgets pick up values the parser added;
                        // this update call starts no second parse as long as the parser then
                        // reports the Bundle as already enhanced.
                        update(mBundle);
                        if (mOnNpeListener != null) {
                            mOnNpeListener.onNpeSuccess(mBundle);
                        }
                    }

                    @Override
                    public void onParseFailed(Parser parser, Parser.Result error) {
                        if (mOnNpeListener != null) {
                            mOnNpeListener.onNpeFailed(mBundle, error);
                        }
                    }

                    @Override
                    public void onParseCancelled(Parser parser) {
                        if (mOnNpeListener != null) {
                            mOnNpeListener.onNpeCancelled(mBundle);
                        }
                    }
                });
            }
        }

        // Runs every updater with a null Bundle so widgets start cleared before any data arrives,
        // for example text updaters set null text.
        update(null);
    }


    /**
     * Override to supply a parser; only called when npeEnabled is true, with the context of the
     * root view.
     */
    protected NpeParser createNpeParser(Context ctx) {
        return null;
    }


    /**
     * Called once from the constructor to register nested holders through addNestedViewHolder.
     */
    protected abstract void onAddNestedWidgets(View view, BitmapMemoryCache bitmapMemoryCache);
    /**
     * Called once from the constructor, after onAddNestedWidgets, to register widgets through the
     * add methods.
     */
    protected abstract void onAddViewUpdaters();


    /**
     * Override to return the nested holder that shows the image; setOnImageOverlayClickListener
     * does nothing while this returns null.
     */
    public ViewHolder getNestedImageViewHolder() {
        return null;
    }

    /**
     * Clear the view by setting all references to null.
     */
    public void release() {
        // Each part is null-checked, so a second release, such as the detach callback after a
        // manual call, does nothing harmful.
        if (mRootView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                mRootView.removeOnAttachStateChangeListener(mAttachStateListener);
            }
            mRootView = null;
        }

        if (mNpeParser != null) {
            // After this the field is null, so later update calls neither cancel nor restart a
            // parse.
            mNpeParser.release();
            mNpeParser = null;
        }

        if (mNestedViewHolderList != null) {
            // Release each sub-holders
            for (String subHolderKey : mNestedViewHolderList.keySet()) {
                ViewHolder nestedViewHolder = mNestedViewHolderList.get(subHolderKey);
                nestedViewHolder.release();
            }

            mNestedViewHolderList.clear();
            mNestedViewHolderList = null;
        }

        if (mViewUpdaterList != null) {
            for (ViewUpdater<?> viewUpdater : mViewUpdaterList) {
                // Each updater drops its widget reference; the button and favorite updaters also
                // remove their listener or broadcast receiver first.
                viewUpdater.release();
            }

            mViewUpdaterList.clear();
            mViewUpdaterList = null;
        }
        // Clearing the remaining references means the released holder keeps no views or data
        // reachable; getBundle returns null from now on.
        mAttachStateListener = null;
        mBitmapMemoryCache = null;
        mBundle = null;
        mContainer = null;
        mScrollView = null;
        mOnNpeListener = null;
    }


    public Bundle getBundle() {
        return mBundle;
    }


    public Context getContext() {
        return (mRootView == null) ? null : mRootView.getContext();
    }


    public boolean isNpeEnabled() {
        return mNpeEnabled;
    }


    /**
     * Add a ViewHolder for the nested Bundle defined by bundleKey.
     */
    protected void addNestedViewHolder(ViewHolder nestedViewHolder, String bundleKey) {
        // Null keys are rejected by this assertion; the check below also returns early, without
        // releasing the holder, for a null holder or an empty key.
        Assert.assertNotNull(bundleKey);

        // Check for null or empty nested holder
        if ((nestedViewHolder == null) || StringUtil.isNullOrEmpty(bundleKey)) {
            return;
        }

        // A nested holder whose layout contained none of its widgets is released at once and never
        // stored, so update and findViewById never visit it.
        if (nestedViewHolder.getViewCount() == 0) {
            nestedViewHolder.release();
        } else {
            if (mNestedViewHolderList == null) {
                mNestedViewHolderList = new HashMap<>();
            }

            // A second holder added under the same key replaces the first in the map.
            mNestedViewHolderList.put(bundleKey, nestedViewHolder);
        }
    }


    public ViewHolder getNestedViewHolder(String bundleKey) {
        return (mNestedViewHolderList == null) ? null : mNestedViewHolderList.get(bundleKey);
    }


    public void setOnNpeListener(OnNpeListener listener) {
        // Only one listener is kept; a later call replaces it and release clears it.
        mOnNpeListener = listener;
    }


    /**
     * Update the view with the data Bundle.
     * @param newBundle Data Bundle, or null to show an empty state.
     * @return TRUE if the data as changed, otherwise FALSE.
     */
    public boolean update(Bundle newBundle) {
        if (mNpeParser != null) {
            // Cancels any parse for the previous Bundle before mBundle, which the parser callbacks
            // read, is replaced.
            mNpeParser.cancel();
        }

        boolean isChanged = false;
        mBundle = newBundle;

        // Update all nested view holders
        if (mNestedViewHolderList != null) {
            for (String bundleKey : mNestedViewHolderList.keySet()) {
                ViewHolder subViewHolder = mNestedViewHolderList.get(bundleKey);
                // Each nested holder sees only the sub-Bundle at its key: with key "Image",
                // newBundle.getBundle("Image") is passed, and null when that key is absent or
                // newBundle is null, which puts the nested holder in its empty state.
                Bundle subViewHolderBundle = (newBundle == null) ? null : newBundle.getBundle(bundleKey);
                // Every child is updated even after a change is found, so the result is the OR of
                // all children.
                boolean isSubViewHolderChanged = subViewHolder.update(subViewHolderBundle);
                if (isSubViewHolderChanged) {
                    isChanged = true;
                }
            }
        }

        // Update the child views
        if (mViewUpdaterList != null) {
            for (ViewUpdater<?> viewUpdater : mViewUpdaterList) {
                // For example, three updaters returning false, true and false make update return
                // true.
                boolean isViewChanged = viewUpdater.update(newBundle);
                if (isViewChanged) {
                    isChanged = true;
                }
            }
        }

        // Start the NPE parser if enabled
        if (mNpeParser != null) {
            // The parser always receives the current Bundle, null included, before the decision to
            // parse.
            mNpeParser.setDataBundle(newBundle);
            // A parse starts only when the parser has a URI for this Bundle and has not already
            // enhanced it; the second check is what keeps the update called from onParseSuccess
            // from starting the same parse again.
            if ((mNpeParser.getUri() != null) && !mNpeParser.isAlreadyEnhanced()) {
                mNpeParser.parseAsync();
            }
        }

        return isChanged;
    }


    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        // Id 0, the value of an unset select or share button id, is ignored.
        if (viewId > 0) {
            // Searches only widgets registered through updaters, nested ones included, not the
            // whole layout, so the target must have been added with an add method such as
            // addButtonViewUpdater.
            final View view = findViewById(viewId);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }


    public ScrollView getScrollView() {
        return mScrollView;
    }


    /**
     * Set the main ScrollView id
     * @param scrollViewId Id of the main ScrollView
     */
    public View setScrollViewId(int scrollViewId) {
        // Returns null after release or when no view has the id; if the view with that id is not a
        // ScrollView the cast throws ClassCastException.
        mScrollView = (mRootView == null) ? null : (ScrollView)mRootView.findViewById(scrollViewId);
        return mScrollView;
    }


    /**
     * Set the container id
     * @param containerId id
     */
    public void setContainerId(int containerId) {
        // If I am my own container, return me
        if (mRootView.getId() == containerId) {
            mContainer = mRootView;
        } else {
            // Both branches dereference mRootView without a check, so this must run before
            // release.
            mContainer = mRootView.findViewById(containerId);
        }
    }


    /**
     * Set the id of the select element
     * @param selectButtonId Id
     */
    public View setSelectButtonId(int selectButtonId) {
        // Stored for setOnSelectClickListener; registering the button as an updater is what lets
        // findViewById locate it later.
        mSelectButtonId = selectButtonId;
        return addButtonViewUpdater(selectButtonId);
    }


    public void setOnSelectClickListener(View.OnClickListener clickListener) {
        // Does nothing if setSelectButtonId was never called or its button was not found.
        setOnClickListener(mSelectButtonId, clickListener);
    }


    public void setOnImageOverlayClickListener(View.OnClickListener clickListener) {
        // Delegates to the nested image holder's own select button, so that holder must have
        // called setSelectButtonId.
        ViewHolder imageViewHolder = getNestedImageViewHolder();
        if (imageViewHolder != null) {
            imageViewHolder.setOnSelectClickListener(clickListener);
        }
    }


    public View addShareButtonViewUpdater(int viewId) {
        // Stored for setOnShareClickListener, which finds the button through the updater
        // registered below.
        mShareButtonId = viewId;
        return addButtonViewUpdater(viewId);
    }


    public void setOnShareClickListener(View.OnClickListener clickListener) {
        setOnClickListener(mShareButtonId, clickListener);
    }


    public int getViewCount() {
        // Counts registered widgets and recurses into nested holders: 3 updaters here plus a
        // nested holder with 2 gives 5. addNestedViewHolder drops holders whose count is 0.
        int count = (mViewUpdaterList == null) ? 0 : mViewUpdaterList.size();

        if (mNestedViewHolderList != null) {
            for (String bundleKey : mNestedViewHolderList.keySet()) {
                ViewHolder subViewHolder = mNestedViewHolderList.get(bundleKey);
                count += subViewHolder.getViewCount();
            }
        }

        return count;
    }


    public View findViewById(int viewId) {
        // Search the current view list
        if (mViewUpdaterList != null) {
            for (ViewUpdater<?> viewUpdater : mViewUpdaterList) {
                // The first registered widget with a matching id wins, and this holder's own
                // widgets are searched before any nested holder.
                if (viewUpdater.mView.getId() == viewId) {
                    return viewUpdater.mView;
                }
            }
        }

        // Search the nested holders
        if (mNestedViewHolderList != null) {
            // HashMap iteration order is unspecified, so if two nested holders register the same
            // id, either view may be returned.
            for (String bundleKey : mNestedViewHolderList.keySet()) {
                ViewHolder subViewHolder = mNestedViewHolderList.get(bundleKey);

                final View view = subViewHolder.findViewById(viewId);
                if (view != null) {
                    return view;
                }
            }
        } else {
            // No nested holders and no match among this holder's widgets.
            return null;
        }

        return null;
    }




    protected void addViewUpdater(ViewUpdater<?> viewUpdater) {
        // Null updaters are skipped; appended in registration order, which is the order update
        // runs them.
        if (viewUpdater != null) {
            if (mViewUpdaterList == null) {
                mViewUpdaterList = new ArrayList<>();
            }
            mViewUpdaterList.add(viewUpdater);
        }
    }



    public View addButtonViewUpdater(int viewId) {
        View v = null;

        // Id 0 registers nothing, and a view missing from the layout returns null without
        // registering.
        if (viewId != 0) {
            v = mRootView.findViewById(viewId);
            if (v != null) {
                // The holder is stored as the view's tag, so a click listener that receives only
                // the view can get back to this holder through getTag.
                v.setTag(this);

                // The button updater never reports a change and clears the button's click listener
                // on release.
                ViewUpdater<?> viewUpdater = new ButtonViewUpdater(v);
                addViewUpdater(viewUpdater);
            }
        }

        return v;
    }


    public TextView addCityTextViewUpdater(int viewId, String latLngBundleKey) {
        // Each add method below follows this pattern: look up the id under the root view, cast it
        // (a view of another type throws ClassCastException), register an updater only if found,
        // and return the view or null so the caller can check it.
        TextView v = (TextView)mRootView.findViewById(viewId);
        if (v != null) {
            // The key must hold a double array with latitude at index 0 and longitude at index 1.
            ViewUpdater<?> viewUpdater = new CityTextViewUpdater(v, latLngBundleKey);
            addViewUpdater(viewUpdater);
        }
        return v;
    }


    public TextView addCountryTextViewUpdater(int viewId, String countryCodeBundleKey) {
        TextView v = (TextView)mRootView.findViewById(viewId);
        if (v != null) {
            // The key holds a country code string, turned into display text by
            // LocaleUtil.getLocalizedCountry.
            ViewUpdater<?> viewUpdater = new CountryTextViewUpdater(v, countryCodeBundleKey);
            addViewUpdater(viewUpdater);
        }
        return v;
    }


    public TextView addDayOfWeekTextViewUpdater(int viewId, String timestampBundleKey) {
        TextView v = (TextView)mRootView.findViewById(viewId);
        if (v != null) {
            // The key holds a long timestamp in milliseconds, shown as the full weekday name.
            ViewUpdater<?> viewUpdater = new DayOfWeekTextViewUpdater(v, timestampBundleKey);
            addViewUpdater(viewUpdater);
        }
        return v;
    }


    /**
     * Add a duration TextView updater.
     *
     * The duration is assumed to be in milliseconds (int)
     *
     * @param intBundleKey Duration in milliseconds (int)
     */
    public TextView addDurationTextViewUpdater(int viewId, String intBundleKey) {
        TextView v = (TextView)mRootView.findViewById(viewId);
        if (v != null) {
            // The key holds an int count of milliseconds, shown as elapsed minutes and seconds.
            ViewUpdater<?> viewUpdater = new DurationTextViewUpdater(v, intBundleKey);
            addViewUpdater(viewUpdater);
        }
        return v;
    }


    public TextView addHourOfDayTextViewUpdater(int viewId, String timestampBundleKey) {
        TextView v = (TextView)mRootView.findViewById(viewId);
        if (v != null) {
            ViewUpdater<?> viewUpdater = new HourOfDayTextViewUpdater(v, timestampBundleKey);
            // In 12-hour mode this shows only the hour with its marker; 24-hour mode also shows
            // minutes.
            addViewUpdater(viewUpdater);
        }
        return v;
    }


    public TextView addHourOfDayMinutesTextViewUpdater(int viewId, String timestampBundleKey) {
        TextView v = (TextView)mRootView.findViewById(viewId);
        if (v != null) {
            ViewUpdater<?> viewUpdater = new HourOfDayMinutesTextViewUpdater(v, timestampBundleKey);
            addViewUpdater(viewUpdater);
        }
        return v;
    }


    public TextView addFullDateTextViewUpdater(int viewId, String timestampBundleKey) {
        TextView v = (TextView)mRootView.findViewById(viewId);
        if (v != null) {
            ViewUpdater<?> viewUpdater = new FullDateTextViewUpdater(v, timestampBundleKey);
            // Shows the timestamp in the FULL date style of the default locale.
            addViewUpdater(viewUpdater);
        }
        return v;
    }



    public TextView addHtmlTextViewUpdater(int viewId, String htmlBundleKey) {
        TextView v = (TextView)mRootView.findViewById(viewId);
        if (v != null) {
            // The key holds HTML, shown as plain text with its markup removed.
            ViewUpdater<?> viewUpdater = new HtmlTextViewUpdater(v, htmlBundleKey);
            addViewUpdater(viewUpdater);
        }
        return v;
    }


    public TextView addIntegerTextViewUpdater(int viewId, String intBundleKey) {
        TextView v = (TextView)mRootView.findViewById(viewId);
        if (v != null) {
            // The key holds an int; a missing key clears the text.
            final ViewUpdater<?> viewUpdater = new IntegerTextViewUpdater(v, intBundleKey);
            addViewUpdater(viewUpdater);
        }
        return v;
    }


    public TextView addLanguageTextViewUpdater(int viewId, String languageCodeBundleKey) {
        TextView v = (TextView)mRootView.findViewById(viewId);
        if (v != null) {
            // The key holds a language code string, turned into display text by
            // LocaleUtil.getLocalizedLanguage.
            ViewUpdater<?> viewUpdater = new LanguageTextViewUpdater(v, languageCodeBundleKey);
            addViewUpdater(viewUpdater);
        }
        return v;
    }


    public TextView addParcelableTextViewUpdater(int viewId, String parcelableBundleKey) {
        final TextView v = (TextView)mRootView.findViewById(viewId);
        if (v != null) {
            // Shows whatever toString returns for the stored Parcelable.
            ViewUpdater<?> viewUpdater = new ParcelableValueTextViewUpdater(v, parcelableBundleKey);
            addViewUpdater(viewUpdater);
        }
        return v;
    }


    public RatingBar addRatingBarUpdater(int viewId, String floatBundleKey) {
        final RatingBar v = (RatingBar)mRootView.findViewById(viewId);
        if (v != null) {
            // The key holds a float rating.
            ViewUpdater<?> viewUpdater = new RatingBarUpdater(v, floatBundleKey);
            addViewUpdater(viewUpdater);
        }
        return v;
    }


    public TextView addStringArrayTextViewUpdater(int viewId, String stringArrayBundleKey) {
        final TextView v = (TextView)mRootView.findViewById(viewId);
        if (v != null) {
            // The key holds a string ArrayList, joined with ", ".
            ViewUpdater<?> viewUpdater = new StringArrayTextViewUpdater(v, stringArrayBundleKey);
            addViewUpdater(viewUpdater);
        }
        return v;
    }


    public TextView addTextViewUpdater(int viewId, String stringBundleKey) {
        final TextView v = (TextView)mRootView.findViewById(viewId);
        if (v != null) {
            // The key holds a plain string, shown as is.
            ViewUpdater<?> viewUpdater = new TextViewUpdater(v, stringBundleKey);
            addViewUpdater(viewUpdater);
        }
        return v;
    }


    /**
     * This method adds a string resource TextView updater.
     *
     * The Bundle member must be a string resource id.
     * @param viewId Resource id of the TextView.
     * @param integerResBundleKey Key to access the Bundle member containing a string resource id.
     */
    public TextView addResourceTextViewUpdater(int viewId, String integerResBundleKey) {
        final TextView v = (TextView)mRootView.findViewById(viewId);
        if (v != null) {
            // The key holds an int string resource id; 0 or an unknown id clears the text.
            ViewUpdater<?> viewUpdater = new ResourceTextViewUpdater(v, integerResBundleKey);
            addViewUpdater(viewUpdater);
        }
        return v;
    }



    /********************************** ViewUpdater class *********************************/


    /**
     * ViewUpdater base class
     * @param <V> Type of the widget managed.
     */
    public static abstract class ViewUpdater<V extends View> {
        /**
         * Nulled by release; update must not be called afterward, because subclasses dereference
         * it without a check.
         */
        protected V mView;

        /**
         * Constructor
         * @param view Widget managed
         */
        public ViewUpdater(V view) {
            mView = view;
        }

        /**
         * Release method.
         */
        public void release() {
            // Subclasses that hold listeners or receivers override this and call super last,
            // because they still need mView while cleaning up.
            mView = null;
        }

        /**
         * Update the managed widget with the value from the data Bundle.
         *
         * @param mediaBundle Updated data.
         * @return TRUE if the widget changed, otherwise FALSE.
         */
        public abstract boolean update(Bundle mediaBundle);
    }



    protected static class ButtonViewUpdater extends ViewUpdater<View> {
        ButtonViewUpdater(View v) {
            super(v);
        }

        @Override
        public void release() {
            // Runs before super.release nulls mView, so the listener, which may reference the
            // holder or its owner, is dropped from the button.
            mView.setOnClickListener(null);
            super.release();
        }

        @Override
        public boolean update(Bundle mediaBundle) {
            // Buttons display no Bundle data, so they never count as a change in
            // ViewHolder.update.
            return false;
        }
    }



    protected static class CityTextViewUpdater extends TextViewUpdater {
        /**
         * Lookup for the Bundle currently shown; replaced on every update that has coordinates.
         */
        private GetCityTask mGetCityTask;

        CityTextViewUpdater(TextView v, String latLngBundleKey) {
            super(v, latLngBundleKey);
        }

        @Override
        public boolean update(Bundle mediaBundle) {
            // A lookup for an earlier item must not overwrite this item's text.
            if (mGetCityTask != null) {
                // cancel(false) does not interrupt doInBackground, but AsyncTask does not call
                // onPostExecute for a cancelled task, so an older result never reaches the view.
                mGetCityTask.cancel(false);
                mGetCityTask = null;
            }

            if (mediaBundle != null) {
                // A missing array clears the text; when present, the array needs at least two
                // entries, and the previous text stays until the lookup finishes.
                double[] latLng = mediaBundle.getDoubleArray(mBundleKey);
                if (latLng == null) {
                    mView.setText(null);
                } else {
                    // Get the city name
                    Context ctx = mView.getContext();
                    mGetCityTask = new GetCityTask(ctx);
                    // The two doubles are boxed into the task's Double parameters.
                    mGetCityTask.execute(latLng[0], latLng[1]);
                }
            } else {
                mView.setText(null);
            }

            // This always reports a change. The city name arrives later, when the geocoder task
            // finishes.
            return true;
        }


        /**
         * AsyncTask used to call Geocoder to get the city to which the coord. belongs.
         */
        private class GetCityTask extends AsyncTask<Double,Void,String> {
            /**
             * Context of the TextView, used to build the Geocoder on the background thread.
             */
            Context mContext;

            public GetCityTask(Context ctx) {
                mContext = ctx;
            }

            @Override
            protected String doInBackground(Double... params) {
                // Uses the device default locale, not the app locale that DayOfWeekTextViewUpdater
                // reads.
                Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

                try {
                    // Asks for up to 5 addresses and returns the first non-empty locality: if the
                    // first address has none but the second does, the second's city is shown.
                    List<Address> addressList = geocoder.getFromLocation(params[0], params[1], 5);
                    if (addressList != null) {
                        for (Address address : addressList) {
                            String city = address.getLocality();
                            if (!StringUtil.isNullOrEmpty(city)) {
                                return city;
                            }
                        }
                    }
                }
                catch (IOException ioe) {
                    // Geocoder I/O failures are logged and yield null, which clears the text.
                    Log.w("Geocoder", "Geocoder exception: " + ioe);
                }
                catch (Exception e) {
                    // Any other exception goes to Assert.fail; if that returns, the task still
                    // yields null.
                    Assert.fail(e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(String cityName) {
                // GetCityTask is an inner class and reads the updater's current mView, which is
                // null if the updater was released while the lookup ran.
                if (mView != null) {
                    mView.setText(cityName);
                }
            }
        } // GetCityTask
    }



    protected static class CountryTextViewUpdater extends TextViewUpdater {
        CountryTextViewUpdater(TextView v, String countryCodeBundleKey) {
            super(v, countryCodeBundleKey);
        }

        @Override
        public boolean update(Bundle bundle) {
            // Stays null when there is no Bundle, which clears the text.
            String newText = null;

            if (bundle != null) {
                String countryCode = bundle.getString(mBundleKey);
                newText = LocaleUtil.getLocalizedCountry(countryCode);
            }

            boolean isUpdated = false;
            // setText runs, and a change is reported, only when the text differs: with "France"
            // already shown, the same code returns false.
            if (!StringUtil.equals(mView.getText(), newText)) {
                mView.setText(newText);
                isUpdated = true;
            }

            return isUpdated;
        }
    }



    protected static class LanguageTextViewUpdater extends TextViewUpdater {
        LanguageTextViewUpdater(TextView v, String languageCodeBundleKey) {
            super(v, languageCodeBundleKey);
         }

        @Override
        public boolean update(Bundle bundle) {
            // Stays null when there is no Bundle, which clears the text.
            String newText = null;

            if (bundle != null) {
                String languageCode = bundle.getString(mBundleKey);
                newText = LocaleUtil.getLocalizedLanguage(languageCode);
            }

            boolean isUpdated = false;
            // setText runs, and a change is reported, only when the displayed text differs.
            if (!StringUtil.equals(mView.getText(), newText)) {
                mView.setText(newText);
                isUpdated = true;
            }

            return isUpdated;
        }
    }



    protected static class DayOfWeekTextViewUpdater extends TextViewUpdater {
        /**
         * Static and reassigned by every constructor, so all instances share the formatter built
         * for the locale of the most recently created one.
         */
        static SimpleDateFormat FORMAT;
        /**
         * Reused on every update instead of allocating a new Date.
         */
        Date mDate;

        DayOfWeekTextViewUpdater(TextView v, String dateBundleKey) {
            super(v, dateBundleKey);
            // "EEEE" is the full weekday name, such as "Monday" in English.
            FORMAT = new SimpleDateFormat("EEEE", ApplicationUtil.getAppLocale(v.getContext()));
            mDate = new Date();
        }

        @Override
        public boolean update(Bundle bundle) {
            String newText = null;

            if (bundle != null) {
                // Long.MIN_VALUE marks a missing key; a stored timestamp equal to it would also be
                // shown as empty.
                long timestamp = bundle.getLong(mBundleKey, Long.MIN_VALUE);
                if (timestamp != Long.MIN_VALUE) {
                    mDate.setTime(timestamp);
                    newText = FORMAT.format(mDate);
                }
            }

            boolean isUpdated = false;
            if (!StringUtil.equals(mView.getText(), newText)) {
                mView.setText(newText);
                isUpdated = true;
            }

            return isUpdated;
        }
    }




    /**
     * Duration TextView updater. The Bundle value is a duration in milliseconds (int),
     * displayed as elapsed time.
     */
    protected static class DurationTextViewUpdater extends TextViewUpdater {
        /**
         * Reused buffer handed to DateUtils.formatElapsedTime on each update.
         */
        private StringBuilder mStringBuffer = new StringBuilder();

        DurationTextViewUpdater(TextView v, String intBundleKey) {
            super(v, intBundleKey);
        }

        @Override
        public boolean update(Bundle mediaBundle) {
            String newText = null;

            if (mediaBundle != null) {
                // Integer.MIN_VALUE marks a missing key; a stored value equal to it is shown as
                // empty.
                int durationInMillisec = mediaBundle.getInt(mBundleKey, Integer.MIN_VALUE);
                if (durationInMillisec != Integer.MIN_VALUE) {
                    // Integer division drops the fraction: 125999 ms becomes 125 seconds,
                    // formatted as 2 minutes 5 seconds.
                    int durationInSec = durationInMillisec / 1000;
                    newText = DateUtils.formatElapsedTime(mStringBuffer, durationInSec);
                }
            }

            boolean isUpdated = false;
            if (!StringUtil.equals(mView.getText(), newText)) {
                mView.setText(newText);
                isUpdated = true;
            }

            return isUpdated;
        }
    }





    @SuppressWarnings("deprecation")
    protected static abstract class DateTextViewUpdater extends TextViewUpdater {
        /**
         * Set from the Bundle just before getFormattedTime, which subclasses read instead of
         * taking a parameter.
         */
        Date mDate;

        /**
         * Called only after mDate holds a valid timestamp; the returned text is shown as is.
         */
        protected abstract String getFormattedTime();

        DateTextViewUpdater(TextView v, String dateBundleKey) {
            super(v, dateBundleKey);
            mDate = new Date();
        }

        @Override
        public boolean update(Bundle bundle) {
            String newText = null;

            if (bundle != null) {
                // Long.MIN_VALUE marks a missing key and leads to null text.
                long timestamp = bundle.getLong(mBundleKey, Long.MIN_VALUE);
                if (timestamp != Long.MIN_VALUE) {
                    mDate.setTime(timestamp);
                    newText = getFormattedTime();
                }
            }

            boolean isUpdated = false;
            if (!StringUtil.equals(mView.getText(), newText)) {
                mView.setText(newText);
                isUpdated = true;
            }

            return isUpdated;
        }
    }



    protected static class FullDateTextViewUpdater extends DateTextViewUpdater {
        FullDateTextViewUpdater(TextView v, String dateBundleKey) {
            super(v, dateBundleKey);
        }

        @Override
        protected String getFormattedTime() {
            // Builds a new formatter on each call, using the default locale and time zone; the
            // FULL style spells out weekday, day, month and year.
            return SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL).format(mDate);
        }
    }



    protected static class HourOfDayMinutesTextViewUpdater extends DateTextViewUpdater {
        /**
         * Both formatters are created once, when the class loads, with the default locale of that
         * moment.
         */
        static final SimpleDateFormat FORMAT_24H = new SimpleDateFormat("H:mm", Locale.getDefault());
        static final SimpleDateFormat FORMAT_12H = new SimpleDateFormat("h:mm a", Locale.getDefault());

        HourOfDayMinutesTextViewUpdater(TextView v, String dateBundleKey) {
            super(v, dateBundleKey);
        }

        @Override
        protected String getFormattedTime() {
            // The 24-hour setting is read on every update, so a change to it applies on the next
            // update: 14:05 shows as "14:05" or "2:05 PM".
            return DateFormat.is24HourFormat(mView.getContext()) ? FORMAT_24H.format(mDate) : FORMAT_12H.format(mDate);
        }
    }




    protected static class HourOfDayTextViewUpdater extends DateTextViewUpdater {
        static final SimpleDateFormat FORMAT_24H = new SimpleDateFormat("H:mm", Locale.getDefault());
        /**
         * The 12-hour pattern has no minutes, so 14:05 shows as "2 PM", while 24-hour mode shows
         * "14:05".
         */
        static final SimpleDateFormat FORMAT_12H = new SimpleDateFormat("h a", Locale.getDefault());

        HourOfDayTextViewUpdater(TextView v, String dateBundleKey) {
            super(v, dateBundleKey);
        }

        @Override
        protected String getFormattedTime() {
            return DateFormat.is24HourFormat(mView.getContext()) ? FORMAT_24H.format(mDate) : FORMAT_12H.format(mDate);
        }
    }



    /**
     * Html TextView updater, which convert the Html format to a readable string.
     */
    protected static class HtmlTextViewUpdater extends TextViewUpdater {
        HtmlTextViewUpdater(TextView v, String htmlBundleKey) {
            super(v, htmlBundleKey);
        }

        @Override
        public boolean update(Bundle mediaBundle) {
            String newText = null;

            if (mediaBundle != null) {
                newText = mediaBundle.getString(mBundleKey);
                // Null and empty strings skip parsing; an empty string is shown as empty text.
                if (!StringUtil.isNullOrEmpty(newText)) {
                    // toString drops the styling spans and keeps only the text: "<b>Hi</b> &amp;
                    // bye" becomes "Hi & bye".
                    newText = Html.fromHtml(newText).toString();
                }
            }

            boolean isUpdated = false;
            if (!StringUtil.equals(mView.getText(), newText)) {
                mView.setText(newText);
                isUpdated = true;
            }

            return isUpdated;
        }
    }




    /**
     * Integer TextView updater. The text is cleared if there isn't an Integer value.
     */
    protected static class IntegerTextViewUpdater extends TextViewUpdater {
        IntegerTextViewUpdater(TextView v, String intBundleKey) {
            super(v, intBundleKey);
        }

        @Override
        public boolean update(Bundle mediaBundle) {
            String newText = null;

            if (mediaBundle != null) {
                // Integer.MIN_VALUE marks a missing key; a stored value equal to it is shown as
                // empty.
                int value = mediaBundle.getInt(mBundleKey, Integer.MIN_VALUE);
                if (value != Integer.MIN_VALUE) {
                    // For example, 42 is shown as "42".
                    newText = String.valueOf(value);
                }
            }

            boolean isUpdated = false;
            if (!StringUtil.equals(mView.getText(), newText)) {
                mView.setText(newText);
                isUpdated = true;
            }

            return isUpdated;
        }
    }




    /**
     * Resource id TextView updater.
     *
     * The Bundle member must be a string resource id.
     */
    protected static class ResourceTextViewUpdater extends TextViewUpdater {
        ResourceTextViewUpdater(TextView v, String integerResBundleKey) {
            super(v, integerResBundleKey);
        }

        @Override
        public boolean update(Bundle bundle) {
            String newText = null;

            if (bundle != null) {
                // 0 is used as the missing-key value because it is never a valid resource id.
                int resId = bundle.getInt(mBundleKey, 0);
                if (resId != 0) {
                    try {
                        newText = mView.getResources().getString(resId);
                    } catch (Resources.NotFoundException e) {
                        // An unknown id clears the text instead of letting the exception escape
                        // update.
                        newText = null;
                    }
                }
            }

            boolean isUpdated = false;
            if (!StringUtil.equals(mView.getText(), newText)) {
                mView.setText(newText);
                isUpdated = true;
            }

            return isUpdated;
        }
    }




    protected static class ParcelableValueTextViewUpdater extends TextViewUpdater {
        ParcelableValueTextViewUpdater(TextView v, String parcelableBundleKey) {
            super(v, parcelableBundleKey);
        }

        /**
         * Set the TextViews' text. It's not this method responsibility to set the view visible or not.
         *
         * @param mediaBundle New media data
         * @return TRUE if the data changed, otherwise FALSE.
         */
        @Override
        public boolean update(Bundle mediaBundle) {
            String newText = null;

            if (mediaBundle != null) {
                Parcelable parcelableValue = mediaBundle.getParcelable(mBundleKey);
                if (parcelableValue != null) {
                    // The text is whatever toString of the stored object returns.
                    newText = parcelableValue.toString();
                }
            }

            boolean isUpdated = false;
            if (!StringUtil.equals(mView.getText(), newText)) {
                mView.setText(newText);
                isUpdated = true;
            }

            return isUpdated;
        }
    }





    protected static class RatingBarUpdater extends ViewUpdater<RatingBar> {
        private String mBundleKey;

        RatingBarUpdater(RatingBar v, String bundleKey) {
            super(v);
            mBundleKey = bundleKey;
        }

        @Override
        public boolean update(Bundle mediaBundle) {
            // Float.MIN_VALUE, the smallest positive float, is the rating used when the Bundle or
            // key is missing.
            float newRating = Float.MIN_VALUE;

            if (mediaBundle != null) {
                // The value is read as a float.
                newRating = mediaBundle.getFloat(mBundleKey, Float.MIN_VALUE);
            }

            boolean isUpdated = false;
            // Exact float comparison; setRating runs and a change is reported only when the value
            // differs.
            if (mView.getRating() != newRating) {
                mView.setRating(newRating);
                isUpdated = true;
            }

            return isUpdated;
        }
    }





    /**
     * TextView List updater. The non-empty strings are joined with ", ".
     */
    protected static class StringArrayTextViewUpdater extends TextViewUpdater {
        StringArrayTextViewUpdater(TextView v, String stringArrayBundleKey) {
            super(v, stringArrayBundleKey);
        }

        @Override
        public boolean update(Bundle mediaBundle) {
            String newText = null;

            ArrayList<String> list = (mediaBundle == null) ? null : mediaBundle.getStringArrayList(mBundleKey);
            // A null Bundle, missing key or empty list leaves the text null, which clears it.
            if ((list != null) && !list.isEmpty()) {
                StringBuilder buffer = new StringBuilder();

                boolean isFirstString = true;
                for (String item : list) {
                    // Null and empty items are skipped without leaving separators: ["Rock", "",
                    // null, "Jazz"] gives "Rock, Jazz".
                    if (!StringUtil.isNullOrEmpty(item)) {
                        if (!isFirstString) {
                            buffer.append(", ");
                        }
                        buffer.append(item);

                        isFirstString = false;
                    }
                }
                // A list holding only empty items yields "" rather than null.
                newText = buffer.toString();
            }

            boolean isUpdated = false;
            if (!StringUtil.equals(mView.getText(), newText)) {
                mView.setText(newText);
                isUpdated = true;
            }

            return isUpdated;
        }
    }




    /**
     * TextView updater
     */
    protected static class TextViewUpdater extends ViewUpdater<TextView> {
        /**
         * Read by this class and every text updater subclass.
         */
        final protected String mBundleKey;

        public TextViewUpdater(TextView v, String bundleKey) {
            super(v);
            mBundleKey = bundleKey;
        }

        /**
         * Set the TextViews' text. It's not this method responsibility to set the view
         * visible or not.
         * @param mediaBundle New media data
         * @return TRUE if the data changed, otherwise FALSE.
         */
        @Override
        public boolean update(Bundle mediaBundle) {
            String newText = null;

            if (mediaBundle != null) {
                // A missing key gives null, which clears the text.
                newText = mediaBundle.getString(mBundleKey);
            }

            boolean isUpdated = false;
            // setText runs only when the text differs, so unchanged data reports false.
            if (!StringUtil.equals(mView.getText(), newText)) {
                mView.setText(newText);
                isUpdated = true;
            }

            return isUpdated;
        }
    }

    /**
     * Keeps a checkable button in sync with a favorites store both ways: user taps write to the
     * database, and local broadcasts from the database update every button that shows the same
     * item.
     */
    public abstract static class FavoriteButtonViewUpdater extends ViewUpdater<TdCompoundImageButton> {

        /**
         * Registered in the constructor; release must run to unregister it from
         * LocalBroadcastManager.
         */
        private BroadcastReceiver mFavoriteReceiver;
        /**
         * Created during field initialization, which runs before the constructor body reads the
         * action names from it, so createFavoriteDatabase must not rely on state set in a subclass
         * constructor and must return non-null.
         */
        private FavoriteDatabase mDatabase = createFavoriteDatabase();
        /**
         * Item currently shown; read by the checked listener and the broadcast receiver.
         */
        private Bundle mItem;

        protected abstract FavoriteDatabase createFavoriteDatabase();

        public FavoriteButtonViewUpdater(TdCompoundImageButton button) {
            super(button);

            // Add/remove the item to the favorite
            mView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View buttonView, boolean isChecked, boolean fromUi) {
                    // fromUi filters out the setChecked calls made by update and the receiver, so
                    // syncing the button never writes back to the database; after release,
                    // mDatabase is null and taps are ignored.
                    if (fromUi && mDatabase != null) {
                        if (isChecked) {
                            mDatabase.addFavorite(mItem);
                        } else {
                            mDatabase.removeFavorite(mItem);
                        }
                    }
                }
            });

            // Update the favorite image button when the favorites data change
            mFavoriteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final Bundle itemBundle = intent.getBundleExtra("com.brivalor.extra.Bundle");
                    // Only broadcasts about the item this button shows are applied, as decided by
                    // TdBundle.equals.
                    if (TdBundle.equals(mItem, itemBundle)) {
                        if (mView != null) {
                            // A missing extra counts as not favorited.
                            boolean favorited = intent.getBooleanExtra("com.brivalor.extra.boolean.favorited", false);
                            mView.setChecked(favorited);
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            // Added and removed items arrive at the same receiver; the favorited extra carries the
            // new state.
            intentFilter.addAction(mDatabase.getActionItemAdded());
            intentFilter.addAction(mDatabase.getActionItemRemoved());
            LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(mFavoriteReceiver, intentFilter);
        }


        @Override
        public void release() {
            if (mFavoriteReceiver != null) {
                // Runs before super.release nulls mView, whose context is needed to reach the
                // LocalBroadcastManager.
                LocalBroadcastManager.getInstance(mView.getContext()).unregisterReceiver(mFavoriteReceiver);
                mFavoriteReceiver = null;
            }

            if (mDatabase != null) {
                mDatabase.release();
                mDatabase = null;
            }

            super.release();
        }

        @Override
        public boolean update(Bundle newItem) {
            boolean isUpdated = false;

            // INVISIBLE keeps the button's layout space while there is no item.
            mView.setVisibility(newItem == null ? View.INVISIBLE : View.VISIBLE);

            // Only items with an id can be added to the favorites
            boolean enable = (newItem != null) && !StringUtil.isNullOrEmpty(newItem.getString("Id"));
            // setEnabled is skipped when the state already matches.
            if (mView.isEnabled() != enable) {
                mView.setEnabled(enable);
            }

            // The database is queried only when the item differs by MediaBundle.equals, so two
            // updates with equal Bundles query it once.
            if (!MediaBundle.equals(mItem, newItem)) {
                mItem = newItem;
                final boolean favorited = mDatabase.isFavorite(mItem);
                // A change is reported only when the checked state flips; visibility and enabled
                // changes do not count.
                if (mView.isChecked() != favorited) {
                    mView.setChecked(favorited);
                    isUpdated = true;
                }
            }

            return isUpdated;
        }

    }
}
