/*
 * Robolectric tests of the AdManager instance got from a freshly set-up activity. One checks that
 * a rewarded video reports its reward and then its close, and is ready again right after. One
 * checks that a shown interstitial is neither ready, open nor due. The last checks that a banner
 * reloaded after pause and resume replaces its AdView and leaves the old view with no ad listener.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void rewardedVideoReportsItsRewardAndTheNextOneLoads() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager ads = AdManager.getInstance(activity);
        // The load callback is null; the assertion right after expects the video ready at once,
        // with no looper idling in between.
        ads.loadVideoAd(null);
        assertTrue(ads.isVideoReady());

        final List<String> events = new ArrayList<>();
        ads.showVideoAd(new AdManager.RewardListener() {
            @Override
            public void onRewarded() {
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
        // The list keeps order: the reward must come before the close, and onError must not run at
        // all.
        assertEquals(Arrays.asList("rewarded", "closed"), events);
        // Ready again straight after closing means the close itself started the next load.
        assertTrue(ads.isVideoReady());
    }

    @Test
    public void aShownInterstitialIsNotDueAgainAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager ads = AdManager.getInstance(activity);
        // Due is checked before any interstitial is loaded, so a fresh instance counts as due.
        assertTrue(ads.isInterstitialDue());
        ads.loadInterstitial();
        assertTrue(ads.isInterstitialReady());
        ads.showInterstitial();
        assertFalse(ads.isInterstitialReady());
        assertFalse(ads.isInterstitialOpen());
        // Right after showing, the ad is no longer ready, none is open, and it is not due again.
        assertFalse(ads.isInterstitialDue());
    }

    @Test
    public void aRefreshedBannerDestroysTheViewItReplaces() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager ads = AdManager.getInstance(activity);
        FrameLayout holder = new FrameLayout(activity);
        ads.showBanner(activity, holder);
        // Idling the main looper runs the posted work that adds the AdView to the holder.
        shadowOf(Looper.getMainLooper()).idle();
        View first = holder.getChildAt(0);
        assertTrue(first instanceof AdView);

        // resuming reloads the banner after 2.5 s
        ads.onPause();
        ads.onResume();
        // Polls at most 100 times at 50 ms, 5 s in all, idling the main looper each round, until
        // the holder's child is no longer the first AdView.
        for (int i = 0; i < 100 && holder.getChildAt(0) == first; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotSame(first, holder.getChildAt(0));
        // Reads AdView's private adListener field by reflection; the test takes null on the
        // replaced view as the sign it was destroyed, not just detached.
        Field listener = AdView.class.getDeclaredField("adListener");
        listener.setAccessible(true);
        assertNull(listener.get(first));
        ads.onDestroy();
    }
}
