/*
 * Base for ads drawn over an activity: it holds the activity until destroy clears it, and
 * subclasses react to station changes and to the player starting to connect.
 */
package com.brivalor.ads;

import android.app.Activity;
import android.os.Bundle;

/**
 * An ad shown over the activity. AdInterstitialFragment forwards it the station changes and the
 * player's CONNECTING state.
 */
public abstract class Interstitial {
    protected Activity mActivity;


    public Interstitial(Activity activity) {
        mActivity = activity;
    }


    /**
     * Releases the activity. The interstitial is not used afterwards.
     */
    public void destroy() {
        mActivity = null;
    }


    public abstract void onStationChanged(Bundle station);


    public abstract void onPlayerConnecting();
}
