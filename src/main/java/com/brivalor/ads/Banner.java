package com.brivalor.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivalor.util.Log;

/**
 * Base banner view. Subclasses report results through notifyBannerLoaded and
 * notifyBannerUnavailable, which the host uses to show or hide the banner.
 */
abstract class Banner extends FrameLayout {
    protected final String TAG = "Ads " + getClass().getSimpleName();
    private FrameLayout.LayoutParams mCenteredParams;
    private BannerListener mListener;


    public Banner(Context context) {
        super(context);

        // Centered layout for each banner
        mCenteredParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One params instance is reused for every child added through addView(View).
        mCenteredParams.gravity = Gravity.CENTER;
    }

    public abstract void resume();

    public abstract void pause();

    public abstract void destroy();

    public abstract void loadStationAd(Bundle station);

    /**
     * Set a listener that will be called when the ad is loaded or unavailable.
     */
    public void setBannerListener(BannerListener listener) {
        mListener = listener;
    }

    /**
     * Redefined addView method to force the centered layout.
     */
    @Override
    public void addView(View view) {
        // Only the single-argument addView is redirected. Calls that pass their own LayoutParams
        // keep them.
        addView(view, mCenteredParams);
    }

    /**
     * Notify the listener that the ad is loaded
     */
    protected void notifyBannerLoaded() {
        Log.i(TAG, "Banner loaded");
        if (mListener != null) {
            mListener.onBannerLoaded(this);
        }
    }

    /**
     * Notify the listener that ads are not loading
     */
    protected void notifyBannerUnavailable() {
        Log.i(TAG, "Banner unavailable");
        // Without a listener, a notification is only logged.
        if (mListener != null) {
            mListener.onBannerUnavailable(this);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Notify when a banner is loaded
    interface BannerListener {
        void onBannerLoaded(Banner banner);

        void onBannerUnavailable(Banner banner);
    }
}
