/*
 * Exposes the weather dialog in this package, adding no behavior and closed to subclassing.
 */
package com.brivalor.stdapp;

public final class WeatherDialog extends com.brivalor.weather.WeatherDialog {
}
