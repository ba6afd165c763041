// Stand-in for the Google Mobile Ads SDK (no ad is ever served: ads never fill).
package com.google.android.gms.ads;

/**
 * Carries no width or height, unlike the SDK, whose BANNER is 320x50 dp.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
