package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob (Google Mobile Ads) ad listener, which is not served: the ad stand-ins
 * of this folder call it when an ad loads, opens and closes. Every callback does nothing unless
 * overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
