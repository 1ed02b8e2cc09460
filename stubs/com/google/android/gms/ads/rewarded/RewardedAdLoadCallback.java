package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for the AdMob (Google Mobile Ads) rewarded-video load callback, which is not served.
 */
public abstract class RewardedAdLoadCallback {

    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
