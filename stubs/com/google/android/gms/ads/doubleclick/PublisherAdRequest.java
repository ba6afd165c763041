// Stand-in for the Google Mobile Ads SDK (no ad is ever served: ads never fill).
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.NetworkExtras;

public final class PublisherAdRequest {
    public static final String DEVICE_ID_EMULATOR = AdRequest.DEVICE_ID_EMULATOR;

    private PublisherAdRequest() {
    }

    /**
     * Setters drop their arguments, unlike the SDK's builder, so requests are empty.
     */
    public static final class Builder {
        public Builder addNetworkExtras(NetworkExtras extras) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
