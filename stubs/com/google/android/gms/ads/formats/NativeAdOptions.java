package com.google.android.gms.ads.formats;

/**
 * Stand-in for the AdMob (Google Mobile Ads) native ad options, which are not served. The
 * stand-in ads draw no AdChoices mark, so the chosen corner is not needed.
 */
public class NativeAdOptions {

    public static class Builder {

        public Builder setAdChoicesPlacement(int placement) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
