package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob (Google Mobile Ads) ad request, which is not served. The stand-in ads
 * fill every request at once, for test devices and others alike.
 */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
