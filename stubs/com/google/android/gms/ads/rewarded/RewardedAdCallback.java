package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for the AdMob (Google Mobile Ads) rewarded-video show callback, which is not served:
 * opened, reward earned, closed, or failed to show.
 */
public abstract class RewardedAdCallback {

    public void onRewardedAdOpened() {
    }

    public abstract void onUserEarnedReward();

    public void onRewardedAdClosed() {
    }

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
