/*
 * This stub fills each request synchronously, inside loadAds, with count house ads and ignores the
 * native ad options, while the real loader fetches ads over the network and reports them to the
 * listeners later.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Stand-in for the AdMob (Google Mobile Ads) native ad loader, which is not served. Every request
 * is filled at once with plain house ads that say "Ad".
 */
public class AdLoader {

    private final String adUnitId;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        loadedListener = builder.loadedListener;
        adListener = builder.adListener;
    }

    public void loadAds(AdRequest request, int count) {
        if (adUnitId == null || adUnitId.length() == 0) {
            if (adListener != null) adListener.onAdFailedToLoad(1);
            return;
        }
        for (int i = 0; i < count; i++) {
            if (loadedListener != null) loadedListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd("Ad", "Open"));
            if (adListener != null) adListener.onAdLoaded();
        }
    }

    public static class Builder {

        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            loadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
