/*
 * Shows the end-of-puzzle result panel: it animates in with the coins, stars and play time just
 * earned, fires particle bursts over them, and offers save, share, rate, home, exit and a
 * reward-video bonus. showCompletionDelayed fills the labels, records the result through
 * PuzzleListDatabase and starts the entry animation; hideView plays the exit animation and then
 * reset, which removes the entry named by pendingFilePath. Saving and sharing go through a
 * ChoiceDialog and then saveImage on a worker thread, which renders the puzzle image into a
 * 1070x720 badge or score-card bitmap and caches the gallery Uri for the current completion. Menu
 * actions and messages go to the hosting context when it implements MenuListener.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.ads.AdManager;
import app.audio.SoundManager;
import app.puzzle.data.PuzzleListDatabase;
import app.util.AppUtils;
import app.util.PermissionHelper;
import app.util.PreferenceStore;
import app.util.RewardCalculator;
import effects.particles.emitter.FlareBurst;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.DraggableLinearLayout;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ChoiceDialog;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAction;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuListener;

/**
 * A draggable panel whose content belongs to one completion at a time; everything it saves or
 * shares is drawn from the puzzleBitmap and puzzleImagePath set by the latest showCompletion.
 */
public class PuzzleCompletionView extends DraggableLinearLayout {

    private LabelView gameRewardLabel ,gameCoinsLabel, gameStarsLabel, gameDurationLabel, videoBonusCoinLabel;
    RelativeLayout titleHolder;
    private LinearLayout rewardHolder;
    LinearLayout coinRewardHolder,   starRewardHolder;
    private FrameLayout videoBonusHolder;
    private FrameLayout playVideoBonusButton;
    private CompositeButton closeButton, shareUsButton, shareOnFbButton;
    private CompositeButton rateUsButton;
    private CompositeButton homeButton,saveButton, exitButton,scoreBoosterLeftButton, scoreBoosterRightButton;
    private AnimatorSet entryAnimator, exitAnimator;
    private SpeechBubbleView speechBubble;
    /**
     * Obtained once in initViews; its isVideoReady result decides both whether the bonus panel
     * appears and whether the watch-video hint is allowed.
     */
    AdManager rewardVideoAds;
    /**
     * Holds the melodyFile of the latest showCompletion; reset passes it to removeFromAllLists and
     * then nulls it, so the removal happens once per completion.
     */
    private String pendingFilePath;
    /**
     * Set only while attached and only when the context itself implements MenuListener; while
     * null, menu actions do nothing and messages fall back to a plain Toast.
     */
    private MenuListener menuHost;
    private PuzzleListDatabase gameSession;
    /**
     * Built without a Looper argument, so it posts to the Looper of the thread that constructs the
     * view; every delayed UI step and every toast raised off the main thread goes through it.
     */
    final Handler handler = new Handler();
    /**
     * Created on first use and reused for every later open; only their content is set again each
     * time.
     */
    ChoiceDialog savePhotoDialog, shareScoreDialog;
    /**
     * Gallery Uris cached for the current completion; showCompletion clears all three, so a repeat
     * save or share of the same kind reuses the file instead of writing it again.
     */
    Uri savedPhotoUri = null, savedPuzzleUri = null, shareScoreUri = null;
    /**
     * True from the start of a worker-thread write until it finishes; while true, both dialogs
     * refuse to open.
     */
    boolean isSaving = false;

    /**
     * Source file read by the saver thread when puzzleBitmap is null or when the plain photo is
     * saved.
     */
    private String puzzleImagePath;
    private Bitmap puzzleBitmap;
    /**
     * pieceCount and isRotating are printed on the shared score card.
     */
    private int pieceCount;
    private boolean isRotating;

    /**
     * Each constructor delegates to the three-argument one, so initViews runs once per instance
     * whichever constructor is used.
     */
    public  PuzzleCompletionView(Context context){
        this(context,null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a context that is itself a MenuListener is taken; a wrapped context leaves menuHost
        // null.
        if(getContext() instanceof MenuListener){
            menuHost = (MenuListener) getContext();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared so no menu event reaches a host after the view leaves the window.
        menuHost = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Any touch on the panel raises it above its siblings; returning false means the panel
        // never takes the touch away from its own buttons.
        bringToFront();
        // Before KitKat, bringToFront takes effect on screen only after an explicit layout pass
        // and redraw.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            requestLayout();
            invalidate();
        }
        return false;
    }

    public PuzzleCompletionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }



    /**
     * Opens the save choice unless a write is running; the listener is built once and keeps
     * reading the current Uri fields, so it always sees the current completion.
     */
    private void showSaveDialog(){
        if(!isSaving) {
            if (savePhotoDialog == null) {
                savePhotoDialog = new ChoiceDialog(getContext(), false, new ChoiceDialog.ConfirmDialogListener() {
                    @Override
                    public void onOptionChosen(String selOpt) {
                        if (savePhotoDialog != null) {
                            // The dialog reports its options as the strings "Negative", "Neutral"
                            // and, for the remaining button, anything else; Negative only closes.
                            if (selOpt.equalsIgnoreCase("Negative")) {
                                savePhotoDialog.dismiss();
                            } else {
                                // Neutral saves the plain photo reloaded from puzzleImagePath; the
                                // other button saves the in-memory puzzle bitmap.
                                boolean savePhoto = selOpt.equalsIgnoreCase("Neutral");
                                // File names follow day_month_year hour_minute_second plus a
                                // suffix, so two saves in the same second get the same name.
                                SimpleDateFormat df = new SimpleDateFormat("dd_MM_yy HH_mm_ss");
                                String fileName = df.format(new Date()) + (savePhoto ? "_Photo.jpg" : "_Puzzle.jpg");
                                // When the helper returns false the dialog stays open and nothing
                                // is written; the user must pick an option again.
                                if(PermissionHelper.checkOrRequestPermission(getContext(), 12345)) {
                                    savePhotoDialog.dismiss();
                                    // The timestamp is stored before the result is known, so even
                                    // a failed save stops the save hint from being offered again.
                                    PreferenceStore.getInstance(getContext()).putString("last_puzzle_save_time", String.valueOf(new Date().getTime()));
                                    // savePhoto doubles as noCachedImage, which makes the saver
                                    // skip puzzleBitmap and load the file; a cached Uri of the
                                    // same kind returns at once without writing.
                                    saveImage(false, (savePhoto ? savedPhotoUri : savedPuzzleUri), fileName, savePhoto, new ResultCallback() {
                                        @Override
                                        public void onResult(Object state) {
                                            // The instanceof test alone already rejects null; any
                                            // non-Uri result counts as a failure.
                                            boolean saved = (state != null && state instanceof Uri );
                                            if (saved) {
                                                if (savePhoto) {
                                                    savedPhotoUri = (Uri)state;
                                                } else {
                                                    savedPuzzleUri = (Uri)state;
                                                }
                                            }
                                            // This may run on the saver thread; showMessage
                                            // reaches showToast, which posts to the handler when
                                            // off the main thread.
                                            showMessage(saved ? R.string.successfully_saved : R.string.unable_to_save);
                                            logAction("common_menu", "save_score");
                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void onDismissed() {

                    }
                });
            }
            // Content and the neutral option are applied on every open, not only when the dialog
            // is first created.
            savePhotoDialog.setContent(R.string.save_to_gallery, R.drawable.ic_save_white_48dp, R.string.would_you_like_to_save_puzzle, R.string.save_puzzle,
                    R.drawable.ic_four_puzzle_pieces_alt_white_48dp, -1, -1, R.string.save_Photo, R.drawable.ic_crop_original_white_48dp);
            savePhotoDialog.showNeutralOption();
            savePhotoDialog.show();

        }
    }
    /**
     * Opens the share choice unless a write is running; only "Positive" leads to a share, every
     * other option just dismisses.
     */
    private void showShareDialog(){
        if(!isSaving) {
            if (shareScoreDialog == null) {
                shareScoreDialog = new ChoiceDialog(getContext(), false, new ChoiceDialog.ConfirmDialogListener() {
                    @Override
                    public void onOptionChosen(String selOpt) {
                        if (shareScoreDialog != null) {
                            if (selOpt.equalsIgnoreCase("Positive")) {
                                // As with saving, a false return from the permission helper leaves
                                // the dialog open and writes nothing.
                                if(PermissionHelper.checkOrRequestPermission(getContext(), 12345)) {
                                    shareScoreDialog.dismiss();
                                    SimpleDateFormat df = new SimpleDateFormat("dd_MM_yy HH_mm_ss");
                                    String fileName = df.format(new Date()) + ".jpg";
                                    // withScoreCard true and noCachedImage false, so the card is
                                    // drawn over puzzleBitmap and falls back to puzzleImagePath
                                    // only when that bitmap is null.
                                    saveImage(true, shareScoreUri, fileName, false, new ResultCallback() {
                                        @Override
                                        public void onResult(Object state) {
                                            boolean saved = (state != null && state instanceof Uri);
                                            if (!saved) {
                                                showMessage(R.string.unable_to_save_puzzle_score);
                                            } else {
                                                // Cached so a second share of the same completion
                                                // reuses the written file.
                                                shareScoreUri = (Uri)state;
                                                String appLink = getResources().getString(R.string.app_score_share_link);
                                                // Runs on the caller's thread when the Uri was
                                                // cached, otherwise on the saver thread.
                                                shareScore(shareScoreUri, appLink);
                                            }
                                        }
                                    });
                                }
                            } else {
                                shareScoreDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onDismissed() {

                    }
                });
            }
            shareScoreDialog.setContent(R.string.share_puzzle_score, R.drawable.ic_share_white_48dp, R.string.would_you_like_to_share_puzzle_score, R.string.share,
                    R.drawable.ic_share_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            shareScoreDialog.show();
        }
    }
    /**
     * True when called on the thread whose Looper is the main Looper.
     */
    private boolean isMainThread(){
        return Looper.myLooper() == Looper.getMainLooper();
    }
    /**
     * initViews runs inside the constructor, so the layout, click listeners and both animator sets
     * exist before any show or hide call.
     */
    public PuzzleCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Picks at most one speech-bubble hint at random among those still eligible and counts its
     * showing in PreferenceStore. Each hint is eligible while its counter is at most 2 and its
     * action has no stored timestamp; the watch-video hint also needs canShowHint and no remote
     * entries. A counter starts at 0 and rises by one per showing, so a hint appears at most three
     * times (counts 0, 1, 2) before the reset every tenth launch. Any exception is swallowed, so a
     * hint failure never interrupts the completion panel.
     */
    private void showHintIfEligible(boolean canShowHint){
        try {
            // When remote entries are ready the watch-video hint is never offered.
            boolean hasRemoteEntries = PuzzleListDatabase.initializeWithoutListener(getContext()).isRemoteReady();
            int appUsageCounter  = PreferenceStore.getInstance(getContext()).getInt("appUsageCounter", 0);
            long lastRateTime  = PreferenceStore.getInstance(getContext()).getLong("LastRateTime", 0l);
            long lastScoreShareTime  = PreferenceStore.getInstance(getContext()).getLong("last_score_share_time", 0l);
            long lastVideoWatchTime  = PreferenceStore.getInstance(getContext()).getLong("last_video_watch_time", 0l);
            long lastPuzzleSaveTime  = PreferenceStore.getInstance(getContext()).getLong("last_puzzle_save_time", 0l);
            int watchVideoHintShowCount  = PreferenceStore.getInstance(getContext()).getInt("watch_video_hint_count", 0);
            int shareScoreHintShowCount  = PreferenceStore.getInstance(getContext()).getInt("share_score_hint_count", 0);
            int rateUsHintShowCount  = PreferenceStore.getInstance(getContext()).getInt("rate_us_hint_count", 0);
            int savePuzzleHintShowCount  = PreferenceStore.getInstance(getContext()).getInt("save_puzzle_hint_count", 0);

            // Example: watchVideoHintShowCount 2 and lastVideoWatchTime 0 with a ready video still
            // qualifies; a count of 3 or any positive timestamp rules it out.
            boolean showWatchVideoHint = !hasRemoteEntries && canShowHint && watchVideoHintShowCount <= 2 && lastVideoWatchTime <= 0l;
            boolean showSavePuzzleHint =  savePuzzleHintShowCount <= 2 && lastPuzzleSaveTime <= 0l;
            boolean showRateUsHint = lastRateTime <= 0l && rateUsHintShowCount <= 2;
            boolean showShareScoreHint = lastScoreShareTime <= 0l  && shareScoreHintShowCount <= 2;

            // Every tenth launch with no hint left, hint counters are set back to their limit
            if (!showWatchVideoHint && !showSavePuzzleHint && !showRateUsHint && !showShareScoreHint  && appUsageCounter % 10 == 0  && appUsageCounter > 0) {
                // The four flags were computed before this block, so no hint is shown on the call
                // that performs the reset; the new values only count on a later call. Example:
                // appUsageCounter 30 qualifies, 25 does not, and 0 is excluded. Rate and save
                // timestamps stay as stored, so those two hints return only when their actions
                // were never taken.
                watchVideoHintShowCount = 2;
                shareScoreHintShowCount = 2;
                rateUsHintShowCount = 2;
                savePuzzleHintShowCount = 2;
                lastScoreShareTime = 0l;
                lastVideoWatchTime = 0l;
                PreferenceStore.getInstance(getContext()).putString("watch_video_hint_count", String.valueOf(watchVideoHintShowCount));
                PreferenceStore.getInstance(getContext()).putString("share_score_hint_count", String.valueOf(shareScoreHintShowCount));
                PreferenceStore.getInstance(getContext()).putString("rate_us_hint_count", String.valueOf(rateUsHintShowCount));
                PreferenceStore.getInstance(getContext()).putString("save_puzzle_hint_count", String.valueOf(savePuzzleHintShowCount));
                PreferenceStore.getInstance(getContext()).putString("last_score_share_time", String.valueOf(lastScoreShareTime));
                PreferenceStore.getInstance(getContext()).putString("last_video_watch_time", String.valueOf(lastVideoWatchTime));

            }

            // Names are only matched against the branches below; their order decides which index
            // maps to which hint.
            ArrayList<String> availableHints = new ArrayList<>();
            if(showWatchVideoHint){
                availableHints.add("showWatchVideoHint");
            }
            if(showSavePuzzleHint){
                availableHints.add("showSavePuzzleHint");
            }
            if(showRateUsHint){
                availableHints.add("showRateUsHint");
            }
            if(showShareScoreHint){
                availableHints.add("showShareScoreHint");
            }
            if (availableHints.size() > 0) {
                Random randomNumberGenerator= new Random();
                // nextInt(size) yields 0 to size-1, so each eligible hint has equal chance; with
                // three eligible, each has one in three.
                int randomNumber = randomNumberGenerator.nextInt(availableHints.size());
                if(randomNumber < availableHints.size()){
                    String selectedHint = availableHints.get(randomNumber);
                    if(selectedHint.equalsIgnoreCase("showWatchVideoHint")){
                        // The counter is stored before the bubble is shown, so a showing counts
                        // even if the bubble then fails.
                        PreferenceStore.getInstance(getContext()).putString("watch_video_hint_count", String.valueOf(++watchVideoHintShowCount));
                        speechBubble.showBubble(R.string.watch_video_for_reward, 130, 90, playVideoBonusButton,
                                8, -5, 1000L, 5500L, true, true, R.drawable.speech_bubble_left);
                    } else   if(selectedHint.equalsIgnoreCase("showSavePuzzleHint")){
                        PreferenceStore.getInstance(getContext()).putString("save_puzzle_hint_count", String.valueOf(++savePuzzleHintShowCount));
                        speechBubble.showBubble(R.string.save_puzzle_in_gallery, 110, 78, saveButton,
                                5, -3, 1000L, 5500L, true, true, R.drawable.speech_bubble_left);
                    } else   if(selectedHint.equalsIgnoreCase("showRateUsHint")){
                        PreferenceStore.getInstance(getContext()).putString("rate_us_hint_count", String.valueOf(++rateUsHintShowCount));
                        speechBubble.showBubble(R.string.rate_us_on_store, 120, 78, rateUsButton,
                                5, 3, 1000L, 5500L, true, true, R.drawable.speech_bubble_right);
                    } else   if(selectedHint.equalsIgnoreCase("showShareScoreHint")){
                        PreferenceStore.getInstance(getContext()).putString("share_score_hint_count", String.valueOf(++shareScoreHintShowCount));
                        speechBubble.showBubble(R.string.share_your_score, 100, 71, shareUsButton,
                                5, 2, 1000L, 5500L, true, true, R.drawable.speech_bubble_right);
                    }
                }
            }
        }catch (Exception e){
            AppUtils.getExceptionMessage(e);
        }
    }
    protected void initViews(Context cnt) {
        // Inflates the layout as children of this view, so every findViewById below searches
        // inside the panel.
        LinearLayout.inflate(cnt, R.layout.puzzle_completion_view, PuzzleCompletionView.this);
        titleHolder = (RelativeLayout) findViewById(R.id.titleHolder);
        rewardHolder = (LinearLayout) findViewById(R.id.pnlRewardHolder);
        coinRewardHolder = (LinearLayout) findViewById(R.id.pnlCoinRewardHolder);
        starRewardHolder = (LinearLayout) findViewById(R.id.pnlStarRewardHolder);
        gameRewardLabel = (LabelView) findViewById(R.id.lblGameReward);
        gameCoinsLabel = (LabelView) findViewById(R.id.lblGameCoins);
        gameStarsLabel = (LabelView) findViewById(R.id.lblGameStars);
        gameDurationLabel = (LabelView) findViewById(R.id.lblGameDuration);
        closeButton = (CompositeButton) findViewById(R.id.btnClose);
        shareUsButton = (CompositeButton) findViewById(R.id.btnShareUs);
        shareOnFbButton = (CompositeButton) findViewById(R.id.btnShareOnFb);
        rateUsButton = (CompositeButton) findViewById(R.id.btnRateUs);
        homeButton = (CompositeButton) findViewById(R.id.btnHome);
        saveButton = (CompositeButton) findViewById(R.id.btnSave);
        exitButton = (CompositeButton) findViewById(R.id.btnExit);
        videoBonusHolder = (FrameLayout) findViewById(R.id.pnlVideoBonusHolder);
        playVideoBonusButton = (FrameLayout) findViewById(R.id.btnPlayVideoBonus);
        videoBonusCoinLabel = (LabelView)  findViewById(R.id.lblVideoBonusCoinCount);
        speechBubble = (SpeechBubbleView) findViewById(R.id.speechBubbleView);
        scoreBoosterLeftButton = (CompositeButton)  findViewById(R.id.btnScoreBoosterLeft);
        scoreBoosterRightButton = (CompositeButton)  findViewById(R.id.btnScoreBoosterRight);
        // The cast needs an Activity context; any other context throws here and construction
        // fails.
        rewardVideoAds = AdManager.getInstance((Activity) getContext());
        gameSession = PuzzleListDatabase.initializeWithoutListener(cnt);
        // Hidden until showCompletion finds a ready video.
        videoBonusHolder.setVisibility(View.GONE);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the animated hide, whose end runs reset and removes the pending entry.
                hideView(true);
            }
        });
        shareUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 showShareDialog();
            }
        });
        shareOnFbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 shareOnFacebook();
            }
        });
        rateUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RATE and EXIT pass trackBefore true, so no click sound plays here; HOME passes
                // false and plays it.
                performMenuAction(MenuAction.RATE, true);
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performMenuAction(MenuAction.HOME, false);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 showSaveDialog();
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performMenuAction(MenuAction.EXIT, true);
            }
        });
        // Both booster buttons stay hidden unless a completion finds the booster flag set.
        scoreBoosterLeftButton.setVisibility(View.GONE);
        scoreBoosterRightButton.setVisibility(View.GONE);
        // Only builds the animator sets with a 250 ms base; showCompletion and hideView start
        // them.
        playEntryAnimation(PuzzleCompletionView.this, 250);


    }

    /**
     * Resolves a string resource and hands it to showToast, so it may be called from any thread.
     */
    private void showMessage(int messageId){
        showToast(getResources().getString(messageId));
    }
    /**
     * Entry: scale grows from 0.4 through 0.7 to 1, rotation falls from 20 to 0 degrees and the
     * panel drops from 300 dp above, all over duration; the horizontal shake through alternating
     * plus and minus 25 px keyframes and the fade-in last 1.5 times as long, 375 ms for 250. Exit:
     * the panel rises 300 dp over duration and fades out over 1.5 times it.
     */
    private void playEntryAnimation(View view, long duration) {
        entryAnimator = new AnimatorSet();
        entryAnimator.playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", new float[]{0.4f, 0.7f, 1f}).setDuration(duration),
                ObjectAnimator.ofFloat(view, "scaleY", new float[]{0.4f, 0.7f, 1f}).setDuration(duration),
                ObjectAnimator.ofFloat(view, "rotation", new float[]{20f, 0f}).setDuration(duration),
                ObjectAnimator.ofFloat(view, "translationY", new float[]{AppUtils.dpToPx(getContext(), 300) * -1, 0f}).setDuration(duration),
                ObjectAnimator.ofFloat(view, "translationX", new float[]{0f, 0.1f, -25f, 0.26f, 25f, 0.42f, -25f, 0.58f, 25f, 0.74f, -25f, 0.9f, 1f, 0f}).setDuration(duration * 3 / 2),

                ObjectAnimator.ofFloat(view, "alpha", new float[]{ 0f, 1f}).setDuration(duration * 3 / 2));
        exitAnimator = new AnimatorSet();
        exitAnimator.playTogether(
                ObjectAnimator.ofFloat(view, "translationY", new float[]{0f, AppUtils.dpToPx(getContext(), 300) * -1}).setDuration(duration),
                ObjectAnimator.ofFloat(view, "alpha", new float[]{1f, 0f}).setDuration(duration * 3 / 2));
    }

    /**
     * Stops shimmers and animations and drops the pending entry; it runs at the end of the
     * animated hide and may be called from outside.
     */
    public void reset(){
        if(gameCoinsLabel != null)gameCoinsLabel.stopShimmer();
        if(gameStarsLabel != null)gameStarsLabel.stopShimmer();
        if(gameRewardLabel != null)gameRewardLabel.stopShimmer();
        // Listeners are removed before cancel because cancelling an AnimatorSet reports the end to
        // its listeners, and hideView's end listener would hide and call reset again.
        if (entryAnimator != null) {
            entryAnimator.removeAllListeners();
            entryAnimator.cancel();
        }
        if (exitAnimator != null) {
            exitAnimator.removeAllListeners();
            exitAnimator.cancel();
        }
        // After the removal the path is nulled, so a second reset does nothing to the database.
        if(pendingFilePath !=null && pendingFilePath.length()> 0) {
            PuzzleListDatabase.initializeWithoutListener(getContext()).removeFromAllLists(pendingFilePath);
            pendingFilePath = null;
        }
    }

    /**
     * A zero delay runs showCompletion at once on the caller's thread; any other value posts it
     * through handler after that many milliseconds.
     */
    public void showCompletionDelayed(long delayDuration, final boolean watchAds, final String melodyFile,
                                      final String fileName, final String imagePath, final Bitmap puzzleBitmap,
                                      final int coins,
                                      final int stars,
                                      final long secondsPlayed, final int pieceCount, final boolean isRotating)
    {
        if(delayDuration == 0)
            showCompletion(watchAds, melodyFile, fileName,  imagePath,  puzzleBitmap, coins, stars, secondsPlayed, pieceCount, isRotating);
        else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCompletion(watchAds, melodyFile, fileName,  imagePath,  puzzleBitmap, coins, stars, secondsPlayed, pieceCount, isRotating);

                }
            }, delayDuration);
        }
    }

    /**
     * Fills and shows the panel for one finished puzzle, records the result, starts the entry
     * animation, and when a reward video is ready offers a bonus computed from coins.
     */
    private void showCompletion(final boolean watchAds, final String melodyFile,
                                final String fileName, final String imagePath, final Bitmap puzzleBitmap,
                                final int coins,
                                final int stars,
                                final long secondsPlayed, final int pieceCount, final boolean isRotating)
    {
        // Only a panel that is currently GONE is filled, so a second call while it is shown or
        // animating is ignored.
        if(getVisibility() != GONE)return;

        playSound(0, "dialog_open");
        pendingFilePath = melodyFile;
        this.puzzleImagePath = imagePath;
        this.puzzleBitmap = puzzleBitmap;
        // A new completion invalidates files saved for the previous one.
        savedPhotoUri = savedPuzzleUri = shareScoreUri = null;
        this.pieceCount = pieceCount;
        this.isRotating = isRotating;
        // The result is recorded before any view work, so it is stored even if the display steps
        // below throw.
        gameSession.saveRemoteEntry(melodyFile, coins, stars, fileName, pieceCount, isRotating, secondsPlayed);
        gameSession.updateRemoteCounts(coins, stars, secondsPlayed);
        // A holder is shown only for a positive amount; zero or negative coins or stars hide it.
        if(coins > 0) {
            coinRewardHolder.setVisibility(VISIBLE);
            gameCoinsLabel.setText(String.valueOf(coins));
            gameCoinsLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
        }
        else coinRewardHolder.setVisibility(GONE);
        if(stars > 0) {
            starRewardHolder.setVisibility(VISIBLE);
            gameStarsLabel.setText(String.valueOf(stars));
            gameStarsLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));
        }
        else starRewardHolder.setVisibility(GONE);

        // Stopping first restarts the shimmer from the beginning on every show.
        gameRewardLabel.stopShimmer();
        gameRewardLabel.startShimmer(2, 750, 50, ContextCompat.getColor(getContext(), R.color.colorShimmer));

        gameDurationLabel.setText(formatDuration(secondsPlayed));
        // The booster flag is consumed: it is written back as false below, so the booster effect
        // appears on one completion only.
        final boolean hasCoinBooster =  PreferenceStore.getInstance(getContext()).getBoolean("hasActiveRewardBooster", false);
        if(hasCoinBooster){
            scoreBoosterLeftButton.setVisibility(VISIBLE);
            scoreBoosterLeftButton.startImageAnimation();
            scoreBoosterRightButton.setVisibility(VISIBLE);
            scoreBoosterRightButton.startImageAnimation();
            PreferenceStore.getInstance(getContext()).putString("hasActiveRewardBooster", String.valueOf(false));
        }else {
            scoreBoosterLeftButton.setVisibility(GONE);
            scoreBoosterLeftButton.stopImageAnimation();
            scoreBoosterRightButton.setVisibility(GONE);
            scoreBoosterRightButton.stopImageAnimation();
        }
        playSound(75, "puzzle_game_completed");
        setVisibility(View.VISIBLE);
        // Removing listeners from a previous show keeps its flares from firing again; a listener
        // added right after start still receives this run's end.
        entryAnimator.removeAllListeners();
        entryAnimator.start();
        entryAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Bursts are staggered after the entry ends: title flare at 30 ms, coins at 85 ms,
                // stars at 185 ms, booster at 500 ms, hint at 250 ms.
                if(coins > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playFlareEffect( titleHolder, 20, R.drawable.ic_one_big_flare_gold_48dp);
                        }
                    }, 30);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playFlareEffect( coinRewardHolder, coins, R.drawable.ic_puzzle_gold_coin_alt_48dp);
                        }
                    }, 85);
                  }
                if(stars > 0) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Stars count double for the burst size, so 3 stars emit as an
                            // increment of 6.
                            playFlareEffect( starRewardHolder, stars * 2, R.drawable.ic_puzzle_gold_star_48dp);
                        }
                    }, 185);
                }
                if(hasCoinBooster){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playSound(50, "booster_received");
                            playFlareEffect( titleHolder, 4, R.drawable.ic_reward_booster_alt_on_96dp);
                        }
                    }, 500);

                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Video readiness is checked again when the hint runs, not reused from the
                        // show time.
                        if(watchAds) showHintIfEligible(rewardVideoAds.isVideoReady());
                    }
                }, 250);



            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Readiness is checked once per show; a video that becomes ready later does not bring the
        // bonus panel back.
        if(rewardVideoAds.isVideoReady()) {
            final Animation rewardVideoAnim = AnimationUtils.loadAnimation(getContext(), R.anim.game_video_bonus_anim);
            final int  bonus =  RewardCalculator.calculateBonus(coins);
            // The bonus amount is substituted for the literal "XX" in the resource text.
            String coinText = getResources().getString(R.string.earn_bonus_coins).replace("XX", String.valueOf(bonus));
            videoBonusCoinLabel.setText(coinText);
            // Rebound on every show so the click always watches for the bonus of the current
            // completion.
            playVideoBonusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    watchRewardVideo(bonus);
                }
            });
            // Shown 75 ms after the panel so it animates in separately.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoBonusHolder.setVisibility(VISIBLE);
                    videoBonusHolder.startAnimation(rewardVideoAnim);
                }
            }, 75);

            Bundle data = new Bundle();
            data.putString("bonus_item_price", String.valueOf(bonus));
            data.putString("action","on_bonus_Video_ready");
            AppUtils.logAnalyticsEvent(getContext(), "puzzle_completion_bonus", data);

         }else{
            videoBonusHolder.setVisibility(GONE);
         }

    }

    /**
     * Does nothing unless the panel is VISIBLE; the animated path plays the close sound and exit
     * animation, then hides and resets at its end.
     */
    public void hideView(boolean withAnimation  ) {
        if(getVisibility() != VISIBLE)return;
        if (withAnimation) {
            playSound(25, "dialog_close");
            // Removes the end listener of an earlier hide so reset runs once per exit.
            exitAnimator.removeAllListeners();
            exitAnimator.start();
            exitAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(View.GONE);
                    reset();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            // The immediate path only hides: no sound and no reset, so shimmers keep running and
            // pendingFilePath stays until a later reset.
            setVisibility(View.GONE);
        }
    }

    private void shareOnFacebook(){

    }
    /**
     * Converts to milliseconds and splits into hours, remaining minutes and remaining seconds.
     * Example: 3725 s gives 1 h, 62-60 = 2 min and 3725-3720 = 5 s, so "01:02:05"; more than 99
     * hours prints more hour digits.
     */
    private String formatDuration(long seconds){
        long millis = seconds * 1000l;
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    /**
     * Emits three bursts at burstPoint: gold flares, the given image and white flares. Larger
     * increments live longer: above 20 adds 200 ms, above 50 adds 350 ms, above 100 adds 500 ms
     * and caps the increment at 100. Example: 30 coins give a 1150 ms life, 90 gold flares, 30
     * images and 22 white flares; 150 coins give 1450 ms, 220 gold flares, 100 images and 55 white
     * flares.
     */
    private void playFlareEffect(View burstPoint, int coinIncrement, int flareImageId){
        long timeToLive  = 950;
        if(coinIncrement > 100){
            timeToLive+= 500;
            coinIncrement = 100;
         }
        else if(coinIncrement > 50){
            timeToLive+= 350;
         }
        else if(coinIncrement > 20){
            timeToLive+= 200;
        }

        int flareCount = coinIncrement * 3;
        // Three flares per unit, capped at 220, so any increment of 74 or more gives the same gold
        // burst.
        if(flareCount > 220)flareCount  = 220;
        // The cast needs an Activity context, as in initViews.
        FlareBurst fireworks = new FlareBurst((Activity) getContext(), flareCount, R.drawable.ic_four_flare_gold_48dp, timeToLive);
        fireworks.setScaleRange(0.6f, 1.2f);
        fireworks.setSpeedRange(0.1f, 0.25f);
        fireworks.setRotationRange(90, 180);
        fireworks.setFadeOut(175, new AccelerateInterpolator());
        fireworks.emit(burstPoint, flareCount);

        // The image burst dies 100 ms before the gold flares so the images vanish first.
        FlareBurst fireworks1 = new FlareBurst((Activity) getContext(), coinIncrement, flareImageId, timeToLive - 100);
        fireworks1.setScaleRange(0.3f, 0.7f);
        fireworks1.setSpeedRange(0.10f, 0.25f);
        fireworks1.setRotationRange(45, 135);
        fireworks1.setFadeOut(200, new AccelerateInterpolator());
        fireworks1.emit(burstPoint, coinIncrement);

        // White flares number a quarter of the gold ones, using integer division, and live 50 ms
        // less.
        FlareBurst fireworks2 = new FlareBurst((Activity) getContext(), flareCount / 4, R.drawable.ic_one_flare_white_48dp, timeToLive - 50);
        fireworks2.setScaleRange(0.5f, 1f);
        fireworks2.setSpeedRange(0.10f, 0.25f);
        fireworks2.setRotationRange(90, 180);
        fireworks2.setFadeOut(175, new AccelerateInterpolator());
        fireworks2.emit(burstPoint, flareCount / 4);
    }

    /**
     * A Uri from an earlier save of the same kind for this completion is returned at once, on the
     * caller's thread. Otherwise the image is written on a new worker thread and the callback runs
     * on that thread, not the main thread. isSaving stays true for the whole write and blocks both
     * dialogs.
     */
    private void saveImage( final boolean withScoreCard,  final Uri existingImageUri, final String saveTo,  final boolean noCachedImage,  final ResultCallback callback){
        try {
            // Only the cached branch checks callback for null before using it.
            if(existingImageUri != null && callback != null){
                callback.onResult(existingImageUri);
            }else {
                isSaving = true;
                Thread imageSaverThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // In photo mode, or when no bitmap was handed over, the image is
                            // loaded from puzzleImagePath if that asset or file exists.
                            Bitmap imageBitmap = (!noCachedImage ? puzzleBitmap : null);
                            if(imageBitmap == null) {
                                if (AppUtils.assetOrFileExists(getContext(), puzzleImagePath )) {
                                    try {
                                        // The first element of the sample info is used as the
                                        // sample size, so large files load near 1070x720 instead
                                        // of at full size.
                                        int[] densityCorrection = AppUtils.getImageSampleInfo(getContext(), puzzleImagePath, 1070, 720);
                                        imageBitmap = AppUtils.loadBitmap(getContext(), puzzleImagePath, densityCorrection[0], Bitmap.Config.ARGB_8888);
                                    } catch (Exception ex) {
                                        AppUtils.getExceptionMessage(ex);
                                     }
                                }
                            }
                            Uri savedUri = null;
                            if (imageBitmap != null ) {
                                // The duration text is taken from the label at save time, so it
                                // matches what the panel shows.
                                Bitmap cardBitmap =  withScoreCard ? drawScoreCard(imageBitmap, 1070, 720,pieceCount, isRotating, gameDurationLabel.getText().toString())
                                        : scaleWithBadge(imageBitmap, 1070, 720);
                                // A null card means drawing failed outright, and the unscaled
                                // source image is saved instead.
                                if(cardBitmap != null) {
                                    savedUri = AppUtils.saveBitmapToGallery(getContext(), cardBitmap , saveTo);
                                    // Only the card made here is recycled; puzzleBitmap stays
                                    // usable for later saves.
                                    cardBitmap.recycle();
                                }else{
                                    savedUri = AppUtils.saveBitmapToGallery(getContext(), imageBitmap , saveTo);
                                }
                            }
                            // A null Uri here means no image was available or the gallery write
                            // returned nothing.
                            callback.onResult(savedUri);
                        } catch (Exception ex) {
                            AppUtils.getExceptionMessage(ex);
                            if (callback != null) callback.onResult(null);
                        }
                        // Reached after success or failure alike, since the inner catch swallows
                        // the error, so the dialogs unblock either way.
                        isSaving = false;
                    }
                });
                imageSaverThread.start();

           }


        }
        catch (Exception ex) {
            // Covers failures creating or starting the thread; the callback then gets null on the
            // caller's thread.
            AppUtils.getExceptionMessage(ex);
            if (callback != null) callback.onResult(null);
        }
    }
    /**
     * Stretches the source to exactly width by height, scaling each axis separately, so the aspect
     * ratio is not kept; a 2140x1080 source scales by 0.5 and about 0.667. The badge is drawn
     * unscaled at the bottom edge, its right side a quarter of its own width from the right
     * border; a 200 px badge sits at x = 1070 - 250 = 820. On an exception the partly drawn
     * bitmap, or null if creation failed, is returned.
     */
    private Bitmap scaleWithBadge(Bitmap bitmap, int width, int height) {

        Bitmap croppedBitmap = null;
        try {

            croppedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            float scaleWidth = ((float) width) / bitmap.getWidth();
            float scaleHeight = ((float) height) / bitmap.getHeight();

            Matrix m = new Matrix();
            m.setScale(scaleWidth, scaleHeight, 0, 0);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            Canvas c = new Canvas(croppedBitmap);
            c.setMatrix(m);

            c.drawBitmap(bitmap, 0, 0, paint);
            // Clearing the matrix draws the badge at its own pixel size instead of with the image
            // scale.
            c.setMatrix(null);
            Bitmap sticker = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_badge_smaller);

            c.drawBitmap(sticker, width - (sticker.getWidth()  * 5 / 4), height - sticker.getHeight(), paint);


        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);

        }
        return croppedBitmap;
    }
    /**
     * Draws the stretched image like scaleWithBadge, then a bar image along the bottom-left and
     * two rows of text over it: labels in the first font and color, values in the second font and
     * gold. With height 720, "Size" and the piece count sit on baseline 660, "Rotating" and YES or
     * NO on 705, and "Time" with timeInText on 685 starting at x 420.
     */
    private Bitmap drawScoreCard(Bitmap bitmap, int width, int height, int pieces, boolean isRotating,  String timeInText) {

        Bitmap croppedBitmap = null;
        try {

            croppedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            float scaleWidth = ((float) width) / bitmap.getWidth();
            float scaleHeight = ((float) height) / bitmap.getHeight();

            Matrix m = new Matrix();
            m.setScale(scaleWidth, scaleHeight, 0, 0);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            Canvas c = new Canvas(croppedBitmap);
            c.setMatrix(m);

            c.drawBitmap(bitmap, 0, 0, paint);

            c.setMatrix(null);
            Bitmap sticker = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_bar);

            c.drawBitmap(sticker, 0,height - sticker.getHeight(), paint);
            // A fresh Paint gives the text its own color and font without changing the paint used
            // for the bitmaps.
            paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/FontTypeFace1.ttf");
            paint.setColor(ContextCompat.getColor(getContext(), R.color.progressbar_color ));
            paint.setTextSize(35);
            paint.setTypeface(typeFace);
            c.drawText("Size: ", 10f, height - 60 , paint);
            c.drawText("Rotating: ", 10f,height - 15 , paint);
            c.drawText("Time: ", 420 , height - 35 , paint);
            paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            typeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/FontTypeFace3.ttf");
            paint.setColor(ContextCompat.getColor(getContext(), R.color.colorGold ));
            paint.setTypeface(typeFace);
            paint.setTextSize(35);
            // Values start at fixed x offsets 95, 165 and 510 chosen to follow their labels at
            // text size 35.
            c.drawText(String.valueOf(pieces) + " Pieces", 95f,height - 60 , paint);
            c.drawText((isRotating?"YES":"NO"), 165f,height - 15 , paint);
            c.drawText(timeInText, 510 , height - 35 , paint);


        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);

        }
        return croppedBitmap;
    }
    /**
     * Stores both share timestamps before launching, so even a failed launch stops the share hint;
     * last_score_share_time is the one showHintIfEligible reads.
     */
    private void shareScore(Uri imageUrl, String shareLink){
        PreferenceStore.getInstance(getContext()).putString("last_score_share_time", String.valueOf(new Date().getTime()));
        PreferenceStore.getInstance(getContext()).putString("LastSharedTime", String.valueOf(new Date().getTime()));
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, shareLink);
        i.putExtra(Intent.EXTRA_STREAM, imageUrl);
        // The receiving app is granted read access to the image Uri through the intent.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.setType("image/jpeg");
        try {
            // A missing share target or a refused launch is logged and swallowed, and no analytics
            // event is sent.
            getContext().startActivity(i);
            logAction("common_menu", "share_score_open");
        }catch (Exception e){
            AppUtils.getExceptionMessage(e);
        }
    }
    /**
     * Plays the reward video when it is still ready; reward, close and error each hide the bonus
     * panel after 100 ms, and close and error clear the ad callbacks. The watch time is stored on
     * every attempt, even when no video was available, which stops the watch-video hint from being
     * offered again.
     */
    private void watchRewardVideo(final int bonus){
        try {
            if (rewardVideoAds.isVideoReady()) {

                rewardVideoAds.showVideoAd(new AdManager.RewardListener() {
                    @Override
                    public void onRewarded() {
                        // The bonus value is passed to removeRemoteEntry when the reward is
                        // granted, before any UI step.
                        gameSession.removeRemoteEntry(bonus);
                        Bundle data = new Bundle();
                        data.putString("bonus_item_price", String.valueOf(bonus));
                        data.putString("action","on_bonus_Video_watched");
                        AppUtils.logAnalyticsEvent(getContext(), "puzzle_completion_bonus", data);
                        // The panel changes are posted with a 100 ms delay through handler.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                videoBonusHolder.setVisibility(GONE);
                                String rewardMessage = PuzzleCompletionView.this.getResources().getString(R.string.reward_video_coin_earned).replace("XX", String.valueOf(bonus));
                                showMenuMessage(rewardMessage, new ResultCallback() {
                                    @Override
                                    public void onResult(Object r) {
                                        playSound(50,  "coin_purchase");
                                        // The coin burst uses the bonus as its increment, so
                                        // bonuses above 100 are capped by playFlareEffect.
                                        playFlareEffect( rewardHolder, bonus, R.drawable.ic_puzzle_gold_coin_alt_48dp);
                                    }
                                });

                             }
                        }, 100);

                     }

                    @Override
                    public void onRewardedClosed() {
                        if (rewardVideoAds != null)
                            rewardVideoAds.clearVideoCallbacks();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                videoBonusHolder.setVisibility(GONE);
                             }
                        }, 100);
                    }

                    @Override
                    public void onError(Exception ex) {
                        showMessage(R.string.unable_to_load_reward_video);
                        if (rewardVideoAds != null)
                            rewardVideoAds.clearVideoCallbacks();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                videoBonusHolder.setVisibility(GONE);
                            }
                        }, 100);
                    }
                });
            }else{
                // The panel stays visible in this branch; only a message is shown.
                showMessage(R.string.reward_video_not_available);
                if (rewardVideoAds != null)
                    rewardVideoAds.clearVideoCallbacks();

            }
            PreferenceStore.getInstance(getContext()).putString("last_video_watch_time", String.valueOf(new Date().getTime()));
        }catch (Exception ex){
            AppUtils.getExceptionMessage(ex);
        }
    }
    /**
     * Without a host the callback never runs, so the reward sound and burst are skipped.
     */
    private void showMenuMessage(String message, ResultCallback callback){
        if(menuHost != null)menuHost.onMenuEventWithData(message, callback);
    }
    /**
     * With a host the message goes to onMenuEvent on whatever thread called; otherwise a Toast is
     * made directly on the main thread or posted to handler 50 ms later from any other thread.
     */
    private void showToast(String toastMessage){
        if(menuHost != null) {
            menuHost.onMenuEvent(toastMessage, Toast.LENGTH_SHORT);
            return;
        }
        if(isMainThread()) {
            Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();
        }
        else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();
                 }
            }, 50);
        }
    }
    /**
     * Nothing happens without a host. "button_click" is played here only when trackBefore is
     * false.
     */
    private void performMenuAction(MenuAction menuAction, boolean trackBefore){
        if(menuHost != null) {
            if(!trackBefore) playSound(50,  "button_click");
            menuHost.onMenuAction(menuAction);
        }
    }
    /**
     * The delay is passed on to SoundManager in milliseconds.
     */
    private void playSound(long delayInMilliseconds, final String soundName){
        SoundManager.getInstance(getContext()).playSound(soundName, delayInMilliseconds);
    }
    /**
     * Sends an analytics event named eventName whose bundle carries only the action string.
     */
    private void logAction(String eventName, String actionName){
        Bundle data = new Bundle();
        data.putString("action", actionName);
        AppUtils.logAnalyticsEvent(getContext(), eventName, data);
    }
}
