package com.brivalor.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.brivalor.util.LocationUtil;
import com.brivalor.util.Log;
import com.brivalor.util.StringUtil;

/**
 * Banner backed by a Google Mobile Ads AdView whose ad unit id is the station's "AdxId". A station
 * change rebuilds the AdView only when that id differs from the current one; with the same id the
 * existing view is kept and no new request is made. A null or empty id tears down any current view
 * and reports the banner unavailable, leaving it empty.
 */
class BannerAdX extends Banner {
    private AdView mAdView;
    private String mUnitId;
    /**
     * Kept so refresh can build the request extras from the latest station, even when the unit id
     * did not change.
     */
    private Bundle mStation;

    public BannerAdX(Context context) {
        super(context);
    }

    @Override
    public void resume() {
        if (mAdView != null) {
            mAdView.resume();
        }

    }

    @Override
    public void pause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void destroy() {
        reset();
    }

    @Override
    public void loadStationAd(Bundle station) {
        mStation = station;
        String unitId = getAdUnitId(station);
        loadAd(unitId);
    }

    private void loadAd(String unitId) {
        if (!StringUtil.equals(mUnitId, unitId)) {
            mUnitId = unitId;
            // reset tells the listener the banner is unavailable before dropping the old view, so
            // it is hidden until the new ad loads.
            reset();
            if (!StringUtil.isNullOrEmpty(unitId)) {
                mAdView = new AdView(getContext());
                mAdView.setAdUnitId(unitId);
                mAdView.setAdSize(AdSize.BANNER);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        notifyBannerLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.w(TAG, "Banner error: " + GoogleAdsUtil.errorToStr(errorCode));
                        notifyBannerUnavailable();
                    }
                });
                // Banner overrides addView to center the ad view inside this frame.
                addView(mAdView);
                refresh();
            }
        }
    }

    public void refresh() {
        if (mAdView != null) {
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtras(GoogleAdsUtil.createAdRequestExtras(getContext(), mStation));
            builder.setLocation(LocationUtil.getLastKnownLocation(getContext()));
            // Each id in TEST_DEVICES is registered as a test device on every request.
            for (String deviceId : GoogleAdsUtil.TEST_DEVICES) {
                builder.addTestDevice(deviceId);
            }
            mAdView.loadAd(builder.build());
        }
    }


    private void reset() {
        if (mAdView != null) {
            // Notifies only when a view existed, so a reset with no ad view sends no callback.
            notifyBannerUnavailable();
            removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }

    private static String getAdUnitId(Bundle station) {
        // A null station gives a null id, which removes any current ad view through loadAd.
        return station == null ? null : station.getString("AdxId");
    }
}
