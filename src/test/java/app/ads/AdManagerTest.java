package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void rewardedVideoReportsItsRewardAndTheNextOneLoads() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager ads = AdManager.getInstance(activity);
        ads.loadVideoAd(null);
        assertTrue(ads.isVideoReady());

        final List<String> events = new ArrayList<>();
        ads.showVideoAd(new AdManager.RewardListener() {
            @Override
            public void onRewarded2() {
                events.add("rewarded");
            }

            @Override
            public void onRewardedClosed() {
                events.add("closed");
            }

            @Override
            public void onError(Exception ex) {
                events.add("error");
            }
        });
        assertEquals(Arrays.asList("rewarded", "closed"), events);
        assertTrue(ads.isVideoReady());
    }

    @Test
    public void aShownInterstitialIsNotDueAgainAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager ads = AdManager.getInstance(activity);
        assertTrue(ads.isInterstitialDue());
        ads.loadInterstitial();
        assertTrue(ads.isInterstitialReady());
        ads.showInterstitial();
        assertFalse(ads.isInterstitialReady());
        assertFalse(ads.isInterstitialOpen());
        assertFalse(ads.isInterstitialDue());
    }
}
