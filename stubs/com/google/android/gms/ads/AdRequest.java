// Stand-in for the Google Mobile Ads SDK (no ad is ever served: ads never fill).
package com.google.android.gms.ads;

import android.location.Location;

import com.google.android.gms.ads.mediation.NetworkExtras;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /**
     * Setters drop their arguments, unlike the SDK's builder, so every built request is empty.
     */
    public static final class Builder {
        public Builder addNetworkExtras(NetworkExtras extras) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
