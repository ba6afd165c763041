/*
 * Shows a Google DFP banner for a station. loadStationAd reads the station's "DfpId" string, and
 * loadAd rebuilds the PublisherAdView only when that id changes. refresh sends the actual request,
 * with station extras and the last known location attached. The view's listener reports success or
 * failure to the Banner base through notifyBannerLoaded and notifyBannerUnavailable. resume and
 * pause forward to the current view, and destroy tears it down through reset.
 */
package com.brivalor.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.brivalor.util.LocationUtil;
import com.brivalor.util.Log;
import com.brivalor.util.StringUtil;

/**
 * Banner to show a Google DFP (Double Click For Publishers) ad.
 */
class BannerDfp extends Banner {

    private PublisherAdView mAdView;
    /**
     * Kept so that later refresh calls can attach the station extras; may be null.
     */
    private Bundle mStation;
    private String mUnitId;

    public BannerDfp(Context context) {
        super(context);
    }


    @Override
    public void resume() {
        if (mAdView != null)
            mAdView.resume();
    }


    @Override
    public void pause() {
        if (mAdView != null)
            mAdView.pause();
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


    /**
     * Does nothing until loadAd has created a view; each call sends a new request using the
     * station saved by the last loadStationAd.
     */
    public void refresh() {
        if (mAdView != null) {
            PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder()
                    .addNetworkExtras(GoogleAdsUtil.createAdRequestExtras(getContext(), mStation))
                    .setLocation(LocationUtil.getLastKnownLocation(getContext()));
            mAdView.loadAd(builder.build());
        }
    }


    /**
     * Load a Google DFP ad with the given ad unit id.
     */
    private void loadAd(String unitId) {
        // Repeating the current id, including null after null, leaves the existing view and its ad
        // untouched.
        if (!StringUtil.equals(mUnitId, unitId)) {
            mUnitId = unitId;

            // The old view is dropped before a new one is made, so an empty or null id leaves no
            // banner at all.
            reset();

            if (!StringUtil.isNullOrEmpty(unitId)) {
                mAdView = new PublisherAdView(getContext());
                mAdView.setAdUnitId(unitId);
                mAdView.setAdSizes(AdSize.BANNER);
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
                addView(mAdView);

                refresh();
            }
        }
    }


    private void reset() {
        if (mAdView != null) {
            // Listeners learn the banner is gone before the view is removed and destroyed.
            notifyBannerUnavailable();
            removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }


    /**
     * A null station or a missing key gives null, which loadAd treats as no ad.
     */
    private static String getAdUnitId(Bundle station) {
        String unitId = null;

        if (station != null)
            unitId = station.getString("DfpId");

        return unitId;
    }
}
