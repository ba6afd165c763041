/*
 * Holds helpers shared by the Google ads banners: a list of test device ids, the custom extras
 * attached to each DFP request, and readable names for ad load error codes.
 */
package com.brivalor.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventExtras;
import com.brivalor.util.Assert;

import java.util.Locale;

/**
 * Utility class for Google ads SDK components.
 * <p/>
 * Add here the test device hash id to receive tests ads ("Test Mode").
 */
abstract class GoogleAdsUtil {

    /**
     * You can log your ad requests in Logcat to get your hash id.
     */
    static String[] TEST_DEVICES = {
            "0A6B4F7A1A3890B686C4DDDFE6922803",
            "2CD473EE57E23DA0CEF1BAAE8704590E",
            "6E7E45C0A2F2CA4C1691B331EE7E8716",
            "9B43B5C8C02C813646F0F899C8C37BDC",
            "EEC63853D72458F31E2718F2FF764B65",

            AdRequest.DEVICE_ID_EMULATOR,   // The Android emulator
            PublisherAdRequest.DEVICE_ID_EMULATOR
    };


    /**
     * Always sends the default locale's language, e.g. "en". The station "Id" is added only when a
     * station is given, so a request with no station sends only the language.
     */
    static CustomEventExtras createAdRequestExtras(Context context, Bundle station) {
        CustomEventExtras extras = new CustomEventExtras();
        extras.setExtra("language", Locale.getDefault().getLanguage());
        
        if (station != null)
            extras.setExtra("station", station.getString("Id"));

        return extras;
    }


    /**
     * Maps the four known AdRequest error codes to their constant names. Any other code fails the
     * assertion and yields null if that call returns, so the caller logs "Banner error: null".
     */
    static String errorToStr(int error) {
        String errorName;
        switch (error) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorName = "ERROR_CODE_INTERNAL_ERROR";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorName = "ERROR_CODE_INVALID_REQUEST";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorName = "ERROR_CODE_NETWORK_ERROR";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorName = "ERROR_CODE_NO_FILL";
                break;
            default:
                errorName = null;
                Assert.fail("Unknown ad error code: " + error);
        }
        return errorName;
    }
}
