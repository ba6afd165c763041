/*
 * Shows current weather, a daily and an hourly forecast list, and a button for the first active
 * alert, all fed from WEATHER_UPDATED broadcasts. onCreateView finds the views and shows the
 * loading view, and onActivityCreated attaches adapters over the two member lists. onStart
 * registers the receiver, replays the last sticky broadcast and asks WeatherService for fresh
 * data. Each update passes through onWeatherUpdated, which refills the current-weather holder, the
 * alert button and both lists, then swaps the loading view for the content. onStop unregisters the
 * receiver, and onDestroyView drops the view references, which the setters check for null.
 */
package com.brivalor.weather;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.brivalor.MainActivity;
import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.TemperatureUtil;

import java.util.ArrayList;

import org.lucasr.twowayview.TwoWayView;

public class WeatherDialog extends DialogFragment
{
    /**
     * Matches the action whose Intents carry the CurrentWeather, forecast and WeatherAlerts extras
     * read in onWeatherUpdated.
     */
    private static final IntentFilter WEATHER_UPDATED_FILTER = new IntentFilter("com.brivalor.action.WEATHER_UPDATED");

    private View mAlertButton;
    private WeatherViewHolder mCurrentWeatherViewHolder;
    private ArrayList<Bundle> mDailyWeatherBundleList = new ArrayList<Bundle>();
    private ListView mDailyListView;
    private WeatherAdapter mDailyWeatherAdapter;
    private ArrayList<Bundle> mHourlyWeatherBundleList = new ArrayList<Bundle>();
    private TwoWayView mHourlyListView;
    private WeatherAdapter mHourlyWeatherAdapter;
    private View mLoadingView;
    private View mMainContentView;
    /**
     * First active alert from the latest update, or null; it decides the alert button's visibility
     * and is what showWeatherAlertDialog passes on.
     */
    private Bundle mWeatherAlert;
    private BroadcastReceiver mWeatherReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            onWeatherUpdated(intent);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MainActivity activity = (MainActivity) getActivity();
        int layout = getArguments().getInt("Layout");

        View rootView = inflater.inflate(layout, container, false);

        // Weather alert button
        mAlertButton = rootView.findViewById(R.id.tritonApp_weather_button_alert);
        if ( mAlertButton != null )
        {
            // Hidden until an update brings an active alert; setWeatherAlert then shows it.
            mAlertButton.setVisibility(View.GONE);
            mAlertButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showWeatherAlertDialog();
                }
            });
        }

        // Temperature unit
        String temperatureUnit = TemperatureUtil.getTemperatureUnit(activity);

        RadioButton cButton = (RadioButton) rootView.findViewById(R.id.tritonApp_weather_radioButton_temperatureUnit_celcius);
        if ( cButton != null )
        {
            // Checked when the stored unit matches this button's string, before the listener is
            // attached, so restoring the state does not write the setting back.
            cButton.setChecked(temperatureUnit.equals("\u2103"));

            cButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
                {
                    // Only a check, not an uncheck, writes the unit.
                    if ( checked )
                        TemperatureUtil.setTemperatureUnit(getActivity(), "\u2103");
                }
            });
        }

        RadioButton fButton = (RadioButton) rootView.findViewById(R.id.tritonApp_weather_radioButton_temperatureUnit_fahrenheit);
        if ( fButton != null )
        {
            fButton.setChecked(temperatureUnit.equals("\u2109"));

            fButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
                {
                    if ( checked )
                        TemperatureUtil.setTemperatureUnit(getActivity(), "\u2109");
                }
            });
        }

        mCurrentWeatherViewHolder = new WeatherViewHolder(rootView, activity.getBitmapMemoryCache());
        mLoadingView = rootView.findViewById(R.id.tritonApp_weather_view_loading);
        mMainContentView = rootView.findViewById(R.id.tritonApp_weather_view_mainContent);
        mDailyListView = (ListView) rootView.findViewById(R.id.tritonApp_listWidget_listView);
        mHourlyListView = (TwoWayView) rootView.findViewById(R.id.tritonApp_weather_horizontalListView_hourly);

        // Content stays hidden until the first onWeatherUpdated call from onStart.
        setLoading(true);
        return rootView;
    }


    private void showWeatherAlertDialog()
    {
        // With no active alert the click does nothing.
        if ( mWeatherAlert != null )
        {
            // The "AlertLayout" argument becomes the child dialog's "Layout", which
            // WeatherAlertDialog inflates.
            int alertLayout = getArguments().getInt("AlertLayout");

            Bundle args = new Bundle();
            args.putInt("Layout", alertLayout);
            args.putBundle("WeatherAlert", mWeatherAlert);

            WeatherAlertDialog weatherAlertDialog = new WeatherAlertDialog();
            weatherAlertDialog.setArguments(args);
            weatherAlertDialog.setStyle(STYLE_NO_TITLE, 0);

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // Adding to the back stack lets Back remove the alert dialog; show commits the
            // transaction.
            ft.addToBackStack("WeatherAlertDialog");
            weatherAlertDialog.show(ft, "WeatherAlertDialog");
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Daily weather
        if ( mDailyListView != null )
        {
            // Adapters are created only for list views present in the layout, which is why the
            // setters test the list view before using the adapter.
            int itemLayout = getArguments().getInt("DailyItemLayout");
            mDailyWeatherAdapter = new WeatherAdapter(getActivity(), itemLayout, mDailyWeatherBundleList);
            // The adapter gets the activity's cache, the same one the current-weather holder uses.
            mDailyWeatherAdapter.setBitmapMemoryCache(getBitmapMemoryCache());
            mDailyListView.setAdapter(mDailyWeatherAdapter);
        }

        // Hourly weather
        if ( mHourlyListView != null )
        {
            int itemLayout = getArguments().getInt("HourlyItemLayout");
            mHourlyWeatherAdapter = new WeatherAdapter(getActivity(), itemLayout, mHourlyWeatherBundleList);
            mHourlyWeatherAdapter.setBitmapMemoryCache(getBitmapMemoryCache());
            mHourlyListView.setAdapter(mHourlyWeatherAdapter);
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();

        Activity activity = getActivity();
        // registerReceiver returns the last sticky WEATHER_UPDATED Intent or null; passing it to
        // onWeatherUpdated fills the views at once, and a null clears them and still ends loading.
        Intent i = activity.registerReceiver(mWeatherReceiver, WEATHER_UPDATED_FILTER);
        onWeatherUpdated(i);

        // Start a new update
        WeatherService.intentRequestWeather(activity);
    }


    @Override
    public void onStop()
    {
        // Unregisters the receiver registered in onStart, so no update touches the views while
        // stopped.
        getActivity().unregisterReceiver(mWeatherReceiver);
        super.onStop();
    }


    @Override
    public void onDestroyView()
    {
        if ( mCurrentWeatherViewHolder != null )
        {
            mCurrentWeatherViewHolder.release();
            mCurrentWeatherViewHolder = null;
        }

        // Nulling the views makes the null checks in setLoading, setWeatherAlert and the forecast
        // setters skip them until onCreateView runs again.
        mAlertButton = null;
        mDailyListView = null;
        mHourlyListView = null;
        mMainContentView = null;
        mLoadingView = null;

        super.onDestroyView();
    }


    protected void setLoading(boolean isLoading)
    {
        if ( mLoadingView != null )
            mLoadingView.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);

        if ( mMainContentView != null )
            mMainContentView.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
    }


    private BitmapMemoryCache getBitmapMemoryCache()
    {
        // Requires the host activity to be a MainActivity; any other host throws
        // ClassCastException.
        return ((MainActivity) getActivity()).getBitmapMemoryCache();
    }


    private void onWeatherUpdated(Intent i)
    {
        Bundle currentWeather = null;
        Bundle firstActiveAlert = null;
        ArrayList<Bundle> dailyWeatherForecastList = null;
        ArrayList<Bundle> hourlyWeatherForecastList = null;

        // A null Intent leaves every value null, so the holder gets null, the alert button hides
        // and both lists empty.
        if ( i != null )
        {
            currentWeather = i.getBundleExtra("CurrentWeather");
            dailyWeatherForecastList = i.getParcelableArrayListExtra("DailyWeatherForecasts");
            hourlyWeatherForecastList = i.getParcelableArrayListExtra("HourlyWeatherForecasts");
            ArrayList<Bundle> weatherAlertList = i.getParcelableArrayListExtra("WeatherAlerts");
            // Which alert counts as first active is decided by WeatherUtil.getFirstActiveAlert.
            firstActiveAlert = WeatherUtil.getFirstActiveAlert(weatherAlertList);
        }

        setCurrentWeather(currentWeather);
        setWeatherAlert(firstActiveAlert);
        setDailyWeatherForecast(dailyWeatherForecastList);
        setHourlyWeatherForecast(hourlyWeatherForecastList);
        // Loading ends after every update, even an empty one.
        setLoading(false);
    }


    private void setWeatherAlert(Bundle alert)
    {
        mWeatherAlert = alert;

        if ( mAlertButton != null )
            mAlertButton.setVisibility((mWeatherAlert==null) ? View.GONE : View.VISIBLE);
    }


    private void setCurrentWeather(Bundle currentWeather)
    {
        // Skipped after onDestroyView has released and dropped the holder.
        if ( mCurrentWeatherViewHolder != null )
            mCurrentWeatherViewHolder.update(currentWeather);
    }


    private void setDailyWeatherForecast(ArrayList<Bundle> dailyForecasts)
    {
        if ( mDailyListView != null )
        {
            // The list is cleared first so an update without forecasts empties the list instead of
            // keeping old rows.
            mDailyWeatherBundleList.clear();

            if ( dailyForecasts != null )
            {
                // At most 24 daily entries are copied: with 30 forecasts itemCount is min(30, 24)
                // = 24, with 7 it is 7.
                int itemCount = Math.min(dailyForecasts.size(), 24);
                for (int i = 0; i < itemCount; i++)
                {
                    mDailyWeatherBundleList.add(dailyForecasts.get(i));
                }
            }

            // mDailyWeatherAdapter is non-null here because onActivityCreated builds it whenever
            // mDailyListView exists; this relies on onActivityCreated having run first.
            mDailyWeatherAdapter.notifyDataSetChanged();
        }
    }


    private void setHourlyWeatherForecast(ArrayList<Bundle> hourlyForecasts)
    {
        if ( mHourlyListView != null )
        {
            mHourlyWeatherBundleList.clear();

            if ( hourlyForecasts != null )
            {
                // Same cap for hourly entries: 48 forecasts give min(48, 24) = 24 rows.
                int itemCount = Math.min(hourlyForecasts.size(), 24);
                for (int i = 0; i < itemCount; i++)
                {
                    mHourlyWeatherBundleList.add(hourlyForecasts.get(i));
                }
            }

            // Redraws the horizontal list from the refilled mHourlyWeatherBundleList.
            mHourlyWeatherAdapter.notifyDataSetChanged();
        }
    }
}
