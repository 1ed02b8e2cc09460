/*
 * Loads one native ad at a time into an inflated layout, places it in a caller-supplied container,
 * and reloads it on a timer. start stores the container, ad unit id, width and listener, then
 * calls requestNativeAd, which posts an AdLoader request to the handler's thread. The loaded-ad
 * callback fills the layout through populateAdView and plays an animation on the container. When
 * the animation ends, the new view is swapped in and the previous native ad is destroyed. The
 * shared internal listener forwards events to the user listener and schedules the next request.
 * pause, resume and destroy work through the started, paused and loading flags.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import app.util.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class NativeBannerAd {

    private Activity activity;
    private AdRequest adRequest;
    private Timer refreshTimer;
    private TimerTask refreshTask;
    private ViewGroup container;
    private AdListener userListener;
    private AdListener internalListener;
    /**
     * The native ad currently displayed. It is replaced and destroyed only after the new view has
     * been added to the container.
     */
    private UnifiedNativeAd nativeAd;

    /**
     * Bound to the constructing thread's looper, so the AdLoader is built there even when a
     * request comes from the Timer thread.
     */
    private Handler handler =new Handler();

    /**
     * started is set by start and cleared by destroy. paused blocks requests and the display of a
     * finished load. loading keeps only one request in flight.
     */
    private boolean started=false;
    private boolean paused=false;
    private boolean loading=false;
    /**
     * Delays in milliseconds: 2.5 s after resume, 25 s after no fill, 45 s after other errors or a
     * missing width or id, and 60 s after a successful load.
     */
    private long resumeDelay=2500L;
    private long noFillDelay=25000L;
    private long errorDelay=45000L;
    private long refreshDelay=60000L;

    /**
     * One instance is shared by every request. A no fill does not switch to another unit; the same
     * unit is retried after noFillDelay.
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
                    // Cleared first so the refresh scheduled below can start a new request.
                    loading = false;
                    AppUtils.logInfo("NativeBannerAd", "onAdFailedToLoad -> errorCode:" +  errorCode);
                    switch (errorCode) {
                        case AdRequest.ERROR_CODE_NO_FILL:
                            scheduleRefresh(noFillDelay);
                            if (userListener != null) {
                                userListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                            }
                            break;
                        default:
                            scheduleRefresh(errorDelay);
                            if (userListener != null) {
                                userListener.onAdFailedToLoad(errorCode);
                            }
                            break;
                    }
                } catch (Exception e) {
                    AppUtils.getExceptionMessage(e);
                    if (userListener != null) {
                        userListener.onAdFailedToLoad(errorCode);
                    }
                }
            }

            @Override
            public void onAdImpression() {
                if (userListener != null) {
                    userListener.onAdImpression();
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
                    AppUtils.logInfo("NativeBannerAd", "onAdLoaded");

                    // This only schedules the refresh and informs the user; the view swap happens
                    // in onUnifiedNativeAdLoaded. When paused or not started, the user gets -1 and
                    // no refresh is scheduled.
                    if (container != null && started && !paused) {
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
    private TimerTask createRefreshTask(){
        if(refreshTask==null){
            refreshTask=new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread; requestNativeAd only posts the loader
                    // work to the handler.
                    if (activity!=null && handler != null && started) {
                        AppUtils.logInfo("NativeBannerAd", "getRefreshTimerTask -> run");
                        requestNativeAd();
                    }
                }
            };
        }
        return refreshTask;
    }

    /**
     * The request comes from the caller and is reused for every load until destroy nulls it.
     */
    public NativeBannerAd(Activity activity, AdRequest adRequest) {

        this.adRequest=adRequest;
        this.activity = activity;
        internalListener = createAdListener();
    }

    /**
     * Both are set by start: adWidthPx sizes the ad layout, and adUnitId names the unit.
     * requestNativeAd will not load while either is unset.
     */
    private int adWidthPx;
    private String adUnitId;

    /**
     * Each outcome either schedules another try or reports -1. When stopped, paused or released,
     * nothing is scheduled, and restarting is left to resume or start.
     */
    private void requestNativeAd(){

        try {

            if(!loading) {

                loading=true;
                AppUtils.logInfo("NativeBannerAd", "loadAdUnit");
                if (activity != null && handler != null && adRequest != null && internalListener != null
                        && container != null && started && !paused) {

                    // A width of zero or less, or a null or empty id, is handled as an error: -1
                    // is reported and a retry follows after errorDelay.
                    if (adWidthPx>0 && adUnitId!=null && adUnitId.length()>0){

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    // Checked again because pause or destroy may run between
                                    // posting and running.
                                    if (activity != null && handler != null && adRequest != null && internalListener != null
                                            && container != null && started && !paused && adWidthPx>0
                                            && adUnitId!=null && adUnitId.length()>0) {

                                        AppUtils.logInfo("NativeBannerAd", "loadAdUnit -> request: " + adUnitId);

                                        new AdLoader.Builder(activity, adUnitId)

                                                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                                    @Override
                                                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                                        try {

                                                            // Skipped after destroy, which nulls activity, so a
                                                            // late ad is neither shown nor kept.
                                                            if (activity != null) {
                                                                AppUtils.logInfo("NativeBannerAd", "onUnifiedNativeAdLoaded ->  start");
                                                                UnifiedNativeAdView adView = (UnifiedNativeAdView) activity.getLayoutInflater().inflate(R.layout.native_ad_layout, null);

                                                                LinearLayout linearLayout = adView.findViewById(R.id.native_ad_unit);
                                                                if(linearLayout!=null) {
                                                                    ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
                                                                    // The ad unit panel is made square and the holder
                                                                    // gets the same width. With 300, for example, the
                                                                    // panel is 300 by 300 and the holder is 300 wide.
                                                                    layoutParams.height = adWidthPx;
                                                                    layoutParams.width = adWidthPx;
                                                                    linearLayout.requestLayout();
                                                                }

                                                                linearLayout = adView.findViewById(R.id.native_ad_holder);
                                                                if(linearLayout!=null){
                                                                    ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
                                                                    layoutParams.width = adWidthPx;
                                                                    linearLayout.requestLayout();
                                                                }

                                                                // Views are filled before the animation starts, so
                                                                // the new view is complete when it is swapped in.
                                                                populateAdView(unifiedNativeAd,adView);

                                                                // The swap waits for the container's animation to
                                                                // end; only then is the old content removed and the
                                                                // new view added.
                                                                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right);
                                                                animation.setAnimationListener(new Animation.AnimationListener() {
                                                                    @Override
                                                                    public void onAnimationStart(Animation animation) {

                                                                    }

                                                                    @Override
                                                                    public void onAnimationEnd(Animation animation) {

                                                                        try {

                                                                            if(adView!=null) {
                                                                                container.removeAllViews();
                                                                                container.addView(adView);
                                                                                // The ad that was shown until now is released.
                                                                                if(nativeAd!=null) {
                                                                                    nativeAd.destroy();
                                                                                }
                                                                                // Kept so that the next swap, or destroy, can
                                                                                // release it.
                                                                                nativeAd=unifiedNativeAd;
                                                                            }
                                                                        } catch (Exception e) {
                                                                            AppUtils.getExceptionMessage(e);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onAnimationRepeat(Animation animation) {

                                                                    }
                                                                });
                                                                container.startAnimation(animation);
                                                                AppUtils.logInfo("NativeBannerAd", "onUnifiedNativeAdLoaded -> done");
                                                            }
                                                        }
                                                        catch (Exception e) {
                                                            AppUtils.getExceptionMessage(e);
                                                        }
                                                    }
                                                })

                                                .withAdListener(internalListener)
                                                .withNativeAdOptions(
                                                        new NativeAdOptions.Builder()
                                                                .setAdChoicesPlacement(1)
                                                                .build())
                                                .build()
                                                .loadAds(adRequest, 1);
                                    } else {
                                        loading=false;
                                        // State changed after posting: -1 is reported and a retry
                                        // follows after errorDelay.
                                        scheduleRefresh(errorDelay);
                                        if (userListener != null) {
                                            userListener.onAdFailedToLoad(-1);
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    AppUtils.getExceptionMessage(e);
                                }
                            }
                        });
                    } else {
                        loading=false;
                        scheduleRefresh(errorDelay);
                        if (userListener != null) {
                            userListener.onAdFailedToLoad(-1);
                        }
                    }
                } else {
                    AppUtils.logInfo("NativeBannerAd", "loadAdUnit -> onAdFailedToLoad");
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

    /**
     * Both fields are cleared even when cancel throws, so the next scheduleRefresh starts with a
     * fresh Timer and task.
     */
    private void cancelRefreshTimer(){

        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
                refreshTask=null;
                AppUtils.logInfo("NativeBannerAd", "Scheduling ad stopped!");
            }
        } catch (Exception e) {
            refreshTimer = null;
            refreshTask=null;
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * Stops refreshes only; the ad already shown stays in the container.
     */
    public void pause() {

        try {
            if (started) {
                paused=true;
                cancelRefreshTimer();
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * Acts only after start; the next request comes resumeDelay after resuming.
     */
    public void resume() {

        try {
            if (started) {
                paused=false;
                scheduleRefresh(resumeDelay);
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * Acts only after start. The container is emptied before the shown native ad is destroyed. The
     * references requestNativeAd checks are then nulled, so an already posted request or late
     * callback does nothing with them.
     */
    public void destroy() {

        try {
            if (started) {
                loading=false;
                started=false;
                paused=false;
                cancelRefreshTimer();
                if(container!=null) {
                    container.removeAllViews();
                }
                if(nativeAd!=null) {
                    nativeAd.destroy();
                    nativeAd=null;
                }
                internalListener=null;
                adRequest=null;
                handler=null;
                activity=null;
                adUnitId=null;
                adWidthPx=0;
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }




    /**
     * Calling it again replaces the container, unit, width and listener. If a request is already
     * in flight, requestNativeAd ignores this call.
     */
    public void start(ViewGroup container, String adUnitId,int adWidthPx,AdListener adListener) {
        try {
            this.started=true;
            this.userListener = adListener;
            this.container = container;
            this.adUnitId=adUnitId;
            this.adWidthPx=adWidthPx;
            requestNativeAd();
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * Any pending refresh is replaced, so the most recent call decides when the next request
     * happens.
     */
    private void scheduleRefresh(long delay) {

        cancelRefreshTimer();
        if (refreshTimer == null) {
            refreshTimer = new Timer();
        }
        refreshTimer.schedule(createRefreshTask(), delay);
        AppUtils.logInfo("NativeBannerAd", "Scheduling ad refresh in " + delay / 1000 + " seconds");
    }


    /**
     * Binds the layout's views to the ad's assets and hides the parts the ad lacks. It also sets
     * up two ViewFlippers: one for title and body, the other for advertiser and rating or price.
     * setNativeAd is called last, after every asset view is registered and filled.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

        try {

            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            ((LabelView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((LabelView) adView.getBodyView()).setText(nativeAd.getBody());
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());


            // A missing rating counts as 0. That hides the rating bar and counts as no rating in
            // the flipper rules below.
            float star = 0;
            if (nativeAd.getStarRating() == null) {
                star = 0;
            } else {
                star = nativeAd.getStarRating().floatValue();
            }

            String price = nativeAd.getPrice();
            String advertiser = nativeAd.getAdvertiser();

            // Without an advertiser, show the store name, or else the price in its place
            if (advertiser == null) {

                // With no advertiser but a store, the store name fills the advertiser slot and the
                // price stays. With neither but a price, the price moves to the advertiser slot
                // and is nulled, so it is not shown twice.
                if (nativeAd.getStore() != null) {
                    advertiser = nativeAd.getStore();
                    price = nativeAd.getPrice();
                } else if (nativeAd.getPrice() != null) {
                    advertiser = nativeAd.getPrice();
                    price = null;
                }
            }

            // Blank strings are treated as missing so that their views get hidden.
            if (advertiser != null && advertiser.trim().length() == 0) {
                advertiser = null;
            }

            if (price != null && price.trim().length() == 0) {
                price = null;
            }


            // The icon view is hidden when the ad has no icon; otherwise it shows the icon's
            // drawable.
            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            if (star == 0) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) adView.getStarRatingView()).setRating(star);
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }


            // The price view is looked up by id because it has no registered asset slot on the ad
            // view.
            if (price == null) {
                adView.findViewById(R.id.ad_price).setVisibility(View.GONE);
            } else {
                TextView txtView = adView.findViewById(R.id.ad_price);
                txtView.setVisibility(View.VISIBLE);
                txtView.setText(price);
            }

            if (advertiser == null) {
                adView.getAdvertiserView().setVisibility(View.GONE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(advertiser);
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            // The title and body flipper only cycles when there is a non-empty body to show.
            if (nativeAd.getBody() != null && nativeAd.getBody().length()>0){
                ((ViewFlipper)adView.findViewById(R.id.pnlTitleAndBodyViewFlipper)).startFlipping();
            }

            // With an advertiser and a rating or price, there are two things to show, so the
            // second flipper cycles.
            if ((star != 0 || price != null) && advertiser !=null) {
                ((ViewFlipper)adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper)).startFlipping();
            }

            // With a rating or price but no advertiser, the flipper stays on child 1. For example,
            // a rating of 4.5 with no advertiser and no price shows child 1 without cycling.
            if ((star != 0 || price != null) && advertiser ==null) {
                ((ViewFlipper)adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper)).setDisplayedChild(1);
            }

            // With no rating, price or advertiser, the whole second flipper is hidden.
            if (star ==0 && price ==null && advertiser==null){
                adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper).setVisibility(View.GONE);
            }


            // The call-to-action button takes the icon's dominant color. A result of -1 from
            // getPaletteColor leaves the button's background unchanged.
            if(nativeAd.getIcon() !=null && nativeAd.getIcon().getDrawable() !=null){

                int pColor = getPaletteColor(adView.getContext(), nativeAd.getIcon().getDrawable(),R.color.defaultAdButtonColor);
                if(pColor !=-1){
                    adView.findViewById(R.id.ad_call_to_action).setBackgroundColor(pColor);
                }
            }

            ((LabelView)adView.findViewById(R.id.ad_headline)).
                    startShimmer(10,2000,500,
                            ContextCompat.getColor(adView.getContext(),R.color.colorShimmer));

            // Registering the ad last lets it work with views that are already filled and laid
            // out.
            adView.setNativeAd(nativeAd);
        }
        catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    // Picks a color from the icon's palette; returns -1 when none could be computed
    private int getPaletteColor(Context ctx, Drawable drawable, int defaultColor){

        // The resource color is used only as getDominantColor's fallback. If the drawable is not a
        // BitmapDrawable the cast throws, the exception is printed and r stays -1.
        int r=-1;
        try {

            int dft= ContextCompat.getColor(ctx,defaultColor);
            if(drawable !=null){
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap map = bitmapDrawable.getBitmap();
                Palette palette=Palette.from(map).generate();
                if(palette!=null) {
                    r=palette.getDominantColor(dft);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }
}
