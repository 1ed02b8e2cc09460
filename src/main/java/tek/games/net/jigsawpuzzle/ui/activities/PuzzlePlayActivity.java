/*
 * Runs one jigsaw game session. onCreate shows a loading view, and 300 ms later buildUI wires the
 * board, inventory, zoom layout, menus and dialogs from the launch extras. It then builds the
 * pieces on a background thread, which either restores the saved board and inventory state or
 * deals every piece into the inventory. Zoom and pan changes feed the inventory's bounding-box
 * filter and the preview indicator, and board callbacks drive saving to the paused list and the
 * completion screen. loadingInProgress is shared with the build thread, which gives up at its next
 * check once onDestroy clears the flag.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import app.ads.AdManager;
import app.puzzle.data.PuzzleListDatabase;
import app.puzzle.data.StoreItem;
import app.util.AppUtils;
import app.util.PreferenceStore;
import app.util.PuzzlePieceUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleCompletionView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleHistory;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePreviewWindow;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleTutorialView;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.activities.settingsmenu.GameOptionsFragment;
import tek.games.net.jigsawpuzzle.ui.activities.settingsmenu.CommonSettingsMenuFragment;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundItem;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.InventoryAdapter;
import tek.games.net.jigsawpuzzle.ui.components.InventoryViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.LoadingView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;
import tek.games.net.jigsawpuzzle.ui.components.SwipeDismissTouchListener;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuAction;
import tek.games.net.jigsawpuzzle.ui.components.menuLayout.MenuListener;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.BackgroundDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ChoiceDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.GhostImageAlphaDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ImageSizeSelectorDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.MusicAndSoundDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PanLockConfirmationDialog;

/**
 * Hosts the game screen and receives menu actions, toasts and dialog requests from the menu
 * fragments through the MenuListener methods at the end of the class.
 */
public class PuzzlePlayActivity extends BaseActivity implements MenuListener {
    private static final String TAG = "PuzzlePlayActivity";

    private AdManager adManager;
    private PuzzlePieceInventory pieceInventory;
    private PuzzleBoardView puzzleBoardView;
    private LoadingView loadingView;
    private PuzzleTutorialView tutorialView;
    private DragContainer dragContainer;
    private FrameLayout toastHolder;
    private LabelView toastLabel;
    private RelativeLayout adBannerHolder,adNativeHolder;
    private CommonSettingsMenuFragment optionsMenuFragment;
    private GameOptionsFragment gameOptionsFragment;
    private BackgroundDialog backgroundDialog;
    private MusicAndSoundDialog musicDialog;
    private PuzzlePreviewWindow previewWindow;
    private PuzzleCompletionView completionView;
    private RelativeLayout completionHolder;
    private NextPuzzleToPlayView nextPuzzleView;
    private ZoomableLayout zoomableLayout;
    private SpeechBubbleView speechBubble;
    private PanLockConfirmationDialog panLockDialog;
    private LabelView imageDescLabel,imageArtistLabel;
    private RelativeLayout imageInfoPanel;
    private CompositeButton edgeFilterButton, optionsMenuButton,homeMenuButton,btnPanLock;

    /**
     * Created with no Looper argument while the activity is constructed, so its posts run on the
     * UI thread. onDestroy removes every pending post before it nulls the view fields that those
     * runnables read.
     */
    private final Handler handler = new Handler();
    /**
     * zoomScale, zoomX and zoomY hold the last zoom state that was applied to the inventory
     * filter. onZoomChanged measures new values against them, and showPreviewWindow uses them to
     * place the position indicator.
     */
    private float zoomScale = 1.0f;
    private int zoomX = 0;
    private int zoomY = 0;
    /**
     * Starts from the isInGameMagicZoomOn preference in buildUI and is flipped by toggleMagicZoom.
     * While false, onZoomChanged stops right after updating the drag container.
     */
    private boolean magicZoomOn = false;
    /**
     * Set by showLoading and cleared by hideLoading and onDestroy. It is read by the build thread,
     * by onBackPressed and by onBoardSaveRequest, so saving and back navigation are suppressed
     * until the pieces are in place.
     */
    private boolean loadingInProgress = false;
    /**
     * Raw JSON of the selected puzzle from the launch extras. It is parsed for the info panel and
     * passed to StoreItem.fromCutData when a paused record is written.
     */
    private String puzzleItem = "";
    /**
     * Starts from the launch extra, but doBuildPuzzlePieces overwrites it from whether saved board
     * or inventory state exists.
     */
    private boolean fromHistory = false;
    private boolean rotationEnabled = false;
    private String puzzleUuid = "";
    private String metaDataPath = "";
    private String puzzleImagePath = "";
    /**
     * Stays 0 until doBuildPuzzlePieces counts the loaded pieces. While it is 0, saveActiveHistory
     * leaves the saved percent at 0.
     */
    private int pieceCount = 0;
    private int coinAward = 0;
    private int starAward = 0;
    private long lastPanLockIconTime = 0;
    /**
     * panThreshold and filterDelay are computed on the first zoom change that reaches the magic
     * zoom branch. A value of 0 means not computed yet.
     */
    int panThreshold = 0;
    long filterDelay = 0;
    long lastFilterTime = 0;
    /**
     * Set to true once the completion screen is shown, so the saveProgress call in onDestroy does
     * nothing after a finished puzzle.
     */
    private boolean progressSaved = false;
    /**
     * Guards against queuing more than one delayed inventory check. It is cleared when the queued
     * check runs.
     */
    private boolean inventoryCheckPending = false;

    /**
     * Holds the most recent dialog from showNameDialog. Its own listener reads this field to
     * decide how to react to a choice.
     */
    ChoiceDialog nameDialog;

    /*
    lifecycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity reports it is not ready, no layout is set and every view field
        // stays null. The null checks in onPause, onResume and onDestroy cover this case.
        if(!isReady()){
            return;
        }
        setContentView(R.layout.activity_puzzle_play);
        AppUtils.logDebug(TAG,"onCreate");
        // showLoading also looks up the drag container that buildUI later hands to the board and
        // inventory, so it must run before buildUI.
        showLoading();
        // If the activity is destroyed within these 300 ms, removeCallbacksAndMessages in
        // onDestroy drops this post and buildUI never runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getExtras can return null. buildUI finishes the activity when that happens.
                buildUI(getIntent().getExtras());
            }
        },300);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.logDebug(TAG,"onDestroy");
        // Runs before the view fields are nulled below, because saveProgress reads the board and
        // the inventory.
        saveProgress();
        // Clearing the flag makes a still-running build thread return at its next
        // loadingInProgress check instead of filling views that are being disposed.
        loadingInProgress = false;
        progressSaved = false;
        /* Stop Dragging On Game Exit */
        if (dragContainer != null) {
            dragContainer.cancelDrag();
        }
        if (previewWindow != null) {
            previewWindow.clearImage();
        }
        if (puzzleBoardView != null) {
            puzzleBoardView.dispose();
        }
        if (pieceInventory != null) {
            pieceInventory.dispose();
        }
        if(musicDialog!=null){
            musicDialog.release();
        }
        if(backgroundDialog!=null){
            backgroundDialog.releaseAdapter();
        }
        if(completionView!=null){
            completionView.reset();
        }
        if(nextPuzzleView!=null){
            nextPuzzleView.release();
        }
        if (adManager != null) {
            adManager.onDestroy();
            adManager.clearVideoCallbacks();
            adManager = null;
        }
        if(handler!=null){
            // Drops every pending post on this handler: the delayed buildUI, the inventory
            // recheck, the music restart, the piece-size log and the board fade-out.
            handler.removeCallbacksAndMessages(null);
        }
        previewWindow = null;
        puzzleBoardView = null;
        pieceInventory = null;
        musicDialog = null;
        backgroundDialog = null;
        completionView = null;
        nextPuzzleView = null;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtils.logDebug(TAG,"onRestart");
    }
    @Override
    public void onPause() {
        try {
            super.onPause();
            AppUtils.logDebug(TAG,"onPause");
            // The board is paused first and then saved with pauseRequest true. With that flag, a
            // save that cannot produce a usable record deletes the paused record instead.
            if (puzzleBoardView != null) {
                puzzleBoardView.pause();
                onBoardSaveRequest(true);
            }
            if (adManager != null) {
                adManager.onPause();
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.logDebug(TAG,"onStop");
    }
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.logDebug(TAG,"onResume");
        if(puzzleBoardView!=null){
            puzzleBoardView.resume();
        }
        if(adManager!=null){
            adManager.onResume();
        }
    }

        /*
        menu handler
         */
    @Override
    public void onBackPressed() {
        // Back does nothing while pieces are loading.
        if(loadingInProgress){
            return;
        }
        // optionsMenuFragment exists only after buildUI. From then on, back opens the exit
        // confirmation instead of finishing, and it is ignored while a piece is being dragged.
        if (optionsMenuFragment != null) {
            if (dragContainer != null && dragContainer.isDragging()) {
                AppUtils.logInfo(TAG, "no back button while dragging.");
            } else {
                optionsMenuFragment.showExitConfirm(true, true);
                AppUtils.logInfo(TAG, "onBackPressed 1");
            }
        } else {
            // Before buildUI has created the fragment, back falls through to the default
            // behaviour.
            super.onBackPressed();
            AppUtils.logInfo(TAG, "onBackPressed 2");
        }
    }

    private void onOptionsMenuClicked() {
        // Any open speech bubble is dismissed before the menu opens; showPuzzleHint anchors a
        // bubble to this same button.
        if (speechBubble != null) {
            speechBubble.reset(false, false);
        }
        optionsMenuButton.setImageDrawableResource(R.drawable.ic_menu_white_48dp);
        gameOptionsFragment.showMenu(optionsMenuButton);
    }

    private void onHomeMenuClicked() {
        if (speechBubble != null) {
            speechBubble.reset(false, false);
        }
        homeMenuButton.setImageDrawableResource(R.drawable.ic_puzzle_piece_crown_cut_out_alt);
        optionsMenuFragment.showMenu(homeMenuButton);
    }

    private void onPanLockClicked() {
        // The confirmation dialog is skipped in three cases: when the board is already locked, so
        // unlocking never asks; when the tutorial is visible; or when the user has opted out.
        boolean confirmationDisabled = isPanLocked();
        if (!confirmationDisabled) {
             confirmationDisabled = tutorialView != null && tutorialView.getVisibility() == View.VISIBLE;
            if (!confirmationDisabled) {
                // The preference is written as the text "true" or "false" by the dialog below and
                // read back here as a boolean, with a default of true.
                confirmationDisabled = !PreferenceStore.getInstance(this).getBoolean("showPanLockConfirmation", true);
            }
        }
        if (!confirmationDisabled) {
            if (panLockDialog == null) {
                // The dialog is created on first use and reused for later clicks.
                panLockDialog = new PanLockConfirmationDialog(this, super.getDialogOptions(), new PanLockConfirmationDialog.ConfirmationListener() {
                    @Override
                    public void onResponse(String result, boolean isChecked) {
                        if (panLockDialog != null) {
                            // Only a "Positive" response locks the board. Any other response just
                            // dismisses the dialog.
                            if (result.equalsIgnoreCase("Positive")) {
                                setPanLockState(true);
                                btnPanLock.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                                showToastResourceForDuration(R.string.board_panning_lock_enabled, 2500);
                                // Stores the negation of the checkbox. A ticked box saves "false",
                                // so the next lock skips this dialog and goes straight to the
                                // toggle branch.
                                PreferenceStore.getInstance(PuzzlePlayActivity.this).putString("showPanLockConfirmation", String.valueOf(!isChecked));
                            }
                            panLockDialog.dismiss();
                        }
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
            }
            panLockDialog.show();
        } else {
            /*lock the board screen for pans! */
            if(!isPanLocked()){
                // Direct toggle path: the board is locked when it is unlocked and unlocked when it
                // is locked, each with a click sound, a matching icon and a 2.5 s toast.
                playSound(50, "button_click");
                setPanLockState(true);
                btnPanLock.setImageDrawableResource(R.drawable.ic_lock_screen_white_48dp);
                showToastResourceForDuration(R.string.board_panning_lock_enabled, 2500);
            }else{
                setPanLockState(false);
                playSound(50, "button_click");
                btnPanLock.setImageDrawableResource(R.drawable.ic_unlock_screen_white_48dp);
                showToastResourceForDuration(R.string.board_panning_lock_disabled, 2500);
            }
        }
    }

    private void updatePanLockIcon() {
        // Refreshes the icon at most once per second, because onScaleFinished can fire repeatedly.
        // The icon is taken from the layout's current lock state rather than from the last button
        // press.
        if (btnPanLock != null && new Date().getTime() - lastPanLockIconTime > 1000) {
            lastPanLockIconTime = new Date().getTime();
            btnPanLock.setImageDrawableResource(isPanLocked() ? R.drawable.ic_lock_screen_white_48dp : R.drawable.ic_unlock_screen_white_48dp);
        }
    }

    public void showToastResource(int resTextId) {
        showToast(getResources().getString(resTextId));
    }

    public void showToast(String text) {
        showToastForDuration(text, 4500);
    }

    public void showToastResourceForDuration(int resTextId, long duration) {
        showToastForDuration(getResources().getString(resTextId), duration);
    }

    public void showToastForDuration(final String text, final long duration) {
        // View changes must happen on the UI thread, so calls from other threads are reposted
        // through runOnUiThread.
        if (isMainThread()) {
            showToastMessage(text, duration);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToastMessage(text, duration);
                }
            });
        }
    }

    private void showToastMessage(String text, final long duration) {
        toastLabel.setText(text);
        // Fades the holder in over 500 ms, then starts a second animation that lasts the requested
        // duration and hides the holder when it ends. With showToast's 4500 ms, the toast stays up
        // about 5 s in total.
        AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
        alphaAnim.setDuration(500);
        toastHolder.startAnimation(alphaAnim);
        toastHolder.setVisibility(View.VISIBLE);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation alphaAnim2 = new AlphaAnimation(2.5f, 0f);
                alphaAnim2.setDuration(duration);
                toastHolder.startAnimation(alphaAnim2);
                alphaAnim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toastHolder.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /*
    loading view
     */
    private void showLoading() {
        loadingInProgress = true;
        // Views are looked up lazily here because onCreate calls this before buildUI has found any
        // views.
        if (loadingView == null) {
            loadingView = (LoadingView) findViewById(R.id.loadingView);
        }
        if (dragContainer == null) {
            dragContainer = (DragContainer) findViewById(R.id.mainLayout);
        }
        // The board area stays hidden behind the loading view until hideLoading makes it visible
        // again.
        dragContainer.setVisibility(View.GONE);
        loadingView.start();
    }

    private void hideLoading() {
        loadingInProgress = false;
        // The image info panel that showImageInfo revealed during loading is hidden together with
        // the loading view.
        if (loadingView != null) {
            loadingView.stop();
            imageInfoPanel.setVisibility(View.GONE);
            dragContainer.setVisibility(View.VISIBLE);
        }
    }
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Spans from the origin. Example: layout {1000, 800, x, 50, 20, 30, 10} gives right 1000+50+20
     * = 1070 and bottom 800+30+10 = 840.
     */
    private Rect getFullBoardRect(int[] layout) {
        Rect puzzleRect = new Rect();
        /* full board bounding => [left,top,right,bottom] */
        puzzleRect.left = 0;
        puzzleRect.top = 0;
        puzzleRect.right = layout[0] + layout[3] + layout[4];
        puzzleRect.bottom = layout[1] + layout[5] + layout[6];
        return puzzleRect;
    }
    private Rect computeBoardRect(int[] layout) {
        int offsetX = 0;
        int offsetY = 0;
        // Insets apply only when layout[4] or layout[5] is positive. offsetY is 2 dp in pixels,
        // and offsetX is that value scaled by layout[0]/layout[1]. Example: the layout above at 3
        // px per dp gives offsetY 6 and offsetX round(6 × 1.25) = 8, so the rect is left 28, top
        // 36, right 1042, bottom 804.
        if (layout[4] > 0 || layout[5] > 0) {
            float aspectRatio = (float) layout[0] / layout[1];
            offsetY = AppUtils.dpToPx(this, 2);
            offsetX = Math.round(offsetY * aspectRatio);
        }
        /* real board bounding => [left,top,right,bottom] */
        Rect puzzleRect = new Rect();
        puzzleRect.left = layout[4] + offsetX;
        puzzleRect.top = layout[5] + offsetY;
        puzzleRect.right = layout[0] + layout[3] - offsetX;
        puzzleRect.bottom = layout[1] + layout[6] - offsetY;
        return puzzleRect;
    }

    private int[] getContentSize() {
        int[] result = new int[]{0, 0};
        View viewContainer;
        try {
            // Returns {0, 0} unless the device is flagged problematic or runs Android P or later.
            // In those cases the content view is measured, and it still reports 0 if it has not
            // been laid out yet.
            if (!AppUtils.isProblematicDevice() && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return result;
            }
            viewContainer = findViewById(android.R.id.content);
            if (viewContainer != null) {
                int width = viewContainer.getWidth();
                int height = viewContainer.getHeight();
                result[0] = width;
                result[1] = height;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private boolean isPanLocked() {
        if (zoomableLayout != null) {
            return zoomableLayout.getPanLockState();
        } else {
            return false;
        }
    }

    private void showImageInfo(String json) {
        try {
            // Hidden first so a failed parse or a short description leaves the panel hidden.
            imageInfoPanel.setVisibility(View.GONE);
            if (json != null) {
                StoreItem selectedPuzzle = StoreItem.fromJson(new JSONObject(json));
                if (selectedPuzzle != null) {
                    String description = selectedPuzzle.getDesc();
                    String artist = selectedPuzzle.getArtist();
                    // Shown only for descriptions longer than 10 characters. The artist line is
                    // set only when the artist is longer than 5 characters; otherwise the label
                    // keeps its previous text.
                    if (description != null && description.length() > 10) {
                        imageDescLabel.setText(description);
                        if (artist != null && artist.length() > 5) {
                            imageArtistLabel.setText("By: " + artist);
                        }
                        imageInfoPanel.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

        /*
        callbacks
         */
    private void onBoardSaveRequest(boolean pauseRequest) {
        // pauseRequest is true from onPause and saveProgress, and false from the board's save
        // listener.
        if (puzzleBoardView == null || pieceInventory == null) {
            return;
        }
        if (loadingInProgress) {
            return;
        }
        int totalAllItems = (puzzleBoardView.getItemCount() + pieceInventory.getAllItemsCount());
        // A total of one item or less across the board and inventory means there is nothing to
        // save. A fully joined puzzle is one such case.
        if (totalAllItems <= 1) {
            if (pauseRequest) {
                AppUtils.logDebug(TAG, "onPuzzleBoardViewSaveRequest -> used to deleteActiveHistory!");
            }
            return;
        }
        AppUtils.logDebug(TAG, "onPuzzleBoardViewSaveRequest -> " + pauseRequest);
        // With the inventory empty and every remaining item on the board, the presence of an
        // unlocked piece sends a pause request to delete the paused record rather than save it. A
        // save request from the board does nothing in this branch.
        if (puzzleBoardView.getItemCount() > 0 && pieceInventory.getAllItemsCount() == 0 && puzzleBoardView.hasUnlockedPiece()) {
            AppUtils.logDebug(TAG, "saving_state -> hasUnlockedItem -> " + puzzleBoardView.getItemCount());
            if (pauseRequest) {
                deleteActiveHistory(true);
            }
        } else {
            saveActiveHistory(pauseRequest);
        }
    }

    private boolean onBoardCompleted(long delay, boolean playAudioVideo) {
        // Returns false while any piece is still in the inventory. Both the board listener and
        // checkAlreadyCompleted rely on this return value.
        int totalAllItems = pieceInventory.getAllItemsCount();
        if (totalAllItems != 0) {
            AppUtils.logDebug(TAG, "onPuzzleBoardViewCompleted -> itemsLeftInInventory -> " + pieceInventory.getAllItemsCount());
            return false;
        }
        AppUtils.logDebug(TAG, "onPuzzleBoardViewCompleted");
        // Resets the zoom and hides the preview before the completion overlay is shown.
        if (zoomableLayout != null) {
            zoomableLayout.resetZoom();
        }
        if (previewWindow != null) {
            previewWindow.hide();
        }
        if (completionView != null && puzzleBoardView != null && completionHolder != null && nextPuzzleView != null) {
            try {
                if (pieceInventory != null) {
                    int boardItemsCount = puzzleBoardView.getItemCount();
                    int innerBoardItemsCount = puzzleBoardView.getItemInnerCount();
                    int allInventoryItemsCount = pieceInventory.getAllItemsCount();
                    int innerInventoryItemsCount = pieceInventory.getAllInnerItemsCount();
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(" b:");
                    stringBuilder.append(innerBoardItemsCount);
                    stringBuilder.append("->");
                    stringBuilder.append(boardItemsCount);
                    stringBuilder.append(" i:");
                    stringBuilder.append(innerInventoryItemsCount);
                    stringBuilder.append("->");
                    stringBuilder.append(allInventoryItemsCount);
                    stringBuilder.append(" t:");
                    stringBuilder.append(pieceCount);
                    AppUtils.logDebug(TAG, stringBuilder.toString());
                    // The inner counts of board and inventory should add up to pieceCount.
                    // Example: t 100 with b:98->1 and i:0->0 logs a mismatch. The
                    // dragContainer.loggingEnabled flag limits the report to once.
                    if (innerBoardItemsCount + innerInventoryItemsCount != pieceCount && !dragContainer.loggingEnabled) {
                        dragContainer.loggingEnabled = true;
                        logGameEvent("game_error", "completed_mismatch", "mismatch" + stringBuilder.toString());
                        AppUtils.logError(TAG, stringBuilder.toString());
                    }
                }
            } catch (Exception e) {
                AppUtils.getExceptionMessage(e);
            }
            // More than one item on the board at completion is only reported; completion still
            // goes ahead.
            if (puzzleBoardView.getItemCount() > 1) {
                AppUtils.logDebug(TAG, "onPuzzleBoardViewCompleted - > hasMoreThanOnePiece -> " + puzzleBoardView.getItemCount());
                logGameEvent("game_error", "completed_more_pieces", "cnt: " + puzzleBoardView.getItemCount() + " " + AppUtils.getModel() + " t:" + pieceCount);
            }
            puzzleBoardView.pause();
            Bitmap puzzleImage = null;
            // The finished image is taken from the single remaining piece, and only when exactly
            // one item remains and its bitmap is not recycled. Otherwise null is passed to the
            // completion view.
            if (puzzleBoardView.getItemCount() == 1) {
                PuzzlePiece item = puzzleBoardView.getPieceAt(0);
                if (item != null && item.getImage() != null && !item.getImage().isRecycled()) {
                    puzzleImage = item.getImage();
                }
            }
            completionHolder.setVisibility(View.VISIBLE);
            completionView.showCompletionDelayed(delay, playAudioVideo, puzzleUuid, metaDataPath, puzzleImagePath, puzzleImage, coinAward, starAward, puzzleBoardView.getGamePlayDuration() / 1000, pieceCount, rotationEnabled);
            logGameFinish();
            // Marks progress as handled so saveProgress in onDestroy does not write a paused
            // record for a finished puzzle.
            progressSaved = true;
            if (!AppUtils.isLowMemory()) {
                // Suggestions appear 2300 ms after the completion delay and are skipped on low
                // memory. searchPuzzles receives the current puzzle id and 25.
                nextPuzzleView.showSuggestions(delay + 2300, PuzzleListDatabase.initializeWithoutListener(this).searchPuzzles(puzzleUuid, 25), false, -1);
            }
        }
        // Runs even when the completion views are missing, so the saved board and inventory state
        // and the paused record are cleared on every completion.
        deleteActiveHistory(false);
        return true;
    }

    private void onInventoryItemCountChanged(int visibleItemCount, int hiddenItemCount) {
        // Acts only when the filters hide every remaining inventory piece: none visible and at
        // least one hidden.
        if (visibleItemCount != 0 || hiddenItemCount <= 0) {
            return;
        }
        if (inventoryCheckPending) return;
        AppUtils.logInfo(TAG, "onInventoryItemCountChanged " + visibleItemCount + " - " + hiddenItemCount);
        inventoryCheckPending = true;
        // Re-reads the live counts after 1 s, so nothing changes if the counts recover in that
        // time. The edge filter is relaxed first, and the bounding-box filter is cleared only if
        // that still leaves nothing visible.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pieceInventory != null && pieceInventory.getVisibleItemsCount() == 0 && pieceInventory.getHiddenItemsCount() > 0) {
                    if (pieceInventory.isEdgeFilterEnabled()) {
                        // Turns the edge filter off. The icon shows the plain piece when no edge
                        // pieces remain and the half-edge variant otherwise.
                        pieceInventory.setEdgeFilter(false, pieceInventory.getEdgeItemsCount() == 0);
                        if (pieceInventory.getEdgeItemsCount() == 0) {
                            edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                        } else {
                            edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_half_edge_white_48dp);
                        }
                    }
                    if (pieceInventory.hasBoundingBoxFilter() && pieceInventory.getVisibleItemsCount() == 0 && pieceInventory.getHiddenItemsCount() > 0) {
                        pieceInventory.setBoundingBoxInventoryFilter(null);
                    }
                }
                inventoryCheckPending = false;
            }
        }, 1000);
    }

    private void showTutorial(final boolean force) {
        boolean isGameTutorialSeen = PreferenceStore.getInstance(this).getBoolean("isGameTutorialSeen", false);
        boolean isZoomOnlyTutorialSeen = PreferenceStore.getInstance(this).getBoolean("isGameZoomOnlyTutorialSeen", false);
        boolean isMagicZoomOn = PreferenceStore.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
        boolean isRotatingTutorialSeen = PreferenceStore.getInstance(this).getBoolean("isGameRotatingTutorialSeen", false);
        // The full tutorial runs when it was never seen, when rotation is on and the rotation
        // tutorial was never seen, or when forced from the menu. Otherwise only a zoom tutorial
        // may run.
        if (isGameTutorialSeen && (isRotatingTutorialSeen || !rotationEnabled) && !force) {
            // Example: all tutorials seen except zoom, magic zoom on, 300 pieces and a fresh game
            // starts the zoom tutorial. The same setup with 150 pieces or a restored game starts
            // nothing.
            if (isMagicZoomOn && !isZoomOnlyTutorialSeen && pieceCount > 200 && !fromHistory) {
                tutorialView.startZoomTutorial(new PuzzleTutorialView.TutorialListener() {
                    @Override
                    public void onSkip() {
                        PreferenceStore.getInstance(PuzzlePlayActivity.this).putString("isGameZoomOnlyTutorialSeen", "true");
                        showPuzzleHint(force);
                    }

                    @Override
                    public void onFinish() {
                        PreferenceStore.getInstance(PuzzlePlayActivity.this).putString("isGameZoomOnlyTutorialSeen", "true");
                        showPuzzleHint(force);
                    }
                });
            }
        } else {
            // The first argument is true on a first-ever run or a forced replay. Both skip and
            // finish record the tutorial as seen and then offer the preview hint.
            tutorialView.startTutorial(!isGameTutorialSeen || force, rotationEnabled, new PuzzleTutorialView.TutorialListener() {
                @Override
                public void onSkip() {
                    PreferenceStore.getInstance(PuzzlePlayActivity.this).putString("isGameTutorialSeen", "true");
                    if (rotationEnabled) {
                        PreferenceStore.getInstance(PuzzlePlayActivity.this).putString("isGameRotatingTutorialSeen", "true");
                    }
                    showPuzzleHint(force);
                }

                @Override
                public void onFinish() {
                    PreferenceStore.getInstance(PuzzlePlayActivity.this).putString("isGameTutorialSeen", "true");
                    if (rotationEnabled) {
                        PreferenceStore.getInstance(PuzzlePlayActivity.this).putString("isGameRotatingTutorialSeen", "true");
                    }
                    showPuzzleHint(force);
                }
            });
        }

    }

    private void showPuzzleHint(boolean forcePreviewHint) {
        try {
            boolean isPuzzlePreviewHintSeen = PreferenceStore.getInstance(this).getBoolean("isPuzzlePreviewHintSeen", false);
            // A forced replay from the menu never shows the hint. Otherwise it is shown once, and
            // the flag is stored before the bubble appears.
            if (forcePreviewHint || isPuzzlePreviewHintSeen) {
                return;
            }
            PreferenceStore.getInstance(this).putString("isPuzzlePreviewHintSeen", "true");
            // The bubble points at the options menu button, where the preview action lives.
            speechBubble.showBubble(R.string.show_puzzle_preview, 112, 78, optionsMenuButton, 8, 1, 1000, 5500, true, true,
                    R.drawable.speech_bubble_right);
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }
    private void saveProgress() {
        try {
            // Does nothing after completion, with an empty board, or with one item or less in
            // total.
            if(!progressSaved){
                if (puzzleBoardView.getItemCount() <= 0 || (puzzleBoardView.getItemCount() + pieceInventory.getAllItemsCount() <= 1)) {
                    return;
                }
                // When no matching paused record exists and the board or inventory reports unsaved
                // changes, a pause save is forced. Each log line records the counts and flags
                // around that attempt.
                if (PuzzleListDatabase.initializeWithoutListener(this).isPausedWith(puzzleUuid, metaDataPath, rotationEnabled)) {
                    /* puzzle progress data is available for this puzzle */
                    AppUtils.logInfo(TAG, "We are good! game progress is saved!");
                } else {
                    AppUtils.logDebug(TAG, "Progress is NOT saved! b: " + puzzleBoardView.getItemCount() + ", " + puzzleBoardView.hasDroppedPiece() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.needsStateSave());
                    if (puzzleBoardView.hasDroppedPiece() || pieceInventory.needsStateSave()) {
                        onBoardSaveRequest(true);
                    }
                    if (PuzzleListDatabase.initializeWithoutListener(this).isPausedWith(puzzleUuid, metaDataPath, rotationEnabled)) {
                        AppUtils.logDebug(TAG, "Progress data is NOW available");
                    } else {
                        AppUtils.logDebug(TAG, "Progress data is NOT available");
                    }
                    AppUtils.logDebug(TAG, "Progress is NOT saved! b: " + puzzleBoardView.getItemCount() + ", " + puzzleBoardView.hasDroppedPiece() + " i: " + pieceInventory.getAllItemsCount() + ", " + pieceInventory.needsStateSave());
                }
            }
        }catch (Exception e){
            // Any exception is caught and printed, including one from views that were never found
            // because buildUI did not run.
            e.printStackTrace();
        }
    }
    private void deleteActiveHistory(boolean purgeHistoryEntry) {
        if (puzzleBoardView != null && pieceInventory != null) {
            AppUtils.logDebug(TAG, "deleteActiveHistory -> " + purgeHistoryEntry);
            // Clears the inventory and board saved state before removing the paused entry.
            // purgeHistoryEntry is passed through as the last argument to removeFromPaused.
            pieceInventory.clearSavedState();
            puzzleBoardView.deleteSavedState();
            PuzzleListDatabase.initializeWithoutListener(this).removeFromPaused(puzzleUuid, metaDataPath, rotationEnabled, false, purgeHistoryEntry);
        }
    }
    private void saveActiveHistory(boolean pauseRequest) {
        long start = new Date().getTime();
        if (puzzleBoardView != null && pieceInventory != null) {
            // Both views write their state first. A paused record is added only when at least one
            // of them reports saved state.
            pieceInventory.saveCurrentState();
            puzzleBoardView.saveCurrentState();
            if (puzzleBoardView.hasSavedState() || pieceInventory.hasSavedStateFile()) {
                try {
                    int piecesLeft = puzzleBoardView.getItemCount() + pieceInventory.getAllItemsCount();
                    int savePercent = 0;
                    // The percent is (pieceCount − piecesLeft − 1) × 100 / pieceCount, clamped to
                    // 1–99. Example: 100 pieces with 40 items left gives 59. A fresh 100 with 100
                    // left gives max(−1, 0) = 0, which becomes 1. If piecesLeft exceeds pieceCount
                    // or pieceCount is 0, the percent stays 0.
                    if (pieceCount > 0 && piecesLeft <= pieceCount) {
                        savePercent = (int) (Math.max(pieceCount - piecesLeft - 1, 0) * 100.0f * 1.0f / pieceCount * 1.0f);
                        if (savePercent > 99) {
                            savePercent = 99;
                        }
                        if (savePercent < 1) {
                            savePercent = 1;
                        }
                    }
                    // The record is built from the launch JSON. If none is produced, or an
                    // exception is thrown, the saved state is deleted, but only on pause requests.
                    StoreItem savedRecord = StoreItem.fromCutData(puzzleItem, true, rotationEnabled, metaDataPath, savePercent);
                    if (savedRecord != null) {
                        PuzzleListDatabase.initializeWithoutListener(this)
                                .addToPaused(savedRecord, pauseRequest);
                    } else {
                        AppUtils.logDebug(TAG, "saveActiveHistory -> deleteActiveHistory -> NoPuzzleListSectionItem");
                        if (pauseRequest) {
                            deleteActiveHistory(true);
                        }
                    }
                } catch (Exception ex) {
                    AppUtils.getExceptionMessage(ex);
                    if (pauseRequest) {
                        deleteActiveHistory(false);
                    }
                }
            } else {
                AppUtils.logDebug(TAG, "saveActiveHistory -> deleteActiveHistory -> NoSavedState");
                if (pauseRequest) {
                    deleteActiveHistory(true);
                }
            }
        }
        AppUtils.logInfo(TAG, "saveActiveHistory -> " + String.valueOf(new Date().getTime() - start));
    }

    private void onZoomChanged(float scale, int x, int y, boolean playingAnimation) {
        // The drag container is updated on every call, before the magic zoom check.
        dragContainer.setScaleAndOffset(scale, x, y);
        if (!magicZoomOn) {return;}
        // Compares against the last applied state, which changes only when the filter is applied.
        // Small moves therefore add up until together they cross a threshold.
        if (zoomScale != scale || zoomX != x || zoomY != y) {
            float scaleDelta = Math.abs(zoomScale - scale);
            float xDelta = Math.abs(zoomX - x);
            float yDelta = Math.abs(zoomY - y);
            if (panThreshold == 0) {
                // On Android 7.0 and 7.1 the pan threshold is 10 dp and the filter delay 1500 ms;
                // elsewhere they are 5 dp and 500 ms.
                panThreshold = AppUtils.dpToPx(PuzzlePlayActivity.this, Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 ? 10 : 5);
            }
            if(filterDelay==0){
                filterDelay = (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1? 1500:500);
            }
            // Example: last scale 1.0 and new scale 1.1, with a 3 px pan against a 15 px
            // threshold, is not a change, and the filter stays as it was.
            boolean changed = (xDelta > panThreshold || yDelta > panThreshold || scaleDelta > 0.15);
            if (changed) {
                AppUtils.logInfo(TAG, "onZoomableLayoutScaleChanged -> " + String.valueOf(scale) + " " + x + " " + y + " " + playingAnimation);
                long now = new Date().getTime();
                boolean filterDue = now - lastFilterTime > filterDelay;
                // Applies the filter no more than once per filterDelay, except while an animation
                // plays. A skipped update does not store the new values, so the next callback
                // tries again.
                if (filterDue || playingAnimation) {
                    lastFilterTime = now;
                    zoomScale = scale;
                    zoomX = x;
                    zoomY = y;
                    if (pieceInventory != null && scale != 0) {
                        if (pieceInventory.isEdgeFilterEnabled()) {
                            edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
                        } else {
                            edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
                        }
                        Rect puzzlePiecesBoundingBox = new Rect();
                        // The visible board region runs from the pan offset to the offset plus the
                        // layout size divided by scale. Example: x 300, width 1080 and scale 2
                        // give right 840.
                        puzzlePiecesBoundingBox.set(x, y, (int) (x + zoomableLayout.getWidth() / scale), (int) (y + zoomableLayout.getHeight() / scale));
                        pieceInventory.setBoundingBoxInventoryFilter(puzzlePiecesBoundingBox);
                    }
                    lastFilterTime = now;
                } else {
                    AppUtils.logInfo(TAG, "Skipped BoundingBoxFilter!!");
                }
            }
            // Updated whenever any zoom value differs, even below the threshold. It is still
            // skipped entirely while magic zoom is off, because of the early return above.
            if (previewWindow != null) {
                Rect puzzleBoardViewBoundingBox = computeZoomRect(x, y, scale);
                previewWindow.setZoomBoundingBox(puzzleBoardViewBoundingBox);
            }
        }
    }
    private Rect computeZoomRect(int panX, int panY, float scale) {
        Rect bb = new Rect();
        try {
            // Rounds rather than truncates, unlike the filter rect. If an exception is thrown, for
            // example with no zoomable layout, the empty rect is returned.
            bb.set(panX, panY, Math.round(panX + zoomableLayout.getWidth() / scale), Math.round(panY + zoomableLayout.getHeight() / scale));
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
        return bb;
    }

    private boolean checkAlreadyCompleted() {
        if (puzzleBoardView != null && pieceInventory != null) {
            // Only a restored game whose board reports a completion candidate is checked. It
            // completes after 1000 ms without audio or video, and a true result stops the normal
            // start sequence in buildUI.
            if (fromHistory && puzzleBoardView.isCompletionCandidate()) {
                boolean completed = onBoardCompleted(1000, false);
                if (completed) {
                    logGameEvent("game_error", "puzzle_loaded", "loaded_already_completed");
                }
                return completed;
            }
        }
        return false;
    }

        /*
        build ui views and controls
         */
    @SuppressLint("ClickableViewAccessibility")
    private void buildUI(final Bundle bundle) {
        AppUtils.logDebug(TAG, "buildUI");
        // Without launch extras there is no puzzle to build, so the activity closes.
        if (bundle == null) {
            finish();
            return;
        }
        try {
            adManager = AdManager.getInstance(this);
            edgeFilterButton = (CompositeButton) findViewById(R.id.btnEdgeFilter);
            zoomableLayout = (ZoomableLayout) findViewById(R.id.zoomableLayout);
            puzzleBoardView = (PuzzleBoardView) findViewById(R.id.puzzleBoardView);
            optionsMenuButton = (CompositeButton) findViewById(R.id.btnOptionsMenu);
            homeMenuButton = (CompositeButton) findViewById(R.id.btnHomeMenu);
            btnPanLock = (CompositeButton) findViewById(R.id.btnPanLock);
            pieceInventory = (PuzzlePieceInventory) findViewById(R.id.pieceInventory);
            previewWindow = (PuzzlePreviewWindow) findViewById(R.id.pnlPreviewHolder);
            completionView = (PuzzleCompletionView) findViewById(R.id.completionView);
            completionHolder = (RelativeLayout) findViewById(R.id.pnlCompletionViewHolder);
            nextPuzzleView = (NextPuzzleToPlayView) findViewById(R.id.nextPuzzleToPlayView);
            adBannerHolder = (RelativeLayout) findViewById(R.id.adViewBannerHolder);
            adNativeHolder = (RelativeLayout) findViewById(R.id.adViewNativeHolder);
            toastHolder = (FrameLayout) findViewById(R.id.pnlCustomToastHolder);
            toastLabel = (LabelView) findViewById(R.id.lblToastMessage);
            tutorialView = (PuzzleTutorialView) findViewById(R.id.puzzleTutorialView);
            speechBubble = (SpeechBubbleView) findViewById(R.id.speechBubbleBoardView);
            imageInfoPanel = (RelativeLayout) findViewById(R.id.pnlImageInformation);
            imageDescLabel = (LabelView)findViewById(R.id.txtImageDesc);
            imageArtistLabel = (LabelView)findViewById(R.id.txtImageArtist);
            // Both menu fragments go into the same holder, each in its own transaction.
            optionsMenuFragment = CommonSettingsMenuFragment.newInstance(super.getDialogOptions());
            gameOptionsFragment = GameOptionsFragment.newInstance(super.getDialogOptions());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.optionsMenuFragmentHolder, optionsMenuFragment);
            transaction.commit();
            FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
            transaction2.add(R.id.optionsMenuFragmentHolder, gameOptionsFragment);
            transaction2.commit();
            puzzleItem = bundle.getString("puzzleItem", "");
            fromHistory = bundle.getBoolean("fromHistory", false);
            rotationEnabled = bundle.getBoolean("rotationEnabled", false);
            puzzleUuid = bundle.getString("puzzleUUID", "");
            metaDataPath = bundle.getString("metaDataPath", "");
            puzzleImagePath = bundle.getString("puzzleImagePath", "");
            coinAward = bundle.getInt("puzzleCoinAward", 0);
            starAward = bundle.getInt("puzzleStarAward", 0);
            // getContentSize may return {0, 0}, which is passed on to getPuzzleLayout as is.
            final int[] layout = AppUtils.getPuzzleLayout(this, getContentSize());
            final Rect puzzleRect = computeBoardRect(layout);
            final Rect fullRect = getFullBoardRect(layout);
            // The info panel is visible during loading, and hideLoading hides it again.
            showImageInfo(puzzleItem);
            previewWindow.setBaseBoundsAndListener(puzzleRect, new PuzzlePreviewWindow.CloseListener() {
                @Override
                public void onClose() {
                    closePreviewAndMenus();
                }
            });
            // The board and inventory share the drag container found in showLoading and receive
            // the same cut and image paths. Only the board gets the two rects.
            puzzleBoardView.init(dragContainer, metaDataPath, puzzleImagePath, puzzleUuid, fullRect, puzzleRect, rotationEnabled);
            pieceInventory.init(dragContainer, metaDataPath, puzzleImagePath, puzzleUuid, rotationEnabled, new InventoryAdapter.InventoryCountListener() {
                @Override
                public void onCountChanged(int visibleItemCount, int hiddenItemCount) {
                    onInventoryItemCountChanged(visibleItemCount, hiddenItemCount);
                }
            });
            magicZoomOn = PreferenceStore.getInstance(this).getBoolean("isInGameMagicZoomOn", true);
            zoomableLayout.setOnScaleChangedListener(new ZoomableLayout.OnScaleChangedListener() {
                @Override
                public void onScaleChanged(float scale, int panX, int panY, boolean playingAnimation) {
                    try {
                        onZoomChanged(scale, panX, panY, playingAnimation);
                    }catch (Exception e){
                        AppUtils.getExceptionMessage(e);
                    }
                }
                @Override
                public void onScaleFinished() {
                    try {
                        updatePanLockIcon();
                    }catch (Exception e){
                        AppUtils.getExceptionMessage(e);
                    }
                }
            });
            puzzleBoardView.setOnPuzzleBoardCompleteListener(new PuzzleBoardView.PuzzleBoardCompleteListener() {
                @Override
                public void onBoardComplete() {
                    onBoardCompleted(0, true);
                }
            });
            puzzleBoardView.setOnPuzzleBoardSaveRequestListener(new PuzzleBoardView.PuzzleBoardSaveRequestListener() {
                @Override
                public void onSaveRequested() {
                    onBoardSaveRequest(false);
                }
            });
            // A piece whose drag ended with no owner goes back into the inventory, unless the
            // board already holds it, so it is never in both places.
            pieceInventory.setOnItemDragEndWithNoOwnerListener(new PuzzlePieceInventory.PieceDragEndListener() {
                @Override
                public void onItemDragEnd(int index, PuzzlePiece item, boolean correctTarget, boolean includeRotationCheck) {
                    if (puzzleBoardView != null) {
                        if (!puzzleBoardView.containsPiece(item)) {
                            if (pieceInventory != null) {
                                pieceInventory.insertPiece(index, item, correctTarget, includeRotationCheck);
                                AppUtils.logDebug(TAG, "setOnItemDragEndWithNoOwnerListener addItem 1");
                            }
                        } else {
                            AppUtils.logDebug(TAG, "This item is already available on the board ..");
                        }
                    } else if (pieceInventory != null) {
                        pieceInventory.insertPiece(index, item, correctTarget, includeRotationCheck);
                        AppUtils.logDebug(TAG, "setOnItemDragEndWithNoOwnerListener addItem 2");
                    }
                }
            });
            // A left swipe on an inventory row starts dragging the piece under the finger.
            // getBounds reports the board's rect in screen coordinates.
            pieceInventory.setOnTouchListener(new SwipeDismissTouchListener(this, SwipeDismissTouchListener.SwipeDirection.LEFT, new SwipeDismissTouchListener.SwipeCallback() {

                @Override
                public RectF getBounds() {
                    RectF boardBounds;
                    if (puzzleBoardView != null) {
                        int[] xy = new int[2];
                        puzzleBoardView.getLocationOnScreen(xy);
                        boardBounds = new RectF(xy[0], xy[1], xy[0] + puzzleBoardView.getWidth(), xy[1] + puzzleBoardView.getHeight());
                    } else {
                        boardBounds = new RectF();
                    }
                    return boardBounds;
                }

                @Override
                public InventoryViewHolder findHolder(MotionEvent event) {
                    if (pieceInventory != null) {
                        return pieceInventory.findViewHolderUnder(event.getX(), event.getY());
                    } else {
                        return null;
                    }
                }

                @Override
                public void onSwipe(final InventoryViewHolder holder) {
                    if (holder != null && pieceInventory != null) {
                        holder.startDrag(holder.itemView);
                    }
                }
            }));
            backgroundDialog = new BackgroundDialog(this, new BackgroundDialog.BackgroundListener() {
                @Override
                public void onBackgroundSelected(BackgroundItem backgroundItem) {
                    if (backgroundItem != null) {
                        applyBackgroundTheme(backgroundItem);
                    }
                }
            });
            // Applies the stored background at start, before the user opens the background dialog.
            BackgroundItem activeBackground = backgroundDialog.getSelectedBackground();
            if (puzzleBoardView != null && pieceInventory != null) {
                puzzleBoardView.setBoardBackgroundImage(activeBackground.getBoardImage());
                pieceInventory.setInventoryBackgroundImage(activeBackground.getInventoryImage());
            }
            musicDialog = new MusicAndSoundDialog(this, new MusicAndSoundDialog.MusicSoundDialogListener() {
                @Override
                public void onMusicSelected(String songName) {
                    if (songName != null) {
                        setBackgroundMusic(songName);
                    }
                }
                @Override
                public void onMusicToggled() {
                    updateBackgroundMusic();
                }
            });
            optionsMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsMenuClicked();
                }
            });
            homeMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onHomeMenuClicked();
                    }catch (Exception e){
                        AppUtils.getExceptionMessage(e);
                    }
                }
            });
            btnPanLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onPanLockClicked();
                    }catch (Exception e){
                        AppUtils.getExceptionMessage(e);
                    }
                }
            });
            edgeFilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleEdgeFilter();
                }
            });
            buildPuzzlePieces(fullRect, puzzleRect, new ResultCallback() {
                @Override
                public void onResult(Object response) {
                    // Runs on the UI thread. An exception from the build closes the activity.
                    if (response instanceof Exception) {
                        AppUtils.getExceptionMessage((Exception) response);
                        finish();
                        return;
                    }
                    boolean pass = (Boolean) response;
                    // The start sequence runs only for a puzzle that is not already complete:
                    // board fade, tutorial, start event, ads, then the piece-size log 500 ms
                    // later.
                    if (pass) {
                        AppUtils.logInfo(TAG, "buildPuzzlePieces callback");
                        hideLoading();
                        if (!checkAlreadyCompleted()) {
                            fadeOutBoard(1200);
                            showTutorial(false);
                            logGameStart();
                            loadBannerOrNativeAd();
                            showInterstitialAd();
                            clearAdListener();
                            logPieceSizes();
                        }
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
            // Any exception while wiring the views closes the activity.
            finish();
        }
    }

    private void clearAdListener() {
        if (adManager != null) {
            // Calls loadVideoAd with a null listener.
            adManager.loadVideoAd((AdManager.VideoLoadListener) null);
        }
    }

    private void showInterstitialAd() {
        try {
            // Ads are requested only while isRemoteReady returns false, and an interstitial only
            // when the ad manager reports one is due.
            if (!PuzzleListDatabase.initializeWithoutListener(this).isRemoteReady()) {
                if (adManager != null
                        && adManager.isInterstitialDue()) {
                    adManager.loadInterstitial();
                }
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    private void loadBannerOrNativeAd() {
        try {
            if (!PuzzleListDatabase.initializeWithoutListener(this).isRemoteReady()) {
                // Banner takes priority over native. Only one of the two holders is made visible,
                // and the preference useOwnBannerWaterfall picks between the two banner calls.
                if (adManager != null && adManager.isBannerReady()) {
                    adBannerHolder.setVisibility(View.VISIBLE);
                    adNativeHolder.setVisibility(View.GONE);
                    String adMobBannerAdUnitId = PreferenceStore.getInstance(this).getString("adMobBannerAdUnitId", "YOUR_ADMOB_BANNER_AD_UNIT_ID");
                    if (!PreferenceStore.getInstance(this).getBoolean("useOwnBannerWaterfall", false)) {
                        adManager.showAdMobBanner(this, adBannerHolder, adMobBannerAdUnitId);
                    } else {
                        adManager.showBanner(this, adBannerHolder);
                    }
                } else if (adManager != null && adManager.isNativeReady()) {
                    adBannerHolder.setVisibility(View.GONE);
                    adNativeHolder.setVisibility(View.VISIBLE);
                    String adMobNativeAdUnitId = PreferenceStore.getInstance(this).getString("adMobNativeAdUnitId", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");
                    adManager.showNativeAd(this, adNativeHolder, adMobNativeAdUnitId);
                }
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    /*
    build and add puzzle pieces into board or inventory
    */
    private void buildPuzzlePieces(final Rect fullRect, final Rect puzzleRect, final ResultCallback callback) {
        AppUtils.logDebug(TAG, "buildPuzzlePieces");
        // Piece loading runs off the UI thread. Only an exception is reported from here, and it is
        // posted back through runOnUiThread, so callers must handle an Exception result.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doBuildPuzzlePieces(fullRect, puzzleRect, callback);
                } catch (final Exception e) {
                    if (callback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(e);
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }

    public static boolean hasSavedProgress(Context context, String metaDataPath, boolean isRotationEnabled, String puzzleUuid) {
        // True when either the board or the inventory has saved state for this cut, rotation mode
        // and puzzle id.
        return PuzzleBoardView.hasSavedStateFor(context, metaDataPath, isRotationEnabled, puzzleUuid) ||
                PuzzlePieceInventory.hasSavedState(context, metaDataPath, isRotationEnabled, puzzleUuid);
    }

    public static void clearSavedProgress(Context context, String cutPath, boolean rotatesOn, String puzzleID) {
        // Deletes both saved state files and then removes the paused entry with the purge flag set
        // to true.
        PuzzleBoardView.deleteSavedStateFor(context, cutPath, rotatesOn, puzzleID);
        PuzzlePieceInventory.clearStateFile(context, cutPath, rotatesOn, puzzleID);
        PuzzleListDatabase.initializeWithoutListener(context)
                .removeFromPaused(puzzleID, cutPath, rotatesOn, false, true);
    }

    private void doBuildPuzzlePieces(final Rect fullRect, final Rect puzzleRect, final ResultCallback callback) {
        // Start trace
        Trace myTrace = FirebasePerformance.startTrace(TAG + "->doBuildPuzzlePieces");
        // Empty cut or image paths throw here. The exception reaches the build callback, which
        // closes the activity.
        if (metaDataPath.length() <= 0 || puzzleImagePath.length() <= 0) {
            IllegalArgumentException e = new IllegalArgumentException();
            myTrace.stop();
            throw e;
        }
        // The launch extra is overridden: any saved board or inventory state makes this a restored
        // game.
        boolean hasState = pieceInventory.hasSavedStateFile() || puzzleBoardView.hasSavedState();
        if (hasState) {
            fromHistory = true;
        } else {
            fromHistory = false;
        }
        if (!fromHistory) {
            // A fresh game first clears any leftover saved state and paused entry.
            deleteActiveHistory(false);
        }
        // Restored games load pieces with the rotation argument false. Only fresh games pass
        // rotationEnabled.
        ArrayList<PuzzlePiece> items = PuzzlePieceUtils.load(this, metaDataPath, puzzleImagePath, fullRect, puzzleRect, true, (fromHistory ? false : rotationEnabled));
        /* total piece count */
        pieceCount = items.size();
        // Each loadingInProgress check lets the thread give up after a slow step if onDestroy has
        // cleared the flag.
        if (!loadingInProgress) {
            myTrace.stop();
            return;
        }
        if (fromHistory) {
            // Runs before restoreSavedPieces, because a passing check rewrites both saved states
            // that the restore then reads. fullRect is passed as the rect.
            runSanityCheck(items, fullRect, rotationEnabled);
            int[] inventoryResult = pieceInventory.restoreSavedPieces(items, this);
            if (!loadingInProgress) {
                myTrace.stop();
                return;
            }
            int[] boardResult = puzzleBoardView.loadSavedState(items);
            // Index 0 of each result is summed as the total and index 1 as the loaded count.
            int totalCount = inventoryResult[0] + boardResult[0];
            int loadedCount = inventoryResult[1] + boardResult[1];
            if (!loadingInProgress) {
                myTrace.stop();
                return;
            }
            // A restore that finds nothing deletes the history and falls through to the fresh deal
            // below.
            if (totalCount < 1) {
                AppUtils.logDebug(TAG, "doBuildPuzzlePieces load from history request but no history found!");
                deleteActiveHistory(false);
            } else {
                /* validate loaded items count */
                StringBuilder result = new StringBuilder();
                result.append(pieceCount);
                result.append("-");
                result.append(loadedCount);
                result.append("(i:");
                result.append(inventoryResult[1]);
                result.append(",b:");
                result.append(boardResult[1]);
                result.append(")");
                // Too few loaded: each piece missing from both the board and the inventory is
                // inserted at the front of the inventory. Example log: "100-97(i:40,b:57)+3".
                if (loadedCount < pieceCount) {
                    int errorCount = 0;
                    for (PuzzlePiece item : items) {
                        if (!puzzleBoardView.containsPiece(item) && !pieceInventory.containsPiece(item)) {
                            errorCount++;
                            pieceInventory.insertPiece(0, item, true, false);
                        }
                    }
                    result.append("+");
                    result.append(errorCount);
                    AppUtils.logDebug(TAG, "Inner pieces less than total " + result.toString());
                    logGameEvent("game_error", "loaded_less_pieces", result.toString());
                } else if (loadedCount > pieceCount) {
                    int errorCount = 0;
                    // Too many loaded: visible inventory items are walked from the end, so
                    // removing one does not shift the indices still to visit. Items that also sit
                    // on the board are removed.
                    for (int n = pieceInventory.getVisibleItemsCount() - 1; n >= 0; n--) {
                        PuzzlePiece item = pieceInventory.getAdapter().getPieces().get(n);
                        if (puzzleBoardView.containsPiece(item)) {
                            errorCount++;
                            pieceInventory.getAdapter().removePieceAt(n, true);
                        }
                    }
                    result.append("-");
                    result.append(errorCount);
                    AppUtils.logDebug(TAG, "Inner pieces more than total " + result.toString());
                    logGameEvent("game_error", "loaded_more_pieces", result.toString());
                }
                if (!loadingInProgress) {
                    myTrace.stop();
                    return;
                }
                if (callback != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(true);
                        }
                    });
                }
                myTrace.stop();
                return;
            }
        }
        if (!loadingInProgress) {
            myTrace.stop();
            return;
        }
        // Fresh deal: every piece goes into the inventory and the board starts empty.
        pieceInventory.setPieces(items, this);
        puzzleBoardView.setItems(new ArrayList<PuzzlePiece>());
        if (callback != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(true);
                }
            });
        }
        myTrace.stop();
    }

    public void showDialogWithCallback(final String text, final ResultCallback callback) {
        // Reposted to the UI thread when called from another thread.
        if (isMainThread()) {
            showNameDialog(text, callback);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNameDialog(text, callback);
                }
            });
        }
    }
    private void showNameDialog(final String text, final ResultCallback callback) {
        nameDialog = new ChoiceDialog(this, super.getDialogOptions(), new ChoiceDialog.ConfirmDialogListener() {
            @Override
            public void onOptionChosen(String tag) {
                // With nameDialog set, a choice only dismisses the dialog and leaves the callback
                // to onDismissed. The callback is called directly only when the field is null.
                if (nameDialog != null) {
                    nameDialog.dismiss();
                } else {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }
            }

            @Override
            public void onDismissed() {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
        nameDialog.setContent(-1, -1, -1, R.string.ok_with_space, R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);
        nameDialog.setMessage(text);
        nameDialog.prepareLayout();
        nameDialog.applyTheme();
        nameDialog.show();
    }
        /*
        cut, menu and options
         */
    private void closePreviewAndMenus() {
        // Resets the game menu's preview state, then calls showPreviewWindow, which hides the
        // window when visible and opens it otherwise.
        if (gameOptionsFragment != null) {
            gameOptionsFragment.resetPreviewState();
        }
        showPreviewWindow();
    }
    private void runSanityCheck(ArrayList<PuzzlePiece> pieces, Rect puzzleRect, boolean rotationOn) {
        try {
            JSONArray inventoryArray = pieceInventory.getRawPuzzlePiecesFromSavedState();
            JSONArray boardArray = puzzleBoardView.getRawPuzzlePiecesFromSavedState();
            // Compares the loaded pieces with the raw saved inventory and board JSON. An update is
            // attempted only when the history asks for one or the device is flagged problematic.
            PuzzleHistory puzzleSaveData = new PuzzleHistory(pieces, inventoryArray, boardArray);
            if (puzzleSaveData.isInitialized() && (puzzleSaveData.needsSanityCheck() ||
                    AppUtils.isProblematicDevice())) {
                boolean sanityCheckPassed = puzzleSaveData.update(puzzleRect.width(), puzzleRect.height(), rotationOn);
                if (sanityCheckPassed) {
                    AppUtils.logDebug(TAG, "GOOD SanityCheck");
                    JSONArray inventoryPieces = puzzleSaveData.getFirstList().toJson();
                    JSONArray boardPieces = puzzleSaveData.getSecondList().toJson();
                    if (inventoryPieces != null && boardPieces != null) {
                        // Corrected lists are written back into both saved states only when the
                        // update passed and both JSON arrays exist. Every outcome is logged as a
                        // game_error event.
                        pieceInventory.setFixedPuzzlePiecesAndSaveState(inventoryPieces);
                        puzzleBoardView.setFixedPuzzlePiecesAndSaveState(boardPieces);
                        logGameEvent("game_error", "SanityCheck", "GOOD");
                    } else {
                        AppUtils.logDebug(TAG, "BAD SanityCheck JSON");
                        logGameEvent("game_error", "SanityCheck", "BAD JSON");
                    }
                } else {
                    AppUtils.logDebug(TAG, "BAD SanityCheck");
                    logGameEvent("game_error", "SanityCheck", "BAD");
                }
            }
        } catch (Exception ex) {
            // Failures are swallowed, and the restore goes ahead with the saved state unchanged.
            AppUtils.getExceptionMessage(ex);
        }
    }

    private void applyBackgroundTheme(BackgroundItem backgroundItem) {
        if (puzzleBoardView != null && pieceInventory != null) {
            if (backgroundItem != null) {
                puzzleBoardView.setBoardBackgroundImage(backgroundItem.getBoardImage());
                pieceInventory.setInventoryBackgroundImage(backgroundItem.getInventoryImage());
                logGameEvent("game_options", "background_theme", backgroundItem.getBoardImage());
            }
        }
    }

    private void setBackgroundMusic(String songPath) {
        if (puzzleBoardView == null) return;
        // Forces the music preference on, stops the current track and restarts it 500 ms later.
        // songPath is only used for the analytics event.
        PreferenceStore.getInstance(this).putString("isInGameBackgroundMusicOn", String.valueOf(true));
        puzzleBoardView.stopBackgroundMusic();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                puzzleBoardView.startBackgroundMusic();
            }
        }, 500);
        logGameEvent("game_options", "background_music", songPath);
    }

    private void updateBackgroundMusic() {
        // Follows the stored preference, which defaults to on.
        boolean musicOn = PreferenceStore.getInstance(this).getBoolean("isInGameBackgroundMusicOn", true);
        if (musicOn) {
            puzzleBoardView.startBackgroundMusic();
        } else {
            puzzleBoardView.stopBackgroundMusic();
        }
    }

    private void showMusicMenu() {
        if (musicDialog != null) {
            musicDialog.show();
        }
    }

    private void toggleGhostImage() {
        try {
            if (puzzleBoardView == null) {
                return;
            }
            // Toggles the ghost image: an existing preview bitmap is hidden immediately. Otherwise
            // it is shown at the saved alpha, and an alpha dialog opens for 2500 ms.
            if (puzzleBoardView.hasPreviewBitmap()) {
                puzzleBoardView.hidePreview(0);
            } else {
                int alpha = GhostImageAlphaDialog.getSavedAlpha(this);
                // Scale 2 is used on devices with more than 256 of memory by hasMemoryAbove, and 3
                // otherwise.
                int scale = AppUtils.hasMemoryAbove(256) ? 2 : 3;
                puzzleBoardView.showPreview(alpha, scale);
                new GhostImageAlphaDialog(this, 2500, new GhostImageAlphaDialog.OnAlphaChangedListener() {
                    @Override
                    public void onAlphaChanged(int alpha) {
                        // Alpha values are applied only in the range 1–255, and only while the
                        // board still exists.
                        if (alpha > 0 && alpha < 256 && puzzleBoardView != null) {
                            puzzleBoardView.setBackgroundPreviewAlpha(alpha);
                        }
                    }
                }).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPreviewWindow() {
        try {
            if (puzzleBoardView == null || previewWindow == null) {
                return;
            }
            if (previewWindow.getVisibility() == View.GONE) {
                // The divider is 100 over the saved scale. Example: a saved 50 gives 2.0. The
                // bitmap is created once at factor 5 and reused on later openings.
                float divider = 100f / ImageSizeSelectorDialog.loadSavedScale(this);
                if (!previewWindow.isImageLoaded()) {
                    Bitmap fullImage = puzzleBoardView.createPreviewBitmap(5);
                    previewWindow.setPreviewImage(fullImage, 5, divider);
                }
                previewWindow.restore();
                // The indicator uses the last applied zoom state, not the live layout.
                Rect positionIndicator = computeZoomRect(zoomX, zoomY, zoomScale);
                previewWindow.setZoomBoundingBox(positionIndicator);
                new ImageSizeSelectorDialog(this, 2500, new ImageSizeSelectorDialog.SizeChangeListener() {
                    @Override
                    public void onScaleChanged(int scale) {
                        if (scale > 0 && previewWindow != null) {
                            previewWindow.setImageScale(5, 100f / scale);
                        }
                    }
                }).show();
            } else {
                previewWindow.hide();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showBackgroundMenu() {
        if (backgroundDialog != null) {
            backgroundDialog.show();
        }
    }

    private void scatterPieces() {
        if (puzzleBoardView != null && pieceInventory != null) {
            // Only visible inventory pieces move onto the board, inside the current zoom area.
            // Pieces hidden by the filters stay in the inventory.
            ArrayList<PuzzlePiece> items = pieceInventory.removeVisibleItems();
            puzzleBoardView.importPieces(items, zoomableLayout.getArea());
        }
    }

    private void autoPlayPieces() {
        if (puzzleBoardView != null && pieceInventory != null) {
            final ArrayList<PuzzlePiece> items = pieceInventory.removeVisibleItems();
            puzzleBoardView.importPieces(items, zoomableLayout.getArea());
            // After the visible pieces are moved, autoShuffle runs on a new thread with the UI
            // handler.
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        puzzleBoardView.autoShuffle(handler, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }
    }

    private void toggleMagicZoom() {
        if (!magicZoomOn) {
            magicZoomOn = true;
            showToastResourceForDuration(R.string.magic_zoom_enabled, 7500);
        } else {
            magicZoomOn = false;
            // Disabling clears the inventory filter at once. Enabling applies no filter until the
            // next zoom change that passes the thresholds in onZoomChanged.
            if (pieceInventory != null) {
                pieceInventory.setBoundingBoxInventoryFilter(null);
            }
            showToastResource(R.string.magic_zoom_disabled);
        }
        logGameEvent("game_options", "magic_zoom", String.valueOf(magicZoomOn));
    }

    private void sweepPieces() {
        if (puzzleBoardView != null && pieceInventory != null) {
            puzzleBoardView.returnPiecesToInventory(new ResultCallback() {
                @Override
                public void onResult(Object response) {
                    // Only an ArrayList result is imported. The inventory is then filtered to the
                    // current zoom area.
                    if (response == null || !(response instanceof ArrayList)) {
                        return;
                    }
                    pieceInventory.importPieces((ArrayList) response);
                    pieceInventory.setBoundingBoxInventoryFilter(zoomableLayout.getArea());
                }
            }, false);
        }
    }

    private void toggleEdgeFilter() {
        if (pieceInventory != null) {
            AppUtils.logInfo(TAG, "doMenuEdgeFilterToggle -> current state: " + pieceInventory.isEdgeFilterEnabled());
            // The edge filter is turned on only while edge pieces remain in the inventory;
            // otherwise a click does nothing.
            if (pieceInventory.isEdgeFilterEnabled()) {
                pieceInventory.setEdgeFilter(false, true);
                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_white_48dp);
            } else if (pieceInventory.getEdgeItemsCount() > 0) {
                pieceInventory.setEdgeFilter(true, true);
                edgeFilterButton.setImageDrawableResource(R.drawable.ic_extension_edge_white_48dp);
            }
        }
    }

    private void setPanLockState(boolean enabled) {
        if (zoomableLayout != null) {
            zoomableLayout.setPanLockState(enabled);
        }
    }

    private void logPieceSizes() {
        try {
            // Runs 500 ms after the start sequence. It examines indices 0 to last−1 of the visible
            // inventory and counts only pieces with a bound view holder, up to 10.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pieceInventory != null) {
                            StringBuilder res = new StringBuilder();
                            int last = pieceInventory.getVisibleItemsCount() - 1;
                            if (last >= 0) {
                                int count = 0;
                                for (int i = 0; i < last; i++) {
                                    if(count>=10){
                                        break;
                                    }
                                    PuzzlePiece item = pieceInventory.getAdapter().getPieces().get(i);
                                    int width = item.getWidth();
                                    int bWidth = -1;
                                    if (item.getImage() != null) {
                                        bWidth = item.getImage().getWidth();
                                    }
                                    // only pieces with a bound view holder are checked and counted
                                    RecyclerView.ViewHolder holder = pieceInventory.findViewHolderForAdapterPosition(i);
                                    if (holder != null && holder instanceof InventoryViewHolder) {
                                        int vhWidth = ((InventoryViewHolder) holder).getImage().getWidth();
                                        // A width under 20 in the piece, its bitmap or its holder
                                        // image is flagged. Only the first flagged piece sends an
                                        // analytics event; later ones are appended to the error
                                        // log line.
                                        if (width < 20 || bWidth < 20 || vhWidth < 20) {
                                            if (res.length() == 0) {
                                                res.append("i");
                                                res.append(width);
                                                res.append(" b");
                                                res.append(bWidth);
                                                res.append(" vh");
                                                res.append(vhWidth);
                                                res.append(" l");
                                                res.append(last);
                                                res.append(" ");
                                                res.append(AppUtils.getModel());
                                                res.append(" ");
                                                res.append(AppUtils.getAndroidVersion());
                                                AppUtils.logDebug(TAG, res.toString() + " id:" + item.getPieceIds());
                                                logGameEvent("game_error", "PIECE_SIZE_ERROR", res.toString());
                                            } else {
                                                res.append(" i");
                                                res.append(width);
                                                res.append(" b");
                                                res.append(bWidth);
                                                res.append(" vh");
                                                res.append(vhWidth);
                                                res.append(" l");
                                                res.append(last);
                                                res.append(" ");
                                                res.append(AppUtils.getModel());
                                                res.append(" ");
                                                res.append(AppUtils.getAndroidVersion());
                                            }
                                        }
                                        AppUtils.logInfo(TAG, "w:" + width + " bw:" + bWidth + " vhw:" + vhWidth + " l:" + last + " id:" + item.getPieceIds());
                                        count++;
                                    }
                                }
                            }
                            if (res.length() > 0) {
                                AppUtils.logError(TAG, res.toString());
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.getExceptionMessage(e);
                    }
                }
            }, 500);
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    private void logGameStart() {
        try {
            Bundle puzzlePlayStartParams = new Bundle();
            puzzlePlayStartParams.putBoolean("history", fromHistory);
            puzzlePlayStartParams.putBoolean("rotating", rotationEnabled);
            puzzlePlayStartParams.putString("puzzle_id", puzzleUuid);
            puzzlePlayStartParams.putString("puzzle_cut", metaDataPath);
            puzzlePlayStartParams.putInt("piece_count", pieceCount);
            puzzlePlayStartParams.putInt("award_coins", coinAward);
            puzzlePlayStartParams.putInt("award_stars", starAward);
            puzzlePlayStartParams.putBoolean("reward_booster", PreferenceStore.getInstance(this).getBoolean("hasActiveRewardBooster", false));
            AppUtils.logAnalyticsEvent(getApplicationContext(), "game_play_start", puzzlePlayStartParams);
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    private void logGameFinish() {
        try {
            Bundle puzzlePlayFinishParams = new Bundle();
            puzzlePlayFinishParams.putBoolean("history", fromHistory);
            puzzlePlayFinishParams.putBoolean("rotating", rotationEnabled);
            puzzlePlayFinishParams.putString("puzzle_id", puzzleUuid);
            puzzlePlayFinishParams.putString("puzzle_cut", metaDataPath);
            puzzlePlayFinishParams.putInt("piece_count", pieceCount);
            puzzlePlayFinishParams.putInt("award_coins", coinAward);
            puzzlePlayFinishParams.putInt("award_stars", starAward);
            // The game duration is reported in seconds, converted from the board's millisecond
            // value.
            puzzlePlayFinishParams.putLong("game_duration", puzzleBoardView.getGamePlayDuration() / 1000);
            puzzlePlayFinishParams.putBoolean("reward_booster", PreferenceStore.getInstance(this).getBoolean("hasActiveRewardBooster", false));
            AppUtils.logAnalyticsEvent(getApplicationContext(), "game_play_finish", puzzlePlayFinishParams);
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    private void logGameEvent(String event, String key, String value) {
        // Game events are not sent on devices flagged problematic.
        if (!AppUtils.isProblematicDevice()) {
            Bundle gameEventParams = new Bundle();
            gameEventParams.putString("action", key);
            gameEventParams.putString("actionValue", value);
            AppUtils.logAnalyticsEvent(getApplicationContext(), event, gameEventParams);
        }
    }

    @Override
    public void onMenuAction(MenuAction action) {
        // Each action is compared separately, and any exception raised by an action is logged and
        // swallowed.
        try {
            if (action == MenuAction.SWEEP) {
                sweepPieces();
            }
            if (action == MenuAction.SCATTER) {
                scatterPieces();
            }
            if (action == MenuAction.AUTO_PLAY) {
                autoPlayPieces();
            }
            if (action == MenuAction.PREVIEW_IMAGE) {
                showPreviewWindow();
            }
            if (action == MenuAction.GHOST_IMAGE) {
                toggleGhostImage();
            }
            if (action == MenuAction.BACKGROUND_IMAGE) {
                showBackgroundMenu();
            }
            if (action == MenuAction.MUSIC_SOUND) {
                showMusicMenu();
            }
            if (action == MenuAction.MAGIC_ZOOM) {
                toggleMagicZoom();
            }
            if (action == MenuAction.TUTORIAL) {
                showTutorial(true);
            }
            if (action == MenuAction.SHARE) {
                if (optionsMenuFragment != null) {
                    optionsMenuFragment.shareApp();
                }
            }
            if (action == MenuAction.RATE) {
                if (optionsMenuFragment != null) {
                    optionsMenuFragment.showRateDialog(true);
                }
            }
            if (action == MenuAction.HOME) {
                if (optionsMenuFragment != null) {
                    optionsMenuFragment.goHome();
                }
            }
            if (action == MenuAction.EXIT) {
                if (optionsMenuFragment != null) {
                    optionsMenuFragment.showExitConfirm(false, true);
                }
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    @Override
    public void onMenuEvent(String message, int duration) {
        long toastDuration;
        // A duration of 1 gives a 5000 ms toast; any other value gives 4000 ms.
        if (duration == 1) {
            toastDuration = 5000;
        } else {
            toastDuration = 4000;
        }
        try {
            showToastForDuration(message, toastDuration);
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    @Override
    public void onMenuEventWithData(String message, ResultCallback callback) {
        try {
            showDialogWithCallback(message, callback);
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    private void fadeOutBoard(long fadeOutLength) {
        if (puzzleBoardView == null) {
            return;
        }
        try {
            // Shows the whole image at alpha 225 and scale 2. After fadeOutLength ms it plays the
            // fade-out sound and hides the image over 900 ms.
            puzzleBoardView.showPreview(225, 2);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (puzzleBoardView != null) {
                            playSound(0, "puzzle_background_fade_out");
                            puzzleBoardView.hidePreview(900);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, fadeOutLength);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
