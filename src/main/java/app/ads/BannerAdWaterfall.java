/*
 * Shows one banner in a caller-supplied container, trying a fixed list of ad units in order and
 * reloading on a timer. start stores the container and listener and asks for the first unit.
 * loadAdUnit posts the AdView creation to the handler's thread. The shared internal listener then
 * moves to the next unit on no fill, or schedules a delayed retry on any other error. A successful
 * load swaps the new view into the container and schedules a refresh that restarts from the first
 * unit. The running, paused and loading flags gate each step, pause and resume stop and restart
 * the timer, and destroy releases views and references.
 */
package app.ads;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BannerAdWaterfall {

    private Activity activity;
    /**
     * Ad unit ids in waterfall order. adUnitIndex points into this list; it is reset to 0 for a
     * fresh round and incremented after each no fill.
     */
    private ArrayList<String> adUnitIds;
    private int adUnitIndex;
    /**
     * Built once in the constructor and reused for every load. It is null after destroy, which
     * makes loadAdUnit's guard fail.
     */
    private AdRequest adRequest;
    /**
     * A new Timer is made for each scheduled refresh and the old one is cancelled first, so at
     * most one refresh is pending.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    private ViewGroup container;
    private AdListener userListener;
    /**
     * The one listener attached to every AdView; it holds the waterfall logic. userListener only
     * receives forwarded events.
     */
    private AdListener internalListener;
    /**
     * The AdView most recently created. It may still be loading while an older AdView is the one
     * shown in the container.
     */
    private AdView adView;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so posted Runnables
     * build AdViews there rather than on the Timer thread.
     */
    private Handler handler =new Handler();

    /**
     * running is set by start and cleared by destroy. paused blocks new loads and the display of a
     * finished load. loading stops a second request while one is in flight.
     */
    private boolean running=false;
    private boolean paused=false;
    private boolean loading=false;
    /**
     * Delays in milliseconds: 2.5 s after resume, 15 s after the list of units runs out, 30 s
     * after a non-no-fill error, and 60 s between successful refreshes.
     */
    private long resumeDelay=2500L;
    private long retryDelay=15000L;
    private long errorDelay=30000L;
    private long refreshDelay=60000L;

    /**
     * Detaches the listener before destroying, so the released view no longer reports to the
     * internal listener. The field is then cleared, and exceptions are only logged.
     */
    private void destroyAdView(){
        try {

            if (adView != null) {
                adView.setAdListener(null);
                adView.destroy();
                adView = null;
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * The view still shown while a newer one loads is destroyed once it is replaced, or at destroy.
     */
    private void destroyShownAdView(){
        // Only the first child is checked, since onAdLoaded leaves the container holding just one
        // view. A child equal to adView is skipped because that field still owns it.
        View shown = container != null ? container.getChildAt(0) : null;
        if (shown instanceof AdView && shown != adView) {
            ((AdView) shown).setAdListener(null);
            ((AdView) shown).destroy();
        }
    }

    /**
     * A single instance, made in the constructor, serves every AdView this class creates. Its
     * callbacks therefore read adUnitIndex to know which unit responded.
     */
    private AdListener createAdListener() {
        return new AdListener() {
            @Override
            public void onAdClosed() {
                if (userListener != null) {
                    userListener.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                try {
                    // Cleared first so that the loadAdUnit call below is not ignored by its
                    // loading check.
                    loading = false;
                    AppUtils.logInfo("BannerAdWaterfall", "onAdFailedToLoad -> adUnitIndex:" + adUnitIndex + " errorCode:" + errorCode);
                    switch (errorCode) {
                        case AdRequest.ERROR_CODE_NO_FILL:
                            // No fill: fall through to the next ad unit in the waterfall
                            loadAdUnit(false);
                            break;
                        default:
                            // Any other error ends the round: the user is told, and after
                            // errorDelay the refresh task calls loadAdUnit(true), starting again
                            // from the first unit.
                            scheduleRefresh(errorDelay);
                            if (userListener != null) {
                                userListener.onAdFailedToLoad(errorCode);
                            }
                            break;
                    }
                } catch (Exception e) {
                    // If handling throws, the user still gets the original error code, but no
                    // retry is scheduled on this path.
                    AppUtils.getExceptionMessage(e);
                    if (userListener != null) {
                        userListener.onAdFailedToLoad(errorCode);
                    }
                }
            }

            @Override
            public void onAdLeftApplication() {
                if (userListener != null) {
                    userListener.onAdLeftApplication();
                }
            }

            @Override
            public void onAdLoaded() {
                try {
                    loading = false;
                    AppUtils.logInfo("BannerAdWaterfall", "onAdLoaded -> adUnitIndex:" + adUnitIndex);
                    // A load that finishes after pause or destroy is not shown. The user gets -1,
                    // and the view stays unattached until the next load destroys it.
                    if (container != null && adView != null && running && !paused) {
                        // Order matters here: the old shown view is destroyed while still the
                        // container's child, then removed, and only then is the new one added.
                        destroyShownAdView();
                        container.removeAllViews();
                        container.addView(adView);
                        // Each successful display starts the refresh countdown; when it fires, the
                        // waterfall starts again at index 0.
                        scheduleRefresh(refreshDelay);
                        if (userListener != null) {
                            userListener.onAdLoaded();
                        }
                    } else {
                        if (userListener != null) {
                            userListener.onAdFailedToLoad(-1);
                        }
                    }
                } catch (Exception e) {
                    AppUtils.getExceptionMessage(e);
                    if (userListener != null) {
                        userListener.onAdFailedToLoad(-1);
                    }
                }
            }

            @Override
            public void onAdOpened() {
                if (userListener != null) {
                    userListener.onAdOpened();
                }
            }
        };
    }

    /**
     * Reuses the pending task while it exists. cancelRefreshTimer nulls it because a TimerTask
     * that has been scheduled cannot be scheduled again.
     */
    private TimerTask getRefreshTask(){
        if(refreshTask==null){
            refreshTask=new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread; loadAdUnit only posts the view work
                    // to the handler.
                    if (activity!=null && handler != null && running) {
                        AppUtils.logInfo("BannerAdWaterfall", "getRefreshTimerTask -> run");
                        loadAdUnit(true);
                    }
                }
            };
        }
        return refreshTask;
    }





    private void loadAdUnitIds() {

        adUnitIds = new ArrayList<>();
        adUnitIds.add("YOUR_BANNER_AD_UNIT_ID_1");
        adUnitIds.add("YOUR_BANNER_AD_UNIT_ID_2");
        adUnitIds.add("YOUR_BANNER_AD_UNIT_ID_3");
        adUnitIds.add("YOUR_BANNER_AD_UNIT_ID_4");
    }

    /**
     * Test mode adds a test device to the shared request. The activity is kept for creating
     * AdViews.
     */
    public BannerAdWaterfall(Activity activity, boolean isTestMode) {

        loadAdUnitIds();

        if (isTestMode) {
            adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        }
        else{
            adRequest = new AdRequest.Builder().build();
        }
        internalListener = createAdListener();
        this.activity = activity;
    }

    /**
     * Cancelling a Timer drops its pending task. Both fields are cleared even when cancel throws,
     * so the next scheduleRefresh always starts with a fresh Timer and task.
     */
    private void cancelRefreshTimer(){

        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
                refreshTask=null;
                AppUtils.logInfo("BannerAdWaterfall", "Scheduling ad stopped!");
            }
        } catch (Exception e) {
            refreshTimer = null;
            refreshTask=null;
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * Acts only after start. The first reload comes resumeDelay after resuming and begins at the
     * first unit.
     */
    public void resume() {

        try {
            if (running) {
                paused=false;
                scheduleRefresh(resumeDelay);
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * Stops pending refreshes. A load already in flight still completes, but onAdLoaded will not
     * show it while paused.
     */
    public void pause() {

        try {
            if (running) {
                paused=true;
                cancelRefreshTimer();
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * Does nothing unless start ran. The flags are cleared first so that callbacks arriving during
     * teardown fail their running checks. Both views are then released, and the references
     * loadAdUnit tests are nulled.
     */
    public void destroy() {

        try {
            if (running) {
                loading=false;
                running=false;
                paused=false;
                cancelRefreshTimer();
                destroyShownAdView();
                destroyAdView();
                if(container!=null) {
                    container.removeAllViews();
                }
                if(adUnitIds!=null){
                    adUnitIds.clear();
                    adUnitIds=null;
                }
                internalListener=null;
                adUnitIds=null;
                adRequest=null;
                handler=null;
                activity=null;
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * May be called again to replace the container and listener. Loading starts at the first unit,
     * but loadAdUnit ignores the call if a load is already in flight.
     */
    public void start(ViewGroup container, AdListener adListener) {
        try {
            running=true;
            this.userListener = adListener;
            this.container = container;
            loadAdUnit(true);
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * Any pending refresh is replaced, so the most recent call decides when the next load happens.
     */
    private void scheduleRefresh(long delay) {

        cancelRefreshTimer();
        if (refreshTimer == null) {
            refreshTimer = new Timer();
        }
        refreshTimer.schedule(getRefreshTask(), delay);
        AppUtils.logInfo("BannerAdWaterfall", "Scheduling ad refresh in " + delay / 1000 + " seconds");
    }

    /**
     * isFirst true restarts at index 0; false moves to the next unit. Example with four ids: a no
     * fill on index 3 makes the index 4, which fails the range check. After 15 s a new round then
     * starts at 0, and the user hears ERROR_CODE_NO_FILL.
     */
    private void loadAdUnit(boolean isFirst) {

        try {

            if(!loading) {

                loading=true;
                if (isFirst) {
                    adUnitIndex = 0;
                } else {
                    adUnitIndex++;
                }

                AppUtils.logInfo("BannerAdWaterfall", "loadAdUnit -> adUnitIndex:" + adUnitIndex);

                // When the waterfall is paused, destroyed or never started, nothing is retried
                // from here. The user gets -1, and resume or start must restart it.
                if (activity != null && handler != null && adRequest != null && internalListener != null
                        && container != null && running && !paused) {

                    if (adUnitIndex > -1 && adUnitIndex < adUnitIds.size()) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Checked again because state can change between posting and
                                // running; destroy, for example, nulls several of these fields.
                                if (activity != null && handler != null && adRequest != null && internalListener != null
                                        && container != null && running && !paused
                                        && adUnitIndex > -1 && adUnitIndex < adUnitIds.size()) {

                                    AppUtils.logInfo("BannerAdWaterfall", "loadAdUnit -> request: " + adUnitIndex);
                                    // A view not shown goes now; the shown one stays until the new one replaces it.
                                    if (adView != null && adView.getParent() == null) {
                                        destroyAdView();
                                    }
                                    // A fresh AdView is made for each request. The previous one,
                                    // if shown, stays in the container until onAdLoaded replaces
                                    // it.
                                    adView = new AdView(activity);
                                    adView.setAdSize(AdSize.BANNER);
                                    adView.setAdUnitId(adUnitIds.get(adUnitIndex));
                                    adView.setAdListener(internalListener);
                                    adView.loadAd(adRequest);
                                } else {
                                    loading=false;
                                    scheduleRefresh(retryDelay);
                                    if (userListener != null) {
                                        userListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                                    }
                                }
                            }
                        });
                    } else {
                        // An index past the end means every unit in this round returned no fill.
                        loading=false;
                        scheduleRefresh(retryDelay);
                        if (userListener != null) {
                            userListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                        }
                    }
                } else {
                    AppUtils.logInfo("BannerAdWaterfall", "loadAdUnit -> onAdFailedToLoad:" + adUnitIndex);
                    loading=false;
                    if (userListener != null) {
                        userListener.onAdFailedToLoad(-1);
                    }
                }
            }
        } catch (Exception e) {
            loading=false;
            AppUtils.getExceptionMessage(e);
        }
    }
}
