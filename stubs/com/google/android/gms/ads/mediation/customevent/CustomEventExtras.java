// Stand-in for the Google Mobile Ads SDK (no ad is ever served: ads never fill).
package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.mediation.NetworkExtras;

public final class CustomEventExtras implements NetworkExtras {
    /**
     * Stores nothing, unlike the SDK class, which keeps each value under its label.
     */
    public void setExtra(String label, Object value) {
    }
}
