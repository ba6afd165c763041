/*
 * Hosts four banner implementations stacked in one layout, each centered in a 320x50 dp box and
 * hidden until it reports a loaded ad through the listener callbacks. On every start it reads the
 * selected station from MainActivity, asks each banner to load that station's ad, and then listens
 * for local station-changed broadcasts until stop. Resume and pause are forwarded to the banners,
 * and the banners are destroyed along with the view. The banner list exists only between
 * onCreateView and onDestroyView, so every path that uses it checks for null.
 */
package com.brivalor.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brivalor.MainActivity;
import com.brivalor.R;
import com.brivalor.util.ResourcesUtil;

import java.util.ArrayList;

/**
 * AdBannerFragment shows banner ads and reloads them when the station changes.
 */
public class AdBannerFragment extends Fragment implements Banner.BannerListener {
    // Receivers
    private static final IntentFilter STATION_RECEIVER_FILTER = new IntentFilter("com.brivalor.action.STATION_CHANGED");
    /**
     * Null before the view is created and after it is destroyed; a station broadcast arriving then
     * is ignored.
     */
    private ArrayList<Banner> mBanners;
    private BroadcastReceiver mStationReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout adBannerLayout = (RelativeLayout) inflater.inflate(R.layout.tritonapp_adbanner, container, false);
        Context context = adBannerLayout.getContext();
        mBanners = new ArrayList<>();
        mBanners.add(new BannerWebView(context));
        mBanners.add(new BannerDfp(context));
        mBanners.add(new BannerAdX(context));
        mBanners.add(new BannerWebViewSync(context));

        // Centered layout for each banner
        int width = ResourcesUtil.densityPixelsToPixels(context, 320);
        // The size is fixed in dp and converted to pixels for the device, so each banner gets the
        // same box on any screen density.
        int height = ResourcesUtil.densityPixelsToPixels(context, 50);
        // One params object is shared by all banners, so they all sit centered on top of each
        // other.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);


        for (Banner banner : mBanners) {
            // Banners start hidden and become visible only when they report a loaded ad.
            banner.setVisibility(View.GONE);
            banner.setBannerListener(this);
            adBannerLayout.addView(banner, params);
        }
        return adBannerLayout;
    }


    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered on every start because onStop drops it, which also reloads
        // ads for the current station each time.
        registerStationReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mBanners != null) {
            for (Banner banner : mBanners) {
                banner.resume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBanners != null) {
            for (Banner banner : mBanners) {
                banner.pause();
            }
        }
    }

    @Override
    public void onStop() {
        // Unregistered before the superclass stop so no station broadcast reaches the banners
        // after this point.
        unregisterStationReceiver();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mBanners != null) {
            for (Banner banner : mBanners) {
                banner.destroy();
            }
            // The list is cleared and nulled so later callbacks see null and skip the destroyed
            // banners.
            mBanners.clear();
            mBanners = null;
        }
        super.onDestroyView();
    }

    // ------------------------------------------------------------------------
    //  Banner.BannerListener implementation
    @Override
    public void onBannerLoaded(Banner banner) {
        banner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBannerUnavailable(Banner banner) {
        banner.setVisibility(View.GONE);
    }

    private void registerStationReceiver() {
        // The cast requires the host activity to be MainActivity.
        MainActivity mainActivity = (MainActivity) getActivity();
        Bundle station = mainActivity.getSelectedStation();
        // Broadcasts only report later changes, so the current selection is applied directly
        // first.
        onStationChanged(station);
        // Guards against registering a second receiver if start runs again before stop.
        if (mStationReceiver == null) {
            mStationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle station = intent.getBundleExtra("com.brivalor.intent.extra.STATION");
                    onStationChanged(station);
                }
            };
            LocalBroadcastManager.getInstance(mainActivity).registerReceiver(mStationReceiver, STATION_RECEIVER_FILTER);
        }
    }


    private void unregisterStationReceiver() {
        if (mStationReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationReceiver);
            mStationReceiver = null;
        }
    }


    private void onStationChanged(Bundle station) {
        // A null station or a destroyed view leaves the banners untouched.
        if (station != null && mBanners != null) {
            for (Banner banner : mBanners) {
                banner.loadStationAd(station);
            }
        }
    }
}
