/*
 * Shows the main puzzle list in a vertical RecyclerView and acts as the listener both for taps
 * from the list adapter and for change events from the puzzle repository, which it forwards to the
 * adapter through the UI handler. Taps are routed to a category screen, a section screen, the crop
 * screen, the purchase dialog or the new-game dialog, whose ready callback launches the play
 * screen. Setup runs 300 ms after onCreate and then schedules ad, notification, prompt and reward
 * steps at fixed delays through one Handler, so createDialogs must run before those steps and
 * onDestroy cancels them all at once. The usage counter, timestamps and one-shot flags kept in
 * PreferenceStore decide which prompt or reward appears.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdManager;
import app.puzzle.data.PuzzleListDatabase;
import app.puzzle.data.PuzzleListSection;
import app.puzzle.data.StoreItem;
import app.util.AppUtils;
import app.game.common.core.util.InterstitialHelper;
import app.util.PermissionHelper;
import app.util.PreferenceStore;
import app.util.RewardCalculator;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import com.bumptech.glide.Glide;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ChoiceDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.NewGameDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.NotificationConfirmationDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PurchaseDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.StartupDialog;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListAdapter;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListItemViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListListener;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListRowViewHolder;

/**
 * Besides being the screen, the activity is registered as the adapter's PuzzleListListener in
 * initPuzzleList and as the repository's PuzzleListener, and it unregisters from the repository in
 * onDestroy so change callbacks stop reaching a destroyed screen.
 */
public class PuzzleListActivity extends BaseActivity implements PuzzleListListener, PuzzleListDatabase.PuzzleListener {
    /**
     * Set in initPuzzleList and cleared in onDestroy; it stays null when onCreate returns early or
     * before the 300 ms setup runs, which is why callers test it for null.
     */
    private PuzzleListDatabase puzzleRepository;

    private RecyclerView puzzleRecyclerView;
    /**
     * The custom layout manager supplies the first and last visible positions used by the welcome
     * hint and by the delayed row refresh.
     */
    private CustomLinearLayoutManager layoutManager;
    private PuzzleListAdapter puzzleListAdapter;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the activity; every delayed step and adapter notification here is posted through it,
     * which lets onDestroy drop all pending work with one call.
     */
    private final Handler uiHandler = new Handler();
    private InterstitialHelper interstitialHelper;
    /**
     * Despite its name, this AdManager drives rewarded videos, interstitials and the banner; it is
     * fetched in initPuzzleList and dropped in onDestroy after its video callbacks are cleared.
     */
    private AdManager rewardedVideoAd;

    private NewGameDialog puzzleStartDialog;
    private ChoiceDialog confirmDeleteDialog;
    private ChoiceDialog rateUsDialog;
    private ChoiceDialog shareUsDialog;
    private ChoiceDialog dailyRewardDialog;
    private PurchaseDialog purchaseDialog;
    private NotificationConfirmationDialog notificationDialog;
    private ChoiceDialog iosAnnouncementDialog;
    /**
     * Wall-clock milliseconds of the last scroll state change, written by the scroll listener and
     * read by the delayed refresh so rows are not rebound within one second of movement.
     */
    long lastScrollTime = 0;

    /**
     * Empties Glide's in-memory bitmap cache before each screen change started here and in
     * onDestroy; Glide expects clearMemory to be called on the main thread.
     */
    private void clearImageCache() {
        Glide.get(this).clearMemory();
    }

    @Override
    public void onBackPressed() {
        // The exit confirmation replaces the default back handling only when
        // AppUtils.disableOnAndroid10Plus(true) returns false and the settings fragment exists;
        // otherwise back goes to the superclass.
        if (!AppUtils.disableOnAndroid10Plus(true) && settingsFragment != null) {
            settingsFragment.showExitConfirm(false,true);
        } else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class reports it is not ready, no layout is set and initPuzzleList is
        // never scheduled, so every view, dialog and ad field stays null for the life of this
        // instance.
        if (!isReady()) return;

        super.setContentView(R.layout.activity_puzzle_list);
        super.setHeaderTitle(R.string.app_name);
        super.setHeaderIcon(R.drawable.ic_puzzle_piece_crown_cut_out_alt);

        // The list is built 300 ms later rather than inline, and the intent extras are read when
        // the runnable fires; if the activity is destroyed first, onDestroy removes this runnable
        // and setup never happens.
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                initPuzzleList(getIntent().getExtras());
            }
        }, 300);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every pending callback first stops the delayed setup, prompt, refresh and
        // launch runnables from touching views and dialogs after destruction.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (interstitialHelper != null) {
            interstitialHelper.release();
            interstitialHelper = null;
        }
        if (rewardedVideoAd != null) {
            rewardedVideoAd.clearVideoCallbacks();
            rewardedVideoAd = null;
        }
        // Detaching the listener before dropping the reference keeps the repository from calling
        // onListReset or the item callbacks on this finished activity.
        if (puzzleRepository != null) {
            puzzleRepository.setListener(null);
            puzzleRepository = null;
        }
        clearImageCache();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A list loaded more than 12 hours ago is reloaded on each resume; the repository then
        // reports changes through the listener callbacks, which update the adapter.
        if (isPuzzleListStale()) {
            reloadPuzzles();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Decides whether the returning-reward button appears, using the usage counter, the
     * offerDailyReward and hasActiveReturningReward flags and two stored offer times, one from
     * SystemClock.elapsedRealtime and one from the wall clock. A pending reward keeps its button
     * on every call; a new one needs a full interval since the last offer, the interval being
     * RewardCalculator.getIntervalHours hours. Exceptions are passed to
     * AppUtils.getExceptionMessage and otherwise ignored.
     */
    private void offerReturningReward() {
        try {
            int usageCount = PreferenceStore.getInstance(this).getInt("appUsageCounter", 0);
            long lastOfferTime = PreferenceStore.getInstance(this).getLong("LastReturningRewardOfferTime", 0);
            long lastOfferTimeAlt = PreferenceStore.getInstance(this).getLong("LastReturningRewardOfferTimeAlt", 0);
            boolean offerDailyReward = PreferenceStore.getInstance(this).getBoolean("offerDailyReward", true);
            boolean hasActiveReturningReward = PreferenceStore.getInstance(this).getBoolean("hasActiveReturningReward", false);

            // Seeds the wall-clock base on first use so later reboots have a fallback; the local
            // lastOfferTimeAlt still stays 0 for the rest of this call.
            if (lastOfferTimeAlt == 0) {
                PreferenceStore.getInstance(this).putString("LastReturningRewardOfferTimeAlt", String.valueOf(new Date().getTime()));
            }

            boolean offerReward;
            // A new offer needs all three at once: offers enabled, nothing already pending and a
            // usage counter of 3 or more.
            if (offerDailyReward && !hasActiveReturningReward && usageCount > 2) {
                if (lastOfferTime != 0) {
                    // Both stored times are written by showReturningRewardDialog; elapsedRealtime
                    // counts from boot, so a difference of zero or less means the device rebooted
                    // and the wall-clock pair is used instead, or, without one, the time since
                    // boot.
                    long timePassed = SystemClock.elapsedRealtime() - lastOfferTime;
                    if (timePassed <= 0) {
                        // elapsed realtime restarts on reboot, so fall back to the wall clock
                        if (lastOfferTimeAlt > 0) {
                            timePassed = new Date().getTime() - lastOfferTimeAlt;
                        } else {
                            timePassed = SystemClock.elapsedRealtime();
                        }
                    }
                    // Example: with an interval of 24 hours the limit is 24 * 60 * 60 * 1000 =
                    // 86,400,000 ms; 20 hours since the last offer keeps offerReward false,
                    // because hasActiveReturningReward is known to be false in this branch, while
                    // 30 hours offers the reward.
                    if (timePassed <= RewardCalculator.getIntervalHours(this) * 60 * 60 * 1000L) {
                        offerReward = hasActiveReturningReward;
                    } else {
                        offerReward = true;
                    }
                } else {
                    offerReward = true;
                }
            } else {
                // Outside the new-offer conditions only an already pending reward is shown again.
                offerReward = hasActiveReturningReward;
            }

            // The active flag is written as the string true before the button appears, so a reward
            // offered now stays pending across launches until showReturningRewardDialog clears it.
            // isNewOffer tells a fresh offer from one that was already pending when this call
            // began and is passed on to setRewardButtonState.
            if (offerReward) {
                PreferenceStore.getInstance(this).putString("hasActiveReturningReward", String.valueOf(true));
                final boolean isNewOffer = !hasActiveReturningReward;
                setRewardButtonState(View.VISIBLE, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setRewardButtonState(View.GONE, null, true, false);
                        showReturningRewardDialog(false);
                    }
                }, true, isNewOffer);

                // Only a pending offer can open itself: the elapsed time is recomputed with the
                // same reboot fallback, and after more than three intervals, for example 72 hours
                // with a 24-hour interval, the dialog opens when isAnyDialogShowing is false and a
                // rewarded video is ready.
                if (!isNewOffer) {
                    long timePassed = SystemClock.elapsedRealtime() - lastOfferTime;
                    if (timePassed <= 0) {
                        if (lastOfferTimeAlt > 0) {
                            timePassed = new Date().getTime() - lastOfferTimeAlt;
                        } else {
                            timePassed = SystemClock.elapsedRealtime();
                        }
                    }
                    // an uncollected reward is opened automatically after three intervals
                    if (timePassed > RewardCalculator.getIntervalHours(this) * 3 * 60 * 60 * 1000L && !isAnyDialogShowing() && rewardedVideoAd.isVideoReady()) {
                        setRewardButtonState(View.GONE, null, true, false);
                        showReturningRewardDialog(false);
                    }
                }

                // This event is logged for a fresh offer and for a pending one alike, on each call
                // that shows the button.
                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putBoolean("offer_returning_reward", true);
                AppUtils.logAnalyticsEvent(this, "returning_reward", analyticsBundle);
            } else {
                setRewardButtonState(View.GONE, null, true, false);
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
    }

    /**
     * Returns true only when a PuzzleListDatabase instance exists and its load time is more than
     * 12 hours away from now; with no instance or on an exception it returns false and nothing
     * reloads.
     */
    private boolean isPuzzleListStale() {
        boolean puzzleListNeedsRefreshing = false;
        try {
            if (PuzzleListDatabase.hasInstance()) {
                long puzzleListStamp = PuzzleListDatabase.getInstance().getLoadTime();
                long currStamp = new Date().getTime();
                long delta = 1000 * 60 * 60 * 12; // 12 hours = 1000 ms * 60 seconds in a minute * 60 minutes in an hour * 12 hours

                // Math.abs makes a load time in the future, as after the clock is set back, count
                // as stale too; for example a load 13 hours ago gives 46,800,000 ms, above the
                // 43,200,000 ms limit.
                puzzleListNeedsRefreshing = Math.abs(currStamp - puzzleListStamp) > delta;
                if (puzzleListNeedsRefreshing) {
                    AppUtils.logInfo("PuzzleListActivity", "puzzleListNeedsRefreshing");
                }

            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
        return puzzleListNeedsRefreshing;
    }

    /**
     * Reloads the list from the stores and the server; the listener updates the rows.
     */
    private void reloadPuzzles() {
        // Does nothing when no repository instance exists yet; refreshAllData is called with two
        // null arguments.
        if (PuzzleListDatabase.hasInstance()) {
            PuzzleListDatabase.getInstance().refreshAllData(null, null);
        }
    }

    private void loadInterstitialIfIdle() {
        // A load is requested only while no interstitial is ready, so an already loaded ad is kept
        // for later.
        if (rewardedVideoAd != null && !rewardedVideoAd.isInterstitialReady()) {
            rewardedVideoAd.loadInterstitial();
        }
    }

    /**
     * The banner goes into the bottom bar unless the player bought the ad-free version.
     */
    private void refreshBanner() {
        // The banner goes into the bottom bar only when isRemoteReady() returns false and both the
        // ad manager and the repository are set.
        if (rewardedVideoAd != null && puzzleRepository != null && !puzzleRepository.isRemoteReady()) {
            rewardedVideoAd.showBanner(this, getBottomBar());
        }
    }

    /**
     * Shows at most one prompt per call, trying in order the first-launch hint, the rate dialog,
     * the share dialog, the login hint, the challenges hint and the iOS announcement. It returns
     * after a hint that was shown or once the rate or share branch is chosen; counters and
     * timestamps in PreferenceStore keep each prompt to its own schedule, and exceptions are
     * swallowed.
     */
    private void showPromptDialogs() {


        try {

            boolean askUserToRate = PreferenceStore.getInstance(this).getBoolean("askUserToRate",true);
            boolean askUserToShare = PreferenceStore.getInstance(this).getBoolean("askUserToShare",true);
            int usageCount = PreferenceStore.getInstance(this).getInt("appUsageCounter", 0);
            long lastSharedTime = PreferenceStore.getInstance(this).getLong("LastSharedTime", 0);
            long lastRatedTime = PreferenceStore.getInstance(this).getLong("LastRateTime", 0);

            long lastDialogTime  = PreferenceStore.getInstance(this).getLong("lastPeriodicDialogTime", 0);


            // on the first launches, point the user at the first puzzle of the list

            if (usageCount <= 1 && layoutManager != null && puzzleRecyclerView != null) {

                // The hint is anchored to the first item of the first row, so it is tried only
                // while the list is scrolled to the top and that row's view holder is bound;
                // otherwise the method falls through to the other prompts.
                boolean startPlayingWelcomeHintSeen = PreferenceStore.getInstance(this).getBoolean("startPlayingWelcomeHintSeen",false);
                if (!startPlayingWelcomeHintSeen) {
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    if (firstVisibleItem == 0) {
                        RecyclerView.ViewHolder row = puzzleRecyclerView.findViewHolderForAdapterPosition(0);
                        if (row instanceof PuzzleListRowViewHolder) {
                            PuzzleListRowViewHolder rowViewHolder = (PuzzleListRowViewHolder) row;
                            PuzzleListItemViewHolder firstVisibleItemViewHolder = rowViewHolder.getItemViewHolder(0);
                            if (firstVisibleItemViewHolder != null) {
                                View anchorView = firstVisibleItemViewHolder.itemView;
                                // Waits 550 ms by default, or 50 ms once the item has
                                // loaded.
                                long delay = 550;
                                if (anchorView != null) {
                                    boolean isLoaded = firstVisibleItemViewHolder.isLoaded();
                                    if (isLoaded) delay = 50;
                                    boolean showedHint = showHintOnView(anchorView, delay, 4500);
                                    if (showedHint) {
                                        // The seen flag is stored only when showHintOnView reports
                                        // success, so a hint that could not be shown is retried on
                                        // a later call.
                                        PreferenceStore.getInstance(this).putString("startPlayingWelcomeHintSeen", "true");
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }


            long currentTime = new Date().getTime();
            long datePassed = currentTime - lastDialogTime;
            // Five hours is 18,000,000 ms, which fits an int. A periodic dialog needs more than
            // that since lastPeriodicDialogTime and a usage counter above 4; a never-set time of 0
            // makes datePassed the whole current time, which passes.
            long fiveHours = 5 * 60 * 60 * 1000;// 5 hours * 60 minutes in an hour * 60 seconds in a minute * 1000 milliseconds in a second
            if (datePassed <= fiveHours || usageCount <= 4) {
                // too early for another periodic dialog
            }   else {
                // Rating takes priority: it needs askUserToRate, no recorded rate time and a
                // counter divisible by 5. Sharing needs askUserToShare and a counter divisible by
                // 7 before the first share or by 14 after it. Example: at 35 rating wins while
                // still asked; at 14 with no share yet rating fails (14 % 5 = 4) and sharing is
                // chosen.
                if (askUserToRate && lastRatedTime == 0 && usageCount % 5 == 0) {
                    if (rateUsDialog != null) {
                        if (settingsFragment != null) {
                            // The periodic time is written before showing, so the next periodic
                            // dialog waits another five hours.
                            PreferenceStore.getInstance(this).putString("lastPeriodicDialogTime", String.valueOf(currentTime));
                            rateUsDialog.show();
                        }
                    }
                    // This return happens once the branch is chosen, even when the dialog or
                    // settingsFragment is null and nothing shows, so the later prompts wait for
                    // another call.
                    return;
                } else if (askUserToShare && ((lastSharedTime == 0 && usageCount % 7 == 0) ||  (lastSharedTime > 0 &&  usageCount % 14 == 0))) {
                    if (shareUsDialog != null) {
                        if (settingsFragment != null) {
                            PreferenceStore.getInstance(this).putString("lastPeriodicDialogTime", String.valueOf(currentTime));
                            shareUsDialog.show();
                        }
                    }
                    return;
                }
            }

            if (puzzleRepository != null) {

                // The login hint needs no active session plus either more than 4500 purchased or
                // isRemoteReady(). It appears at most three times, on even launch counts, counted
                // only when showLoginHint succeeds.
                if (!puzzleRepository.isSessionActive() && (puzzleRepository.getPurchasedCount() > 4500 || puzzleRepository.isRemoteReady())) {
                    int userIsAskedToLoginCount = PreferenceStore.getInstance(this).getInt("please_login_hint_count", 0);
                    if (userIsAskedToLoginCount < 3 && usageCount % 2 == 0) {
                        if (showLoginHint(150, 5000)) {
                            PreferenceStore.getInstance(this).putString("please_login_hint_count", String.valueOf(userIsAskedToLoginCount + 1));

                            return;
                        }
                    }
                }
            }

            // The challenges hint has no time gap or parity rule: it needs a counter above 5, more
            // than 25 from getStarCount and fewer than three successful showings, counted only
            // when showChallengesHint returns true.
            if (puzzleRepository != null && usageCount > 5) {

                int downloadedPuzzles = puzzleRepository.getStarCount();
                int readyForChallengeHintCount = PreferenceStore.getInstance(this).getInt("readyForChallengeHintCount", 0);

                if (readyForChallengeHintCount < 3 && downloadedPuzzles > 25) {
                    if (showChallengesHint(450, 5000)) {
                        PreferenceStore.getInstance(this).putString("readyForChallengeHintCount", String.valueOf(readyForChallengeHintCount + 1));
                        return;
                    }
                }
            }

            // The iOS announcement needs a counter above 10 and an even one, more than five hours
            // since the last periodic dialog, the showIosAnnouncement flag, fewer than two
            // showings and more than 72 hours since it last appeared.
            if (puzzleRepository != null && usageCount > 10 && (datePassed > fiveHours)) {
                if (iosAnnouncementDialog != null) {
                    if (settingsFragment != null) {
                        if (usageCount % 2 == 0) {
                            boolean showIosAnnouncement = PreferenceStore.getInstance(this).getBoolean("showIosAnnouncement",false);
                            int seenIosAnnouncementCount = PreferenceStore.getInstance(this).getInt("seenIosAnnouncementCount",0);
                            long lastIosAnnouncementTime = PreferenceStore.getInstance(this).getLong("lastIosAnnouncementTime",0);
                            long lastIosAnnouncementPassed = currentTime - lastIosAnnouncementTime;
                            // 72 hours is 259,200,000 ms, still below the int limit, so the int
                            // product does not overflow. An announcement never shown has
                            // lastIosAnnouncementTime 0, so the 72-hour test passes at once.
                            long seventyTwoHours = 72 * 60 * 60 * 1000;// 72 hours * 60 minutes in an hour * 60 seconds in a minute * 1000 milliseconds in a second
                            if (showIosAnnouncement && seenIosAnnouncementCount < 2 && lastIosAnnouncementPassed > seventyTwoHours) {
                                // All three keys are written before show, restarting both the
                                // five-hour and the 72-hour gaps and spending one of the two
                                // showings.
                                PreferenceStore.getInstance(this).putString("seenIosAnnouncementCount", String.valueOf(seenIosAnnouncementCount + 1));
                                PreferenceStore.getInstance(this).putString("lastPeriodicDialogTime", String.valueOf(currentTime));
                                PreferenceStore.getInstance(this).putString("lastIosAnnouncementTime", String.valueOf(currentTime));
                                iosAnnouncementDialog.show();
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
    }

    /**
     * Called each time scrolling becomes idle; it schedules a check one second later that rebinds
     * the visible rows through refreshItem. Several checks can be pending at once, and each skips
     * its work unless the last scroll state change is at least 1000 ms old and the list is idle.
     */
    private void refreshVisibleItems() {
        if (uiHandler != null) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        long now = new Date().getTime();
                        long delta = now - lastScrollTime;
                        // Example: scrolling stops at t = 0 and a check runs at t = 1000 with
                        // delta 1000, so rows refresh; if a new fling changed the state at t =
                        // 400, that check sees delta 600 and does nothing, leaving the work to the
                        // check posted when the list next stops.
                        if (delta >= 1000) { // no scrolling during the last second
                            if (layoutManager != null && puzzleRecyclerView != null && puzzleRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                // refresh only the visible rows
                                int first = layoutManager.findFirstVisibleItemPosition();
                                int last = layoutManager.findLastVisibleItemPosition();
                                // first and last are adapter positions from the layout manager,
                                // and the range includes both ends.
                                for (int position = first; position <= last; position++) {
                                    // The idle state is checked again for every position so a
                                    // scroll that starts during the loop stops further rebinding.
                                    if (puzzleRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                        RecyclerView.ViewHolder row = puzzleRecyclerView.findViewHolderForAdapterPosition(position);
                                        if (row instanceof PuzzleListRowViewHolder) {
                                            PuzzleListRowViewHolder rowHolder = (PuzzleListRowViewHolder) row;
                                            rowHolder.refreshItem(position);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        AppUtils.getExceptionMessage(ex);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Reports whether one of the seven dialogs tested here is visible, treating a dialog not yet
     * built (null) as hidden; the returning-reward auto-open and the interstitial load both wait
     * while it returns true.
     */
    private boolean isAnyDialogShowing() {
        boolean showing = puzzleStartDialog != null && puzzleStartDialog.isShowing();
        if (confirmDeleteDialog != null && confirmDeleteDialog.isShowing()) showing = true;
        if (rateUsDialog != null && rateUsDialog.isShowing()) showing = true;
        if (shareUsDialog != null && shareUsDialog.isShowing()) showing = true;
        if (dailyRewardDialog != null && dailyRewardDialog.isShowing()) showing = true;
        if (purchaseDialog != null && purchaseDialog.isShowing()) showing = true;
        if (notificationDialog != null && notificationDialog.isShowing()) showing = true;

        return showing;
    }

    /**
     * Builds the dialogs used by the click and prompt paths; it runs once from initPuzzleList
     * before the delayed startup steps that read these fields. The delete confirmation is not
     * built here; confirmDeleteItem creates it on demand.
     */
    private void createDialogs() {

        puzzleStartDialog = new NewGameDialog(this, new NewGameDialog.PuzzleReadyListener() {
            @Override
            public void onPuzzleReady(final StoreItem puzzle, final boolean initializeFromSavedGame, final boolean applyRotations, final String playReadyMetaUrl, final String playReadyImageUrl, final String puzzleUUID, final int totalCoins, final int totalStars) {

                // The start dialog's choices are handed to PuzzlePlayActivity as extras, with the
                // puzzle serialized by toJsonString, so a renamed key changes what that screen
                // receives.
                final Intent intent = new Intent(PuzzleListActivity.this, PuzzlePlayActivity.class);
                intent.putExtra("puzzleItem", puzzle.toJsonString());
                intent.putExtra("fromHistory", initializeFromSavedGame);
                intent.putExtra("rotationEnabled", applyRotations);
                intent.putExtra("puzzleUUID", puzzleUUID);
                intent.putExtra("metaDataPath", playReadyMetaUrl);
                intent.putExtra("puzzleImagePath", playReadyImageUrl);
                intent.putExtra("puzzleCoinAward", totalCoins);
                intent.putExtra("puzzleStarAward", totalStars);

                // After 300 ms the image cache is cleared, the play screen starts with a slide
                // transition, and finishAffinity closes this activity together with those below it
                // in the task that share its affinity; setBusy(false) then releases the start
                // dialog.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearImageCache();
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                        androidx.core.app.ActivityCompat.finishAffinity(PuzzleListActivity.this);
                        puzzleStartDialog.setBusy(false);
                    }
                }, 300);
            }

            @Override
            public void onCancelled() {

            }

        });

        // Callbacks of the purchase dialog; each branch dismisses it, and only a confirmed
        // purchase changes data.
        purchaseDialog = new PurchaseDialog(this, new PurchaseDialog.PuzzleBuildListener() {
            @Override
            public void onPurchaseConfirmed(StoreItem puzzle, int price) {
                // The item is added to the purchased list and the coin balance refreshed before
                // openPuzzleOptions, which opens the start dialog only if the item then reports
                // owned or has price 0.
                purchaseDialog.dismiss();
                puzzleRepository.deleteRemoteEntry(price);
                puzzleRepository.addToPurchased(puzzle);
                refreshCoinBalance(true);
                openPuzzleOptions(puzzle);
            }

            @Override
            public void onPurchaseCancelled() {
                if (purchaseDialog != null) {
                    purchaseDialog.dismiss();
                }
            }

            // Only hides the progress indicator and dismisses the dialog; no video is started from
            // this callback.
            @Override
            public void onWatchVideo() {
                if (purchaseDialog != null) {

                    setProgressVisibility(View.GONE);
                    purchaseDialog.dismiss();
                }
            }

            // The list of added puzzles is not used; the dialog is just dismissed.
            @Override
            public void onPuzzlesSelected(ArrayList<StoreItem> addedPuzzles) {
                if (purchaseDialog != null) {
                    purchaseDialog.dismiss();
                }
            }

            @Override

            public void onDismissed() {
            }
        });

        // Responses are compared ignoring case: Positive only closes, Negative stores
        // askUserToRate as false so the rate branch of showPromptDialogs is never taken again, and
        // Neutral hands over to settingsFragment.showRateDialog; any response, known or not,
        // dismisses the dialog.
        rateUsDialog = new ChoiceDialog(this, true, new ChoiceDialog.ConfirmDialogListener() {

            @Override
            public void onOptionChosen(final String response) {
                if (rateUsDialog != null) {
                    if (response.equalsIgnoreCase("Positive")) {
                        // close
                    } else if (response.equalsIgnoreCase("Negative")) {
                        // never ask
                        PreferenceStore.getInstance(PuzzleListActivity.this).putString("askUserToRate","false");
                    } else if (response.equalsIgnoreCase("Neutral")) {
                        if (settingsFragment != null) {
                            settingsFragment.showRateDialog(false);
                        }
                    }
                    rateUsDialog.dismiss();
                }
            }

            @Override
            public void onDismissed() {
            }
        });
        rateUsDialog.setContent(R.string.rate_us,R.drawable.ic_grade_white_48dp, R.string.please_rate_us_message, R.string.close, R.drawable.ic_clear_white_48dp, R.string.never, R.drawable.ic_do_not_disturb_white_48dp, R.string.rate, R.drawable.ic_grade_gold_48dp);
        rateUsDialog.showPositiveButton();
        rateUsDialog.showNegativeButton();
        rateUsDialog.setCanceledOnTouchOutside(false);

        // Same scheme as the rate dialog: Negative turns askUserToShare off for good, and Neutral
        // calls settingsFragment.shareApp only when the fragment exists.
        shareUsDialog = new ChoiceDialog(this, true, new ChoiceDialog.ConfirmDialogListener() {

            @Override
            public void onOptionChosen(final String response) {
                if (shareUsDialog != null) {
                    if (response.equalsIgnoreCase("Positive")) {
                        // close
                    } else if (response.equalsIgnoreCase("Negative")) {
                        // never ask
                        PreferenceStore.getInstance(PuzzleListActivity.this).putString("askUserToShare","false");
                    } else if (response.equalsIgnoreCase("Neutral")) {
                        if (settingsFragment != null) {
                            settingsFragment.shareApp();
                        }
                    }
                    shareUsDialog.dismiss();
                }
            }

            @Override
            public void onDismissed() {
            }
        });
        shareUsDialog.setContent(R.string.share_us, R.drawable.ic_share_white_48dp, R.string.please_share_us_message, R.string.close, R.drawable.ic_clear_white_48dp, R.string.never, R.drawable.ic_do_not_disturb_white_48dp, R.string.share, R.drawable.ic_share_gold_48dp);
        shareUsDialog.showPositiveButton();
        shareUsDialog.showNegativeButton();
        shareUsDialog.setCanceledOnTouchOutside(false);

        // Positive dismisses and grants 50 coins after 100 ms with a toast; Negative only
        // dismisses; Neutral leaves the dialog open and asks for a 100-coin rewarded video, whose
        // reward callback dismisses it. One analytics event is logged per response, with an empty
        // bundle for an unknown response.
        dailyRewardDialog = new ChoiceDialog(this, true, new ChoiceDialog.ConfirmDialogListener() {
            @Override
            public void onOptionChosen(final String response) {
                if (dailyRewardDialog != null) {
                    Bundle analyticsBundle = new Bundle();

                    if (response.equalsIgnoreCase("Positive")) {

                        analyticsBundle.putBoolean("collect_returning_reward", true);
                        dailyRewardDialog.dismiss();
                        grantCoinReward(50, 100, false);
                    } else if (response.equalsIgnoreCase("Negative")) {

                        analyticsBundle.putBoolean("cancel_returning_reward", true);
                        dailyRewardDialog.dismiss();
                    } else if (response.equalsIgnoreCase("Neutral")) {

                        analyticsBundle.putBoolean("collect_returning_reward_video", true);
                        showRewardVideo(100);
                    }


                    AppUtils.logAnalyticsEvent(PuzzleListActivity.this, "returning_reward", analyticsBundle);
                }


            }

            @Override
            public void onDismissed() {
            }
        });
        // The amounts 50 and 100 are fixed both in this listener and in the message built by
        // showReturningRewardDialog, so changing one means changing the other.
        dailyRewardDialog.setContent(R.string.daily_reward, R.drawable.ic_reward_with_star_white_48dp, R.string.daily_reward_message, R.string.collect_reward, R.drawable.ic_puzzle_gold_coin_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, R.string.collect_more_reward, R.drawable.video_play);

        // One NotificationConfirmationDialog is shared by the booster, info, remote and stage
        // reward offers; each of them replaces its listener, icon, texts and buttons before
        // showing it.
        notificationDialog = new NotificationConfirmationDialog(this, true);
        notificationDialog.setCanceledOnTouchOutside(false);

        // The Neutral choice writes 100 as seenIosAnnouncementCount, which keeps the
        // fewer-than-two test in showPromptDialogs from passing again, and then shares the app; it
        // does both only when settingsFragment exists.
        iosAnnouncementDialog = new ChoiceDialog(this, true, new ChoiceDialog.ConfirmDialogListener() {

            @Override
            public void onOptionChosen(final String response) {
                if (iosAnnouncementDialog != null) {
                    if (response.equalsIgnoreCase("Positive")) {
                        // close
                    } else if (response.equalsIgnoreCase("Neutral")) {
                        if (settingsFragment != null) {
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("seenIosAnnouncementCount","100");
                            settingsFragment.shareApp();
                        }
                    }
                    iosAnnouncementDialog.dismiss();
                }
            }

            @Override
            public void onDismissed() {
            }
        });
        iosAnnouncementDialog.setContent(R.string.ios_version, R.drawable.ic_apple_logo_48dp, R.string.please_share_ios_version_message, R.string.close, R.drawable.ic_clear_white_48dp, -1, -1,R.string.share, R.drawable.ic_share_gold_48dp);
        iosAnnouncementDialog.showPositiveButton();
        iosAnnouncementDialog.showNegativeButton();
        iosAnnouncementDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows the returning-reward dialog and consumes the pending reward: the active flag is
     * cleared and both offer times are reset before the dialog is built, so offerReturningReward
     * measures the next interval from this moment. Both calls in this class pass forceOffer false.
     */
    private void showReturningRewardDialog(boolean forceOffer) {
        try {
            if (dailyRewardDialog != null) {

                // With forceOffer false, touches outside the dialog do not cancel it.
                if (!forceOffer) dailyRewardDialog.setCanceledOnTouchOutside(false);

                PreferenceStore.getInstance(PuzzleListActivity.this).putString("hasActiveReturningReward", String.valueOf(false));
                PreferenceStore.getInstance(PuzzleListActivity.this).putString("LastReturningRewardOfferTime", String.valueOf(SystemClock.elapsedRealtime()));
                PreferenceStore.getInstance(PuzzleListActivity.this).putString("LastReturningRewardOfferTimeAlt", String.valueOf(new Date().getTime()));

                // The layout depends on video availability: with a video the message names both
                // the 50-coin and the 100-coin amounts and the neutral video option is shown
                // beside both buttons; without one the message names only 50 coins.
                if (rewardedVideoAd.isVideoReady()) {

                    String questionText = getResources().getString(R.string.daily_reward_message_with_video);
                    // Each placeholder is wrapped in a colour tag first and replaced by its number
                    // last, with newlines turned into <br /> in between; for example Get XX coins
                    // becomes Get <font color=#fad100>XX</font> coins and then Get <font
                    // color=#fad100>50</font> coins.
                    String highlighted = questionText.replace("XX", "<font color=#fad100>XX</font>");
                    String bothHighlighted = highlighted.replace("YY", "<font color=#fad100>YY</font>");
                    String finalMessage = bothHighlighted.replace("\n", "<br />");
                    String withCoins = finalMessage.replace("XX", String.valueOf(50));
                    String rewardMessage = withCoins.replace("YY", String.valueOf(100));

                    // The footer shows the interval from RewardCalculator.getIntervalHours in
                    // place of XX, the same number offerReturningReward uses to space offers.
                    int hours = RewardCalculator.getIntervalHours(this);
                    String interval = getResources().getString(R.string.daily_reward_return_interval).replace("XX", String.valueOf(hours));
                    String warningText = "<font color=#fae85d>" + interval + "</font>";

                    dailyRewardDialog.setMessage(rewardMessage);
                    dailyRewardDialog.setFooter(warningText);

                    dailyRewardDialog.hidePositiveButton();
                    dailyRewardDialog.showNeutralOption();
                    dailyRewardDialog.showPositiveButton();
                    dailyRewardDialog.showNegativeButton(); // cancel button

                } else {

                    String questionText = getResources().getString(R.string.daily_reward_message_no_video);
                    String highlighted = questionText.replace("XX", "<font color=#fad100>XX</font>");
                    String finalMessage = highlighted.replace("\n", "<br />");
                    String rewardMessage = finalMessage.replace("XX", String.valueOf(50));

                    int hours = RewardCalculator.getIntervalHours(this);
                    String interval = getResources().getString(R.string.daily_reward_return_interval).replace("XX", String.valueOf(hours));
                    String warningText = "<font color=#fae85d>" + interval + "</font>";

                    dailyRewardDialog.setMessage(rewardMessage);
                    dailyRewardDialog.setFooter(warningText);

                    // The sequence ends with only showPositiveButton, the same one
                    // onRewardedClosed applies to this dialog after a closed video.
                    dailyRewardDialog.hideAll();

                    dailyRewardDialog.hideNegativeButton();
                    dailyRewardDialog.hidePositiveButton();
                    dailyRewardDialog.showPositiveButton();

                }

                dailyRewardDialog.show();
                playSound(25, "reward_granted");
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
    }

    /**
     * Opens the start dialog only for an owned (isOwned(true)) or free item; for anything else it
     * does nothing, so priced items must go through showPurchaseDialog.
     */
    private void openPuzzleOptions(final StoreItem puzzleItem) {
        boolean readyForPlay = puzzleItem.isOwned(true) || puzzleItem.getPrice() == 0;
        if (readyForPlay) {
            puzzleStartDialog.setPuzzle(puzzleItem);
            puzzleStartDialog.show();
        }
    }

    /**
     * Reuses the same start dialog for a paused game, and only when isGamePaused is true.
     */
    private void openPausedPuzzle(final StoreItem puzzleItem) {
        boolean isGamePaused = puzzleItem.isGamePaused();
        if (isGamePaused) {
            puzzleStartDialog.setPuzzle(puzzleItem);
            puzzleStartDialog.show();
        }
    }

    /**
     * Runs only for an unowned item with a positive price, the exact complement of the test in
     * openPuzzleOptions; it shows a short toast with the item name before configuring the dialog
     * with the price.
     */
    private void showPurchaseDialog(final StoreItem puzzleItem) {
        boolean showPurchase = !puzzleItem.isOwned(true) && puzzleItem.getPrice() > 0;
        if (showPurchase) {
            Toast.makeText(this, "showPuzzlePurchaseDialog -> " + puzzleItem.getName(), Toast.LENGTH_SHORT).show();
            purchaseDialog.setPuzzle(puzzleItem);
            purchaseDialog.setup(puzzleItem.getPrice(), R.string.purchase_this_puzzle, false);
            purchaseDialog.show();
        }
    }

    /**
     * Plays a rewarded video worth reward coins. It needs the list view, ad manager and repository
     * to exist, a positive reward and a ready video; otherwise it only shows the not-available
     * toast.
     */
    private void showRewardVideo(final int reward) {

        try {
            if (puzzleRecyclerView != null && rewardedVideoAd != null && puzzleRepository != null && reward > 0 && rewardedVideoAd.isVideoReady()) {

                // Earlier callbacks are cleared before the new listener is passed, and each
                // callback clears them again once it fires.
                rewardedVideoAd.clearVideoCallbacks();
                rewardedVideoAd.showVideoAd(new AdManager.RewardListener() {
                    @Override
                    public void onRewarded() {
                        rewardedVideoAd.clearVideoCallbacks();
                        if (dailyRewardDialog != null) {

                            dailyRewardDialog.dismiss();
                        }

                        // The grant waits 150 ms and uses the confirmation message, whose callback
                        // runs the coin animation and balance refresh.
                        grantCoinReward(reward, 150, true);

                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putString("purchase_item_price", String.valueOf(reward));
                        analyticsBundle.putString("purchase_item_id", "dailyRewardVideo");
                        analyticsBundle.putString("action", "on_reward_Video_watched");
                        AppUtils.logAnalyticsEvent(getApplicationContext(), "in_app_billing", analyticsBundle);

                    }

                    @Override
                    public void onRewardedClosed() {
                        // Closing the video leaves the daily dialog open with the positive button
                        // shown, so the base reward can still be collected from it.
                        rewardedVideoAd.clearVideoCallbacks();
                        if (dailyRewardDialog != null) {

                            dailyRewardDialog.hideAll();

                            dailyRewardDialog.hideNegativeButton();
                            dailyRewardDialog.hidePositiveButton();
                            dailyRewardDialog.showPositiveButton();
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        showToastResourceForDuration(R.string.unable_to_load_reward_video, 4000);
                        rewardedVideoAd.clearVideoCallbacks();
                    }
                });

            } else {
                showToastResourceForDuration(R.string.reward_video_not_available, 4000);
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }

    }

    @Override
    public void onListReset() {

        try {
            if (puzzleRepository != null && puzzleListAdapter != null) {
                uiHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (AppUtils.isProblematicDevice()) {
                                        showToastForDuration("notifyDataSetChanged", 4000);
                                    }
                                    AppUtils.logDebug("PuzzleListActivity", "onMajorChange");
                                    puzzleListAdapter.notifyDataSetChanged();
                                } catch (Exception ex) {
                                    AppUtils.getExceptionMessage(ex);
                                }
                            }
                        }
                );

            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
    }

    /**
     * index goes to the adapter unchanged as its position and sectionId is not used, so the
     * repository's indices have to match adapter positions.
     */
    @Override
    public void onItemAdded(final int index, int sectionId) {

        try {
            if (puzzleRepository != null && puzzleListAdapter != null) {
                uiHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (AppUtils.isProblematicDevice()) {
                                        showToastForDuration("notifyItemInserted", 4000);
                                    }
                                    AppUtils.logDebug("PuzzleListActivity", "onSectionAdded " + String.valueOf(index));
                                    puzzleListAdapter.notifyItemInserted(index);
                                } catch (Exception ex) {
                                    AppUtils.getExceptionMessage(ex);
                                }
                            }
                        }
                );

            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }

    }

    /**
     * Asks before deleting a deletable item; items that are not deletable, and calls before the
     * repository exists, do nothing.
     */
    @Override
    public void confirmDeleteItem(final StoreItem item) {
        final boolean isDeletable = item.isDeletable();
        if (isDeletable) {
            if (puzzleRepository != null) {
                // The dialog is built lazily, and its listener holds the item of the call that
                // built it; the field is cleared on any choice and on dismissal so the next
                // request builds a fresh dialog for its own item.
                if (confirmDeleteDialog == null) {

                    confirmDeleteDialog = new ChoiceDialog(this, true, new ChoiceDialog.ConfirmDialogListener() {
                        @Override
                        public void onOptionChosen(final String response) {
                            if (confirmDeleteDialog != null) {
                                if (response.equalsIgnoreCase("Positive")) {

                                    // Only Positive calls removeFromAnyList, passing the item's
                                    // UUID.
                                    puzzleRepository.removeFromAnyList(item.getUuid());
                                }
                                confirmDeleteDialog.dismiss();
                                confirmDeleteDialog = null;

                            }
                        }

                        @Override
                        public void onDismissed() {
                            confirmDeleteDialog = null;
                        }
                    });
                }


                confirmDeleteDialog.setContent(R.string.please_confirm, R.drawable.ic_highlight_off_white_48dp, R.string.agree_to_delete_list_item, R.string.yes_sure, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
                confirmDeleteDialog.show();
            }
        }

    }

    /**
     * After delay ms plays the booster sound, the booster icon animation over the list and a coin
     * balance refresh; the booster flag itself is written by the callers, not here.
     */
    private void grantBoosterReward(final int delay) {

        try {
            if (rewardedVideoAd != null && puzzleRepository != null && puzzleRecyclerView != null) {

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playSound(50, "booster_received");
                        showIconAnimation(puzzleRecyclerView, 6, R.drawable.ic_reward_booster_alt_on_96dp, 700);
                        refreshCoinBalance(true);
                    }
                }, delay);
            }
        } catch (Exception ex) {

            AppUtils.getExceptionMessage(ex);
        }

    }

    /**
     * Shows an interstitial only when the extras carry showInterstitialAd set to true,
     * isRemoteReady() is false, and the ad is both ready and due.
     */
    private void showInterstitialIfRequested(final Bundle bundle) {
        try {
            // get() checks that the key is present at all before getBoolean reads it with a false
            // default.
            boolean containsRequest = bundle != null && bundle.get("showInterstitialAd") != null;
            if (containsRequest) {
                containsRequest = bundle.getBoolean("showInterstitialAd", false);
                if (containsRequest) {
                    boolean isFirstTimeUser = PuzzleListDatabase.initializeWithoutListener(this).isRemoteReady();
                    if (!isFirstTimeUser) {
                        if (rewardedVideoAd != null && rewardedVideoAd.isInterstitialReady()) {
                            boolean isInterstitialDue = rewardedVideoAd.isInterstitialDue();
                            if (isInterstitialDue) {
                                rewardedVideoAd.showInterstitial();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
    }

    /**
     * Routes a tap in a fixed order: an item with sub-items opens its category, then a paused game
     * resumes, then a non-empty call-to-action goes to cropping, then an owned or free item opens
     * the start dialog, and the rest go to purchase. A paused game therefore resumes even if it is
     * priced, and getCallToAction must not return null.
     */
    @Override
    public void onItemClicked(final StoreItem item) {


        if (item.getSubItems().size() == 0) {

            if (item.isGamePaused()) {
                openPausedPuzzle(item);
            } else if (item.getCallToAction().length() > 0) {
                // image action
                handleCropRequest(item);
            } else if (item.isOwned(true) || item.getPrice() == 0) {
                openPuzzleOptions(item);
            } else {
                showPurchaseDialog(item);
            }
        } else {

            openPuzzleCategory(item);
        }


    }

    /**
     * Same pattern as onItemAdded: the removal is posted to the UI handler and index is passed
     * directly as the adapter position.
     */
    @Override
    public void onItemRemoved(final int index, int sectionId) {
        try {
            if (puzzleRepository != null && puzzleListAdapter != null) {
                uiHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (AppUtils.isProblematicDevice()) {
                                        showToastForDuration("notifyItemRemoved", 4000);
                                    }
                                    AppUtils.logDebug("PuzzleListActivity", "notifyItemRemoved " + String.valueOf(index));
                                    puzzleListAdapter.notifyItemRemoved(index);
                                } catch (Exception ex) {
                                    AppUtils.getExceptionMessage(ex);
                                }
                            }
                        }
                );

            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
    }

    /**
     * Reads a notification launch from the extras and, when notificationSource is present, lets
     * notificationId pick the offer: 238420 remote reward, 345173 booster, 424417 message, 436284
     * stage 1 and 627495 stage 2. Missing numbers default to 0 and strings to empty. It returns
     * whether a dialog appeared; initPuzzleList skips the prompt dialogs when it did.
     */
    private boolean handleNotificationIntent(final Bundle bundle) {
        String notificationType = "";
        boolean shownNotificationDialog = false;
        if (bundle != null) {
            try {
                if (bundle.get("notificationSource") != null) {
                    String notificationSource = bundle.getString("notificationSource", "");
                    int notificationId = bundle.getInt("notificationId", 0);
                    String userMsgTitle = bundle.getString("userMsgTitle", "");
                    String userMsgBody = bundle.getString("userMsgBody", "");
                    int rewardBooster = bundle.getInt("rewardBooster", 0);
                    int rewardCoins = bundle.getInt("rewardCoins", 0);
                    int rewardStars = bundle.getInt("rewardStars", 0);

                    boolean dialogShown;
                    switch (notificationId) {
                        case 238420:
                            notificationType = "REMOTE_REWARD";
                            dialogShown = offerRemoteReward(notificationSource, rewardCoins, rewardStars);
                            break;
                        case 345173:
                            notificationType = "BOOSTER_REWARD";
                            dialogShown = offerBoosterReward(notificationSource, rewardBooster);
                            break;
                        case 424417:
                            notificationType = "MESSAGE_TO_USER";
                            dialogShown = showInfoDialog(userMsgTitle, userMsgBody);
                            break;
                        case 436284:
                            notificationType = "STAGE_1_REWARD";
                            dialogShown = offerStage1Reward(notificationSource, rewardCoins, rewardStars);
                            break;
                        case 627495:
                            notificationType = "STAGE_2_REWARD";
                            dialogShown = offerStage2Reward(notificationSource, rewardBooster, rewardCoins, rewardStars);
                            break;
                        // An unknown id logs its own event with unexpected_id and shows nothing;
                        // notificationType stays empty, so the second event below is skipped.
                        default: {
                            Bundle analyticsBundle = new Bundle();
                            analyticsBundle.putInt("unexpected_id", notificationId);
                            analyticsBundle.putString("notificationSource", notificationSource);
                            AppUtils.logAnalyticsEvent(this, "own_notification_open", analyticsBundle);
                            dialogShown = false;
                            break;
                        }
                    }

                    // Known ids log one event with the reward values and whether the dialog was
                    // shown; an offer whose guard failed is still logged, with dialogShown false.
                    if (notificationType.length() > 0) {
                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putInt("rewardCoins", rewardCoins);
                        analyticsBundle.putInt("rewardStars", rewardStars);
                        analyticsBundle.putInt("rewardBooster", rewardBooster);
                        analyticsBundle.putBoolean("dialogShown", dialogShown);
                        analyticsBundle.putString("notificationSource", notificationSource);
                        analyticsBundle.putString("notificationType", notificationType);
                        AppUtils.logAnalyticsEvent(this, "own_notification_open", analyticsBundle);
                    }
                    shownNotificationDialog = dialogShown;
                }
            } catch (Exception ex) {
                AppUtils.getExceptionMessage(ex);
            }
        }
        return shownNotificationDialog;
    }

    /**
     * Only cameraCrop and galleryCrop, compared ignoring case, start cropping; other
     * call-to-action values are ignored, and the item price travels with the request.
     */
    private void handleCropRequest(final StoreItem item) {
        String imageSource = item.getCallToAction();
        int price = item.getPrice();
        if (imageSource.equalsIgnoreCase("cameraCrop") || imageSource.equalsIgnoreCase("galleryCrop")) {
            startCropActivity(imageSource, price);
        }
    }

    /**
     * Plays the click sound before opening the section screen.
     */
    @Override
    public void onSectionClicked(final PuzzleListSection section) {
        playSound(50, "button_click");
        openPuzzleSection(section);
    }

    /**
     * Opens the crop screen after 300 ms with the image source, a fresh random UUID for the image
     * and the action price. When CropImageActivity.galleryAccessDenied is set, the permission is
     * checked or requested with request code 13446 first, and the call stops without opening
     * anything if it is not held.
     */
    private void startCropActivity(final String imageSource, final int price) {

        if (CropImageActivity.galleryAccessDenied) {
            boolean hasPermission = PermissionHelper.checkOrRequestPermission(this, 13446);
            if (!hasPermission) {
                AppUtils.logInfo("PuzzleListActivity", "StorageReadPermission Missing!");
                return;
            }

        }
        final Intent cropIntent = new Intent(this, CropImageActivity.class);

        cropIntent.putExtra("imageSource", imageSource);// one of cameraCrop or galleryCrop
        cropIntent.putExtra("imageUUID", UUID.randomUUID().toString());
        cropIntent.putExtra("actionPrice", price);
        // Unlike starting a puzzle, this activity is not finished here.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearImageCache();
                startActivity(cropIntent);
                overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);

            }
        }, 300);


    }

    /**
     * Same pattern for a changed item: notifyItemChanged runs on the UI handler with index as the
     * adapter position.
     */
    @Override
    public void onItemUpdated(final int index, int sectionId) {
        try {
            if (puzzleRepository != null && puzzleListAdapter != null) {
                uiHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    if (AppUtils.isProblematicDevice()) {
                                        showToastForDuration("notifyItemChanged", 4000);
                                    }

                                    AppUtils.logDebug("PuzzleListActivity", "onSectionChanged " + String.valueOf(index));
                                    puzzleListAdapter.notifyItemChanged(index);
                                } catch (Exception ex) {
                                    AppUtils.getExceptionMessage(ex);
                                }
                            }
                        }
                );

            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }

    }

    /**
     * Builds the list and starts the launch sequence. The repository listener is attached before
     * the adapter gets its sections, and createDialogs runs before any delayed step that reads the
     * dialog fields. Exceptions in setup are swallowed, which can leave fields assigned after the
     * failing step null.
     */
    private void initPuzzleList(final Bundle bundle) {

        try {
            interstitialHelper = InterstitialHelper.create(this);
            puzzleRecyclerView = findViewById(R.id.puzzleLists);
            layoutManager = new CustomLinearLayoutManager(this, RecyclerView.VERTICAL, false);

            puzzleRecyclerView.setLayoutManager(layoutManager);
            // setHasFixedSize(true) tells RecyclerView that adapter changes do not change the
            // list's own size, so item notifications avoid a layout pass of the parent.
            puzzleRecyclerView.setHasFixedSize(true);

            rewardedVideoAd = AdManager.getInstance(this);
            // A rewarded video load starts here, well before showReturningRewardDialog and
            // showRewardVideo check isVideoReady.
            rewardedVideoAd.loadVideoAd(null);

            puzzleRepository = PuzzleListDatabase.initializeWithoutListener(this);
            puzzleRepository.setListener(this);

            ArrayList<PuzzleListSection> puzzleListSections = puzzleRepository.getSections(true);

            puzzleListAdapter = new PuzzleListAdapter(puzzleListSections, this, this);

            puzzleRecyclerView.setAdapter(puzzleListAdapter);

            // Every scroll state change stamps lastScrollTime; on reaching idle the top bar shows
            // only when item 0 is completely visible, and a delayed row refresh is scheduled.
            puzzleRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView rv, int newState) {
                    super.onScrollStateChanged(rv, newState);
                    Date now = new Date();
                    lastScrollTime = now.getTime();
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                            PuzzleListActivity.super.setTopBarVisibility(View.VISIBLE);
                        } else {
                            PuzzleListActivity.super.setTopBarVisibility(View.GONE);
                        }
                        refreshVisibleItems();
                    }
                }
            });

            createDialogs();
            final boolean isConsentPending = rewardedVideoAd.isConsentPending(this);
            // While consent is pending, only the startup dialog shows. The interstitial,
            // notification, prompt, reward and banner steps are all skipped on this launch.
            if (isConsentPending) {
                new StartupDialog(this, true).show();
            } else {


                // Delays count from this setup, which itself runs 300 ms after onCreate: the
                // interstitial check fires about 550 ms after creation, the notification and
                // prompt step about 2050 ms and the ad loading and banner step about 2300 ms.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showInterstitialIfRequested(bundle);
                    }
                }, 250);

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (puzzleRepository != null && puzzleStartDialog != null && purchaseDialog != null) {
                            // A notification dialog takes precedence over the prompts, and the
                            // prompts also wait while the start or purchase dialog is open;
                            // offerReturningReward still runs on each pass through this step,
                            // though its auto-open checks for visible dialogs itself.
                            if (!handleNotificationIntent(bundle)) {
                                if (!puzzleStartDialog.isShowing() && !purchaseDialog.isShowing()) {
                                    showPromptDialogs();
                                }
                            }
                            offerReturningReward();
                        }
                    }
                }, 1750);

                // The interstitial is loaded only when isAnyDialogShowing is false and no
                // interstitial is open; the banner refresh runs either way.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean isAnyDialogShowing = isAnyDialogShowing();
                            if (!isAnyDialogShowing && rewardedVideoAd != null && !rewardedVideoAd.isInterstitialOpen()) {
                                loadInterstitialIfIdle();
                            }

                            refreshBanner();
                        } catch (Exception ex) {
                            AppUtils.getExceptionMessage(ex);
                        }
                    }
                }, 2000);
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
    }

    /**
     * Opens the category screen at once with the item serialized as JSON, clearing the image cache
     * first; unlike the puzzle start there is no delay and this activity is not finished.
     */
    private void openPuzzleCategory(final StoreItem category) {
        Intent onePuzzleIntent = new Intent(PuzzleListActivity.this, PuzzleCategoryActivity.class);
        onePuzzleIntent.putExtra("PuzzleListSectionItem", category.toJsonString());
        clearImageCache();
        startActivity(onePuzzleIntent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);


    }

    /**
     * Shows the booster offer only for a non-null source, exactly one booster and no booster
     * already active; it returns whether the dialog was shown.
     */
    private boolean offerBoosterReward(final String reward, final int totalBoosters) {
        boolean shownBoosterOffer = false;
        boolean hasActiveRewardBooster = PreferenceStore.getInstance(PuzzleListActivity.this).getBoolean("hasActiveRewardBooster", false);
        if (reward != null && totalBoosters == 1 && !hasActiveRewardBooster) {

            String boosterTitle = getResources().getString(R.string.booster_notification_title);
            String boosterMessage = getResources().getString(R.string.booster_notification_desc);

            // hideAll resets the shared dialog before this offer sets its own listener, texts and
            // buttons.
            notificationDialog.hideAll();

            notificationDialog.setConfirmationListener(new NotificationConfirmationDialog.ConfirmationListener() {

                @Override
                public void onOptionChosen(String response, boolean allowNotifications) {
                    if (notificationDialog != null) {
                        // Collecting marks a booster active, which blocks later booster offers
                        // while that flag stays true, and stores the notification choice; refusing
                        // notifications is also recorded as a user property and an analytics
                        // event. The booster grant follows 100 ms later, and any response
                        // dismisses.
                        if (response.equalsIgnoreCase("Positive")) {
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("hasActiveRewardBooster", "true");
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("allowLocalNotifications", String.valueOf(allowNotifications));
                            if (!allowNotifications) {
                                AppUtils.setUserProperty(PuzzleListActivity.this, "allow_rewardNotification", String.valueOf(allowNotifications));

                                Bundle analyticsBundle = new Bundle();
                                analyticsBundle.putBoolean("allowNotifications", allowNotifications);
                                AppUtils.logAnalyticsEvent(PuzzleListActivity.this, "own_notification_refused", analyticsBundle);
                            }

                            grantBoosterReward(100);
                        }
                        notificationDialog.dismiss();
                    }
                }

                @Override
                public void onDismissed() {
                }
            });

            notificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
            notificationDialog.setTitle(boosterTitle);
            notificationDialog.setQuestionText(boosterMessage);

            notificationDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
            notificationDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);
            notificationDialog.showPositiveButton();
            notificationDialog.showNegativeButton();
            notificationDialog.showRewardOption();
            notificationDialog.show();
            playSound(25, "reward_granted");
            shownBoosterOffer = true;
        }
        return shownBoosterOffer;
    }

    /**
     * Shows a message-only dialog; it needs a non-null title and a non-empty message, and an empty
     * title falls back to the info string. Only the cancel button is shown and every response just
     * dismisses.
     */
    private boolean showInfoDialog(final String titleMessage, final String localizedMessage) {
        boolean shownInfoDialog = false;

        if (titleMessage != null && localizedMessage != null && localizedMessage.length() > 0) {
            if (notificationDialog != null) {

                String infoTitle = titleMessage.length() == 0 ? getResources().getString(R.string.info) : titleMessage;
                notificationDialog.hideAll();

                notificationDialog.setConfirmationListener(new NotificationConfirmationDialog.ConfirmationListener() {

                    @Override
                    public void onOptionChosen(String response, boolean allowNotifications) {
                        if (notificationDialog != null) {
                            notificationDialog.dismiss();
                        }
                    }

                    @Override
                    public void onDismissed() {
                    }
                });

                notificationDialog.setIcon(R.drawable.ic_info_white_48dp);
                notificationDialog.setTitle(infoTitle);
                notificationDialog.setQuestionText(localizedMessage);

                notificationDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);
                notificationDialog.showNegativeButton();
                notificationDialog.hidePositiveButton();
                notificationDialog.show();
                shownInfoDialog = true;
            }
        }
        return shownInfoDialog;
    }

    /**
     * Offers remote-reward coins when the source is non-null and coins plus stars is positive.
     * Stars count only toward that guard; the message and the grant use capturedCoins.
     */
    private boolean offerRemoteReward(final String rewardTitle, final int capturedCoins, final int capturedStars) {
        boolean shownRemoteRewardOffer = false;
        if (rewardTitle != null && capturedCoins + capturedStars > 0) {

            String remoteTitle = getResources().getString(R.string.remote_reward_notification_title);
            // The XX placeholder is wrapped in a colour tag before newlines become <br /> and
            // before the coin count replaces it, the same order used for the daily reward message.
            String highlighted = getResources().getString(R.string.remote_reward_notification_desc).replace("XX", "<font color=#fad100>XX</font>");
            String htmlText = highlighted.replace("\n", "<br />");
            String remoteMessage = htmlText.replace("XX", String.valueOf(capturedCoins));

            notificationDialog.hideAll();

            notificationDialog.setConfirmationListener(new NotificationConfirmationDialog.ConfirmationListener() {

                @Override
                public void onOptionChosen(String response, boolean allowNotifications) {
                    if (notificationDialog != null) {
                        if (response.equalsIgnoreCase("Positive")) {
                            // Collecting grants the coins after 100 ms with a toast and stores the
                            // notification choice; a refusal is also sent as a user property and
                            // an analytics event. Any response dismisses.
                            grantCoinReward(capturedCoins, 100, false);
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("allowLocalNotifications", String.valueOf(allowNotifications));
                            if (!allowNotifications) {
                                AppUtils.setUserProperty(PuzzleListActivity.this, "allow_rewardNotification", String.valueOf(allowNotifications));

                                Bundle analyticsBundle = new Bundle();
                                analyticsBundle.putBoolean("allowNotifications", allowNotifications);
                                AppUtils.logAnalyticsEvent(PuzzleListActivity.this, "own_notification_refused", analyticsBundle);
                            }
                        }
                        notificationDialog.dismiss();
                    }
                }
                @Override
                public void onDismissed() {
                }
            });
            notificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
            notificationDialog.setTitle(remoteTitle);
            notificationDialog.setLocalizedQuestion(remoteMessage);

            notificationDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
            notificationDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);
            notificationDialog.showPositiveButton();
            notificationDialog.showNegativeButton();
            notificationDialog.showRewardOption();
            notificationDialog.show();
            playSound(25, "reward_granted");
            shownRemoteRewardOffer = true;
        }

        return shownRemoteRewardOffer;
    }

    /**
     * Same flow as offerRemoteReward with the stage 1 title and text: the guard needs a non-null
     * source and a positive coins-plus-stars total, and collecting grants capturedCoins.
     */
    private boolean offerStage1Reward(final String rewardTitle, final int capturedCoins, final int capturedStars) {
        boolean shownStage1RewardOffer = false;
        if (rewardTitle != null && capturedCoins + capturedStars > 0) {

            String rewardMessageTitle = getResources().getString(R.string.stage1_notification_title);
            String highlighted = getResources().getString(R.string.stage1_notification_desc).replace("XX", "<font color=#fad100>XX</font>");
            String htmlText = highlighted.replace("\n", "<br />");
            String rewardMessage = htmlText.replace("XX", String.valueOf(capturedCoins));

            notificationDialog.hideAll();

            notificationDialog.setConfirmationListener(new NotificationConfirmationDialog.ConfirmationListener() {

                @Override
                public void onOptionChosen(String response, boolean allowNotifications) {


                    if (notificationDialog != null) {
                        if (response.equalsIgnoreCase("Positive")) {

                            grantCoinReward(capturedCoins, 100, false);
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("allowLocalNotifications", String.valueOf(allowNotifications));
                            if (!allowNotifications) {
                                AppUtils.setUserProperty(PuzzleListActivity.this, "allow_rewardNotification", String.valueOf(allowNotifications));

                                Bundle analyticsBundle = new Bundle();
                                analyticsBundle.putBoolean("allowNotifications", allowNotifications);
                                AppUtils.logAnalyticsEvent(PuzzleListActivity.this, "own_notification_refused", analyticsBundle);
                            }
                        }

                        notificationDialog.dismiss();
                    }

                }

                @Override
                public void onDismissed() {
                }
            });

            notificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
            notificationDialog.setTitle(rewardMessageTitle);
            notificationDialog.setLocalizedQuestion(rewardMessage);

            notificationDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
            notificationDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);
            notificationDialog.showPositiveButton();
            notificationDialog.showNegativeButton();
            notificationDialog.showRewardOption();
            notificationDialog.show();
            playSound(25, "reward_granted");
            shownStage1RewardOffer = true;
        }
        return shownStage1RewardOffer;
    }

    /**
     * Stage 2 adds a booster: boosters join the guard total, and collecting grants the coins at
     * 100 ms, marks a booster active and plays the booster grant at 450 ms, so the two animations
     * follow each other.
     */
    private boolean offerStage2Reward(final String rewardTitle, final int capturedBoosters, final int capturedCoins, final int capturedStars) {
        boolean shownStage2RewardOffer = false;
        if (rewardTitle != null && capturedBoosters + capturedCoins + capturedStars > 0) {

            String rewardMessageTitle = getResources().getString(R.string.stage2_notification_title);
            String highlighted = getResources().getString(R.string.stage2_notification_desc).replace("XX", "<font color=#fad100>XX</font>");
            String htmlText = highlighted.replace("\n", "<br />");
            String withCoins = htmlText.replace("XX", String.valueOf(capturedCoins));
            // Only the literal word Booster in the resource text is highlighted, so a translation
            // without that exact word shows it uncoloured.
            String rewardMessage = withCoins.replace("Booster", "<font color=#fad100>Booster</font>");

            notificationDialog.hideAll();

            notificationDialog.setConfirmationListener(new NotificationConfirmationDialog.ConfirmationListener() {

                @Override
                public void onOptionChosen(String response, boolean allowNotifications) {
                    if (notificationDialog != null) {
                        if (response.equalsIgnoreCase("Positive")) {

                            grantCoinReward(capturedCoins, 100, false);
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("hasActiveRewardBooster", "true");
                            PreferenceStore.getInstance(PuzzleListActivity.this).putString("allowLocalNotifications", String.valueOf(allowNotifications));
                            if (!allowNotifications) {
                                AppUtils.setUserProperty(PuzzleListActivity.this, "allow_rewardNotification", String.valueOf(allowNotifications));
                                Bundle analyticsBundle = new Bundle();
                                analyticsBundle.putBoolean("allowNotifications", allowNotifications);
                                AppUtils.logAnalyticsEvent(PuzzleListActivity.this, "own_notification_refused", analyticsBundle);
                            }

                            grantBoosterReward(450);
                        }
                        notificationDialog.dismiss();
                    }
                }

                @Override
                public void onDismissed() {
                }
            });

            notificationDialog.setIcon(R.drawable.ic_reward_with_star_white_48dp);
            notificationDialog.setTitle(rewardMessageTitle);
            notificationDialog.setLocalizedQuestion(rewardMessage);

            notificationDialog.setPositiveButton(R.string.collect_reward, R.drawable.ic_reward_with_star_gold_48dp);
            notificationDialog.setNegativeButton(R.string.cancel, R.drawable.ic_clear_white_48dp);
            notificationDialog.showPositiveButton();
            notificationDialog.showNegativeButton();
            notificationDialog.showRewardOption();
            notificationDialog.show();
            playSound(25, "reward_granted");
            shownStage2RewardOffer = true;
        }
        return shownStage2RewardOffer;
    }


    /**
     * Only the section UUID is passed, not the serialized section; the screen opens at once after
     * the image cache is cleared.
     */
    private void openPuzzleSection(final PuzzleListSection section) {
        Intent onePuzzleIntent = new Intent(PuzzleListActivity.this, PuzzleSectionActivity.class);
        onePuzzleIntent.putExtra("SectionUUID", section.getUuid());
        clearImageCache();
        startActivity(onePuzzleIntent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);


    }

    /**
     * Credits rewardPoints coins: removeRemoteEntry runs at once, and the message, sound,
     * animation and balance refresh follow after delay ms. Nothing happens without the ad manager
     * and repository or for zero or negative points.
     */
    private void grantCoinReward(final int rewardPoints, final int delay, final boolean showConfirmation) {

        try {
            if (rewardedVideoAd != null && puzzleRepository != null && rewardPoints > 0) {
                puzzleRepository.removeRemoteEntry(rewardPoints);
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        String questionText = getResources().getString(R.string.reward_video_coin_earned);
                        final String finalMessage = questionText.replace("XX", String.valueOf(rewardPoints));
                        // With confirmation the sound, animation and refresh wait until the
                        // message callback returns; without it a toast shows and they run right
                        // away.
                        if (showConfirmation) {


                            showMessageWithCallback(finalMessage, new ResultCallback() {
                                @Override
                                public void onResult(Object result) {
                                    playSound(50, "coin_purchase");
                                    showCoinAnimation(puzzleRecyclerView, rewardPoints, 700, false);
                                    refreshCoinBalance(true);
                                }
                            });


                        } else {

                            showToastForDuration(finalMessage, 4000);
                            playSound(50, "coin_purchase");
                            // The animation is capped: 50 coins animates 50 over 700 ms, while 250
                            // coins animates 100 over 1000 ms.
                            showCoinAnimation(puzzleRecyclerView, rewardPoints < 100 ? rewardPoints : 100, rewardPoints < 100 ? 700 : 1000, false);
                            refreshCoinBalance(true);
                        }
                    }
                }, delay);
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
    }

}
