/*
 * Shows one weather alert Bundle in a dialog whose layout id comes from the "Layout" argument.
 * onCreateView builds the view holder. onActivityCreated then takes the alert from saved state or
 * the arguments and pushes it into the holder. onSaveInstanceState keeps the alert, so a recreated
 * dialog shows the same one.
 */
package com.brivalor.weather;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.MainActivity;

public class WeatherAlertDialog extends DialogFragment
{
    private Bundle mWeatherAlertBundle;
    private WeatherAlertViewHolder mWeatherAlertViewHolder;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MainActivity activity = (MainActivity) getActivity();
        int layout = getArguments().getInt("Layout");

        View rootView = inflater.inflate(layout, container, false);
        mWeatherAlertViewHolder = new WeatherAlertViewHolder(rootView, activity.getBitmapMemoryCache());

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Bundle weatherAlertBundle = null;

        // Saved state wins over the arguments, so after recreation the alert stored by
        // onSaveInstanceState is shown rather than the original argument.
        Bundle state = (savedInstanceState != null) ? savedInstanceState : getArguments();
        if ( state != null )
        {
            weatherAlertBundle = state.getBundle("WeatherAlert");
        }

        setWeatherAlertBundle(weatherAlertBundle);
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBundle("WeatherAlert", mWeatherAlertBundle);
    }


    @Override
    public void onDestroyView()
    {
        if ( mWeatherAlertViewHolder != null )
        {
            // After release the holder is dropped, so later setWeatherAlertBundle calls only store
            // the Bundle.
            mWeatherAlertViewHolder.release();
            mWeatherAlertViewHolder = null;
        }

        super.onDestroyView();
    }


    public void setWeatherAlertBundle(Bundle weatherAlertBundle)
    {
        mWeatherAlertBundle = weatherAlertBundle;

        if ( mWeatherAlertViewHolder != null )
            mWeatherAlertViewHolder.update(weatherAlertBundle);
    }
}
