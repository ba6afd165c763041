/*
 * Converts Celsius to Fahrenheit and stores the chosen unit symbol in a private preferences file.
 * Until setTemperatureUnit writes a value, the unit defaults to ℉ for US locales and ℃ otherwise.
 */
package com.brivalor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Utilities for temperature.
 */
public abstract class TemperatureUtil
{
    /**
     * Example: 100 gives 900/5 + 32 = 212; -40 maps to -40.
     */
    public static float celsiusToFahrenheit(float celsius)
    {
        // F = 9/5 x C + 32
        return 9.0f * celsius / 5.0f + 32.0f;
    }

    public static SharedPreferences getSharedPreferences(Context context)
    {
        return context.getSharedPreferences("TemperatureUtil", Context.MODE_PRIVATE);
    }

    public static String getTemperatureUnit(Context context)
    {
        String deftVal = Locale.getDefault().getCountry().equals("US") ? "℉" : "℃";
        return getSharedPreferences(context).getString("TemperatureUnit", deftVal);
    }

    public static void setTemperatureUnit(Context context, String value)
    {
        Assert.assertNotNull(value);
        SharedPreferences.Editor prefEditor = getSharedPreferences(context).edit();
        prefEditor.putString("TemperatureUnit", value);
        // commit writes synchronously, and its boolean result is ignored.
        prefEditor.commit();
    }
}
