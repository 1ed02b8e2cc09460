/*
 * Wraps one AdMob interstitial for one activity. load() builds the ad and its listener on the
 * first call, then requests an ad; the listener clears the loading flag when a request ends and
 * tracks whether the ad is on screen. show() only acts on a loaded ad. release() drops the ad, the
 * activity and both flags, so later load() calls return at once.
 */
package app.game.common.core.util;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * One full-screen interstitial of one screen: it loads once at a time, tells whether it is loaded
 * or open, and is released with its screen.
 */
public class InterstitialHelper {

    private static final String AD_UNIT_ID = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";

    private Activity activity;
    private InterstitialAd interstitialAd;
    private boolean loading;
    private boolean open;

    private InterstitialHelper(Activity activity) {
        this.activity = activity;
    }

    public static InterstitialHelper create(Activity activity) {
        return new InterstitialHelper(activity);
    }

    public boolean belongsTo(Activity activity) {
        return this.activity == activity;
    }

    public void load() {
        // Skips while a request is pending, an ad is loaded or on screen, and after release, which
        // nulls the activity.
        if (activity == null || loading || isLoaded() || open) return;
        // The ad and its listener are made once and reused by every later request.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(AD_UNIT_ID);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    loading = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    loading = false;
                }

                @Override
                public void onAdOpened() {
                    open = true;
                }

                @Override
                public void onAdClosed() {
                    open = false;
                }
            });
        }
        // Set before the request so a second call during it stops at the guard; the listener
        // clears it on success and on failure alike.
        loading = true;
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    public boolean isOpen() {
        return open;
    }

    public void show() {
        if (isLoaded()) interstitialAd.show();
    }

    public void release() {
        // Detaching the listener keeps late callbacks of the dropped ad from setting the flags of
        // this helper again.
        if (interstitialAd != null) interstitialAd.setAdListener(null);
        interstitialAd = null;
        activity = null;
        loading = false;
        open = false;
    }
}
