/*
 * Binds a weather card layout to a Bundle of values. A nested image holder is registered under the
 * "Image" key, and the city, day, hour, temperature and description text views are each wired to a
 * bundle key through updaters. Temperature fields use a private updater that listens for
 * preference changes and re-renders its last bundle, so a unit switch refreshes the text without
 * new data. That listener is registered in the updater's constructor and must be balanced by
 * release, which unregisters it before the base release runs.
 */
package com.brivalor.weather;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.StringUtil;
import com.brivalor.util.TemperatureUtil;
import com.brivalor.viewholder.ImageViewHolder;
import com.brivalor.viewholder.ViewHolder;

public class WeatherViewHolder extends ViewHolder {

    public WeatherViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        // The image holder shares this holder's bitmap cache; its overlay button id is set before
        // it is added under "Image", the same key getNestedImageViewHolder reads back.
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView, bitmapMemoryCache, R.id.tritonApp_weatherViewHolder_imageView, false);
        imageViewHolder.setSelectButtonId(R.id.tritonApp_weatherViewHolder_button_imageOverlay);
        addNestedViewHolder(imageViewHolder, "Image");
    }

    @Override
    protected void onAddViewUpdaters() {
        addCityTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_city, "Coordinates");
        // Day-of-week and hour-of-day both read the one "Timestamp" key, each formatting it its
        // own way.
        addDayOfWeekTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_dayOfWeek, "Timestamp");
        addHourOfDayTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_hourOfDay, "Timestamp");
        // The four temperature views use the unit-aware updater rather than the plain text
        // updater.
        addTemperatureTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_temperature, "Temperature");
        addTemperatureTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_temperatureFeelslike, "FeelsLike");
        addTemperatureTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_temperatureMax, "MaxTemperature");
        addTemperatureTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_temperatureMin, "MinTemperature");
        addTextViewUpdater(R.id.tritonApp_weatherViewHolder_textView_description, "Description");
        setScrollViewId(R.id.tritonApp_weatherViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_weatherViewHolder_button_select);
    }

    @Override
    public ViewHolder getNestedImageViewHolder() {
        return getNestedViewHolder("Image");
    }

    /**
     * A view id missing from the layout yields no updater, so that field is skipped without error.
     */
    private void addTemperatureTextViewUpdater(int viewId, String bundleKey) {
        TextView textView = (TextView) mRootView.findViewById(viewId);
        if (textView != null) {
            TemperatureTextViewUpdater viewUpdater = new TemperatureTextViewUpdater(textView, bundleKey);
            addViewUpdater(viewUpdater);
        }
    }

    private static class TemperatureTextViewUpdater extends ViewHolder.TextViewUpdater implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Last bundle passed to update, kept so a preference change can re-render it; null until
         * the first update.
         */
        Bundle mBundle;

        TemperatureTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);

            SharedPreferences sharedPrefs = TemperatureUtil.getSharedPreferences(view.getContext());
            //noinspection ConstantConditions
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void release() {
            SharedPreferences sharedPrefs = TemperatureUtil.getSharedPreferences(mView.getContext());
            //noinspection ConstantConditions
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            // Unregistering first keeps a released updater from reacting to later preference
            // changes.
            super.release();
        }

        @Override
        public boolean update(Bundle bundle) {
            mBundle = bundle;
            // Integer.MIN_VALUE marks no temperature: a null bundle or absent key leaves valueStr
            // null, and setting null text clears the view.
            int temperature = (bundle == null) ? Integer.MIN_VALUE : bundle.getInt(mBundleKey, Integer.MIN_VALUE);
            String valueStr = null;
            if (temperature != Integer.MIN_VALUE) {
                String temperatureUnit = TemperatureUtil.getTemperatureUnit(mView.getContext());

                // Stored values are Celsius and are converted only when the unit is the Fahrenheit
                // sign, rounded to the nearest degree, so 21 becomes 69.8 and shows "70℉".
                if (temperatureUnit.equalsIgnoreCase("\u2109")) {
                    temperature = Math.round(TemperatureUtil.celsiusToFahrenheit(temperature));
                }
                valueStr = temperature + temperatureUnit;
            }

            boolean changed;
            // The text is only set when it differs, so the return value reports whether the view
            // actually changed.
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }
            return changed;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Update it so it can format the number using the new unit
            update(mBundle);
        }
    }
}
