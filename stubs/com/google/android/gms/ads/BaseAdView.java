// Stand-in for the Google Mobile Ads SDK (no ad is ever served: ads never fill).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * An empty banner view: every load is answered on the main thread with ERROR_CODE_NO_FILL.
 */
public abstract class BaseAdView extends FrameLayout {
    private AdListener mAdListener;

    protected BaseAdView(Context context) {
        super(context);
    }

    /**
     * The unit ID is dropped; the SDK refuses to load an ad without one.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    protected void postNoFill() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A destroyed view no longer reports.
                if (mAdListener != null)
                    mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        mAdListener = null;
    }
}
