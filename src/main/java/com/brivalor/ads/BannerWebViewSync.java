/*
 * Shows companion ads carried by the player's cue points instead of station data. While resumed it
 * listens for cue point broadcasts. Each cue point, including the sticky one returned at
 * registration, is turned into a companion ad URI and passed to the inherited loadAd. A cue point
 * that is not an ad, or has no matching IFRAME companion, yields null, which shows a blank page on
 * an existing view. resume registers the receiver and pause unregisters it, so the two must be
 * called in pairs.
 */
package com.brivalor.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.ads.data.CompanionAdBundle;

import java.util.ArrayList;

class BannerWebViewSync extends BannerWebView {
    
    private BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BannerWebViewSync.this.onCuePointReceived(intent);
        }
    };

    /**
     * Instance field that the constructor fills with the cue-point-received and cue-point-updated
     * actions.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();


    public BannerWebViewSync(Context context) {
        super(context);
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.stationplayer.action.CUE_POINT_RECEIVED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.stationplayer.action.CUE_POINT_UPDATED");
    }


    /**
     * Station changes are ignored; the banner follows cue points only.
     */
    @Override
    public void loadStationAd(Bundle station) {
    }


    @Override
    public void resume() {
        super.resume();
        // registerReceiver returns the latest sticky broadcast matching the filter, or null, so
        // the current cue point is applied at once.
        Intent intent = getContext().registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
        onCuePointReceived(intent);
    }


    @Override
    public void pause() {
        getContext().unregisterReceiver(mPlayerReceiver);
        super.pause();
    }


    private void onCuePointReceived(Intent intent) {
        Bundle adBundle = null;
        if (intent != null) {
            String cuePointType = intent.getStringExtra("com.brivalor.extra.cuepointtype");
            if ("ad".equals(cuePointType)) {
                adBundle = intent.getBundleExtra("com.brivalor.extra.decodedcuepoint");
            }
        }

        Uri companionAdUri = getCompanionAdUri(adBundle);
        loadAd(companionAdUri);
    }
    
    
    private Uri getCompanionAdUri(Bundle adBundle) {
        Uri outUri = null;
        if (adBundle != null) {
            ArrayList<Bundle> companionAdList;
            companionAdList = adBundle.getParcelableArrayList("CompanionAds");
            if (companionAdList != null && !companionAdList.isEmpty())	{
                for (Bundle companionAd : companionAdList) {
                    CompanionAdBundle.CompanionAdType adType = (CompanionAdBundle.CompanionAdType)companionAd.getSerializable("CompanionAdType");
                    if (CompanionAdBundle.CompanionAdType.IFRAME == adType) {
                        int height = companionAd.getInt("DensityHeight");
                        int width = companionAd.getInt("DensityWidth");
                        // A 320x50 IFRAME companion wins at once, on a transparent background. A
                        // 300x50 one is kept, but later 300x50 entries replace it while the loop
                        // keeps looking for 320x50. For example, [300x50 A, 320x50 B] gives B, and
                        // [300x50 A, 300x50 C] gives C.
                        if (320 == width && 50 == height) {
                            setBackgroundColor(Color.TRANSPARENT);
                            outUri = companionAd.getParcelable("Uri");
                            return outUri;
                        } else if (300 == width && 50 == height) {
                            outUri = companionAd.getParcelable("Uri");
                        }
                    }
                }
                
                // Only a 300x50 choice reaches here with a URI, and it gets a black background.
                if (outUri != null)
                    setBackgroundColor(Color.BLACK);
            }
        }
        return outUri;
    }
}
