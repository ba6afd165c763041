/*
 * Normalizes ISO country and language codes and gives their display names. Both normalizers cut
 * the code at its first '-' or '_' through firstPart, fix its case, and keep it only if the JDK's
 * ISO list holds it.
 */
package com.brivalor.util;

import java.util.Arrays;
import java.util.Locale;

public abstract class LocaleUtil {

    /**
     * "us", " US " or "US-CA" give "US". A code that is not an ISO 3166 country gives null.
     */
    public static String NormalizeCountryCode(String countryCode) {
        // The US locale keeps case mapping independent of the device's locale, where a default
        // such as Turkish maps "i" differently.
        String code = firstPart(countryCode).toUpperCase(Locale.US);
        return Arrays.asList(Locale.getISOCountries()).contains(code) ? code : null;
    }


    /**
     * "EN", "en-US" or "en_CA" give "en". A code that is not an ISO 639 language gives null.
     */
    public static String NormalizeLanguage(String languageCode) {
        String code = firstPart(languageCode).toLowerCase(Locale.US);
        return Arrays.asList(Locale.getISOLanguages()).contains(code) ? code : null;
    }


    /**
     * @return The country name in the default locale, or null for a null or empty code.
     */
    public static String getLocalizedCountry(String countryCode) {
        return StringUtil.isNullOrEmpty(countryCode) ? null : new Locale("", countryCode).getDisplayCountry();
    }


    /**
     * @return The language name in the default locale, or null for a null or empty code.
     */
    public static String getLocalizedLanguage(String languageCode) {
        return StringUtil.isNullOrEmpty(languageCode) ? null : new Locale(languageCode).getDisplayLanguage();
    }


    /**
     * The code must not be null. '_' becomes '-' first so both separators cut the same way, e.g. "
     * en_CA " gives "en".
     */
    private static String firstPart(String code) {
        String trimmed = code.trim().replace('_', '-');
        int separatorIdx = trimmed.indexOf('-');
        return separatorIdx < 0 ? trimmed : trimmed.substring(0, separatorIdx);
    }
}
