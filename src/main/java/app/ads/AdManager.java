package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.game.common.core.util.InterstitialHelper;
import app.util.AppUtils;
import app.util.PreferenceStore;

/**
 * The app's one ad controller: a rewarded video, an interstitial with a frequency cap, and the
 * bottom banner (a plain AdMob banner, the own BannerAdWaterfall, or the NativeBannerAd when the
 * banner could not fill). The activity passed last to getInstance shows the full-screen ads.
 */
public class AdManager {

    public interface VideoLoadListener {
        void onVideoLoaded();

        void onVideoFailed(int errorCode);
    }

    public interface RewardListener {
        void onRewarded();

        void onRewardedClosed();

        void onError(Exception ex);
    }

    private static final String REWARDED_AD_UNIT_ID = "YOUR_ADMOB_REWARDED_AD_UNIT_ID";
    /** The least time between two interstitials. */
    private static final long INTERSTITIAL_INTERVAL = 3 * 60 * 1000L;
    /** Set by the consent dialog (StartupDialog): "true" or "false" once the user has answered. */
    public static final String CONSENT_KEY = "personalizedAdsConsent";

    private static AdManager instance;

    private Activity activity;
    private RewardedAd rewardedAd;
    private boolean videoLoading;
    private VideoLoadListener videoLoadListener;
    private RewardListener rewardListener;
    private InterstitialHelper interstitial;
    private AdView adMobBanner;
    private BannerAdWaterfall bannerWaterfall;
    private NativeBannerAd nativeBannerAd;
    private boolean bannerFailed;

    /** A null activity (a dialog without owner) keeps the one given before. */
    public static synchronized AdManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new AdManager();
            if (activity != null) MobileAds.initialize(activity.getApplicationContext());
        }
        if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    /** An ad request; after a "false" consent answer it asks for non-personalised ads. */
    private static AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (PreferenceStore.getInstance(context).getString(CONSENT_KEY, "").equals("false")) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    public boolean isGdprRegion(Context context) {
        return AppUtils.isEuCountry(context);
    }

    /** True while a user in the GDPR region has not yet answered the consent question. */
    public boolean isConsentPending(Context context) {
        return isGdprRegion(context) && PreferenceStore.getInstance(context).getString(CONSENT_KEY, "").length() == 0;
    }

    /**
     * Loads a rewarded video unless one is loaded or loading; the listener (null for none) hears
     * the outcome of this and later loads.
     */
    public void loadVideoAd(VideoLoadListener listener) {
        videoLoadListener = listener;
        if (isVideoReady()) {
            if (listener != null) listener.onVideoLoaded();
            return;
        }
        if (videoLoading || activity == null) return;
        videoLoading = true;
        rewardedAd = new RewardedAd(activity, REWARDED_AD_UNIT_ID);
        rewardedAd.loadAd(buildAdRequest(activity), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                videoLoading = false;
                if (videoLoadListener != null) videoLoadListener.onVideoLoaded();
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                videoLoading = false;
                if (videoLoadListener != null) videoLoadListener.onVideoFailed(errorCode);
            }
        });
    }

    public boolean isVideoReady() {
        return rewardedAd != null && rewardedAd.isLoaded();
    }

    /** Once the video closes, the next one is loaded. */
    public void showVideoAd(RewardListener listener) {
        rewardListener = listener;
        if (!isVideoReady()) {
            if (listener != null) listener.onError(new Exception("No rewarded video is loaded"));
            return;
        }
        rewardedAd.show(activity, new RewardedAdCallback() {
            @Override
            public void onUserEarnedReward() {
                if (rewardListener != null) rewardListener.onRewarded();
            }

            @Override
            public void onRewardedAdClosed() {
                if (rewardListener != null) rewardListener.onRewardedClosed();
                loadVideoAd(videoLoadListener);
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                if (rewardListener != null) rewardListener.onError(new Exception("Rewarded video failed to show: " + errorCode));
            }
        });
    }

    public void clearVideoCallbacks() {
        rewardListener = null;
        videoLoadListener = null;
    }

    public boolean isInterstitialDue() {
        long lastShown = PreferenceStore.getInstance(activity).getLong("lastInterstitialTime", 0L);
        return System.currentTimeMillis() - lastShown >= INTERSTITIAL_INTERVAL;
    }

    /** The interstitial belongs to the current activity; a new activity gets a new one. */
    public void loadInterstitial() {
        if (activity == null) return;
        if (interstitial == null || !interstitial.belongsTo(activity)) {
            if (interstitial != null) interstitial.release();
            interstitial = InterstitialHelper.create(activity);
        }
        interstitial.load();
    }

    public boolean isInterstitialReady() {
        return interstitial != null && interstitial.isLoaded();
    }

    public void showInterstitial() {
        if (!isInterstitialReady()) return;
        PreferenceStore.getInstance(activity).putString("lastInterstitialTime", String.valueOf(System.currentTimeMillis()));
        interstitial.show();
    }

    public boolean isInterstitialOpen() {
        return interstitial != null && interstitial.isOpen();
    }

    /** The banner is tried first; after a banner fails to fill, the native ad takes its place. */
    public boolean isBannerReady() {
        return !bannerFailed;
    }

    public boolean isNativeReady() {
        return bannerFailed;
    }

    public void showAdMobBanner(Activity activity, ViewGroup container, String adUnitId) {
        destroyBanners();
        adMobBanner = new AdView(activity);
        adMobBanner.setAdSize(AdSize.BANNER);
        adMobBanner.setAdUnitId(adUnitId);
        adMobBanner.setAdListener(createBannerListener());
        container.removeAllViews();
        container.addView(adMobBanner);
        adMobBanner.loadAd(buildAdRequest(activity));
    }

    public void showBanner(Activity activity, ViewGroup container) {
        destroyBanners();
        bannerWaterfall = new BannerAdWaterfall(activity, false);
        bannerWaterfall.start(container, createBannerListener());
    }

    /** The native ad is as wide as its holder, or 300 dp before the holder is laid out. */
    public void showNativeAd(Activity activity, ViewGroup container, String adUnitId) {
        destroyBanners();
        int widthPx = container.getWidth() > 0 ? container.getWidth() : AppUtils.dpToPx(activity, 300);
        nativeBannerAd = new NativeBannerAd(activity, buildAdRequest(activity));
        nativeBannerAd.start(container, adUnitId, widthPx, new AdListener() {
        });
    }

    public void onPause() {
        if (adMobBanner != null) adMobBanner.pause();
        if (bannerWaterfall != null) bannerWaterfall.pause();
        if (nativeBannerAd != null) nativeBannerAd.pause();
    }

    public void onResume() {
        if (adMobBanner != null) adMobBanner.resume();
        if (bannerWaterfall != null) bannerWaterfall.resume();
        if (nativeBannerAd != null) nativeBannerAd.resume();
    }

    public void onDestroy() {
        destroyBanners();
    }

    private AdListener createBannerListener() {
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerFailed = false;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                bannerFailed = errorCode == AdRequest.ERROR_CODE_NO_FILL;
            }
        };
    }

    private void destroyBanners() {
        if (adMobBanner != null) {
            adMobBanner.destroy();
            adMobBanner = null;
        }
        if (bannerWaterfall != null) {
            bannerWaterfall.destroy();
            bannerWaterfall = null;
        }
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
            nativeBannerAd = null;
        }
    }
}
