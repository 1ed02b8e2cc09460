/*
 * Lists the player's past puzzles, taken from the shared PuzzleListDatabase instance, in a
 * horizontally scrolling grid that can be paged, and acts on each entry through the adapter's
 * listener callbacks. Loading starts 300 ms after creation: loadHistory either shows the empty
 * state or calls showHistory, which binds views, builds the adapter once through setupAdapter and
 * creates the new-game dialog. Save and share both run exportPuzzleImage, which downloads the
 * image first when no local copy exists and then hands it to renderAndSave. renderAndSave draws a
 * watermark and writes the result to the gallery on a worker thread. The full list lives in
 * historyItems and the current page in pageIndex, and busy blocks new save or share dialogs while
 * an export runs. Starting a new game opens NewGameDialog, then launches PuzzlePlayActivity and
 * finishes this task's activities.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.puzzle.data.HistoryEntry;
import app.puzzle.data.PuzzleListDatabase;
import app.puzzle.data.StoreItem;
import app.util.AppUtils;
import app.util.PermissionHelper;
import app.util.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.modules.ImageLoadTask;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ChoiceDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.NewGameDialog;
import tek.games.net.jigsawpuzzle.ui.components.adapters.HistoryAdapter;
import tek.games.net.jigsawpuzzle.ui.components.adapters.PuzzleHistoryListener;

/**
 * Screen that receives PuzzleHistoryListener callbacks from HistoryAdapter, one for each action on
 * a history tile. Views are found lazily and cached in fields, so loadHistory and showHistory can
 * run more than once without searching the layout again.
 */
public class PuzzleHistoryActivity extends BaseActivity implements PuzzleHistoryListener {
    private RecyclerView historyList;
    /**
     * Holds the whole history list, while the adapter only holds the page on screen; paging and
     * the count label read their totals from here.
     */
    private List<HistoryEntry> historyItems;
    private LinearLayout historyTitlePanel;
    private LinearLayout contentPanel;
    private LabelView historyTitle;
    private LabelView itemsCountLabel;
    private LabelView noHistoryLabel;
    private CompositeButton showMoreButton;
    private CompositeButton previousPageButton;
    private CompositeButton nextPageButton;

    private HistoryAdapter adapter;
    private GridLayoutManager layoutManager;
    private ChoiceDialog saveDialog;
    private ChoiceDialog shareDialog;
    private NewGameDialog newGameDialog;
    /**
     * Only the newest download is kept here, so downloadPuzzleImage cancels any earlier unfinished
     * task before it starts a new one, and onDestroy cancels the last one.
     */
    private ImageLoadTask loadTask;

    /**
     * Set when renderAndSave starts and cleared at the end of its worker thread; while set,
     * showSaveDialog and showShareDialog do nothing, so only one export runs at a time.
     */
    private boolean busy = false;
    /**
     * Zero-based index of the page shown; changePage moves it only when the target page has items.
     */
    private int pageIndex = 0;
    /**
     * Page size is 15 entries on tablets and 10 elsewhere; every paging calculation calls this
     * again instead of caching it.
     */
    private int getPageSize() {
        return AppUtils.isTablet(this) ? 15 : 10;
    }
    /**
     * Created when the activity is constructed, so its runnables run on that thread's looper,
     * which is the main thread; onDestroy removes every pending runnable.
     */
    final Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        // The super call comes first, then finish and the slide-out animation are applied; the
        // same method is also the exit path when loading fails.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports it is not ready, the layout is never set and no load is
        // scheduled.
        if (!isReady()) return;
        super.setContentView(R.layout.activity_puzzle_history);
        super.setTopBarColor(-1);
        super.setBottomBarColor(-1);
        super.setTopBarVisibility(View.VISIBLE);
        super.setBottomBarVisibility(View.INVISIBLE);
        // The load is deferred by 300 ms. setupAdapter later reads contentPanel.getHeight(), which
        // is 0 until the layout has been measured.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadHistory();
            }
        }, 300);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending runnable, both the deferred load and a pending
        // new-game launch, so neither touches a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (loadTask != null) loadTask.cancel(true);
        Glide.get(this).clearMemory();
    }

    /**
     * Loads the puzzle history items and shows them, or shows the empty state.
     */
    private void loadHistory(){
        // Without a database instance there is nothing to show, so the screen closes at once.
        if (PuzzleListDatabase.hasInstance()) {
            List<HistoryEntry> historyList = PuzzleListDatabase.getInstance().getRemotePuzzles();
            // A null list and an empty list both lead to the empty-state branch.
            if (historyList != null && historyList.size() > 0) {
                try {
                    showHistory(historyList);
                    trackEvent("puzzle_history", "open_history");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failure while building the grid closes the screen rather than leaving it
                    // partly drawn.
                    onBackPressed();
                }
            } else {
                try{
                    if (contentPanel == null){
                        contentPanel = (LinearLayout) findViewById(R.id.pnlContentHolder);
                    }
                    if (noHistoryLabel == null){
                        noHistoryLabel = (LabelView) findViewById(R.id.txtNoHistoryFound);
                    }
                    if (itemsCountLabel == null){
                        itemsCountLabel = (LabelView) findViewById(R.id.txtHistoryItemsCount);
                    }
                    if (showMoreButton == null){
                        showMoreButton = (CompositeButton) findViewById(R.id.btnShowMore);
                    }
                    // Empty state: the paging button, count label and content panel are hidden,
                    // only the no-history label shows, and the progress indicator left over from
                    // loading is turned off.
                    showMoreButton.setVisibility(View.GONE);
                    itemsCountLabel.setVisibility(View.GONE);
                    contentPanel.setVisibility(View.GONE);
                    noHistoryLabel.setVisibility(View.VISIBLE);
                    super.setProgressVisibility(View.GONE);
                }catch (Exception ex){
                    ex.printStackTrace();
                    onBackPressed();
                }
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * Updates the history list with provided items.
     * @param list List of history items to show to user.
     */
    private void showHistory(List<HistoryEntry> list){
        //cast the views from layout xml
        if (historyTitlePanel == null){
            historyTitlePanel = (LinearLayout) findViewById(R.id.pnlHistoryTitle);
        }
        if (contentPanel == null){
            contentPanel = (LinearLayout) findViewById(R.id.pnlContentHolder);
        }
        if (historyTitle == null){
            historyTitle = (LabelView) findViewById(R.id.txtHistoryTitle);
        }
        if (itemsCountLabel == null){
            itemsCountLabel = (LabelView) findViewById(R.id.txtHistoryItemsCount);
        }
        if (showMoreButton == null){
            showMoreButton = (CompositeButton) findViewById(R.id.btnShowMore);
        }
        if (previousPageButton == null){
            previousPageButton = (CompositeButton) findViewById(R.id.btnPreviousPage);
        }
        if (nextPageButton == null){
            nextPageButton = (CompositeButton) findViewById(R.id.btnNextPage);
        }
        if (historyList == null){
            historyList = (RecyclerView) findViewById(R.id.puzzleHistoryList);
        }

        //populate history items to the list
        historyItems = list;
        // Paging turns on only when the list is larger than one page and has at least five pages'
        // worth of items; on a phone that means 50 or more entries, so 30 entries are shown all
        // together with no paging.
        boolean hasShowMore = list != null && list.size() > getPageSize() && list.size() >= getPageSize() * 5;
        // Must run after historyItems is set and the views are bound, because setupAdapter reads
        // historyList and contentPanel.
        setupAdapter(list, hasShowMore);
        // Listeners are cleared and set again each call, so a repeated showHistory replaces the
        // earlier anonymous listeners.
        previousPageButton.setOnClickListener(null);
        previousPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(50, "button_click");
                showPreviousPage();
            }
        });
        nextPageButton.setOnClickListener(null);
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(50, "button_click");
                showNextPage();
            }
        });
        // The show-more button moves to page 1 like nextPageButton; changePage then hides it and
        // shows the previous and next buttons.
        showMoreButton.setOnClickListener(null);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(50, "button_click");
                showNextPage();
            }
        });
        // With paging the label shows a range, otherwise the plain item count; only show-more is
        // visible at first, so the arrow buttons appear after the first page change.
        updatePageLabel(hasShowMore);
        showMoreButton.setVisibility(hasShowMore ? View.VISIBLE : View.GONE);
        previousPageButton.setVisibility(View.GONE);
        nextPageButton.setVisibility(View.GONE);
        // The dialog has to exist before onNewGameClicked can act; openNewGame does nothing while
        // newGameDialog is null.
        setupNewGameDialog();
        super.setProgressVisibility(View.GONE);
    }

    /**
     * Updates the items count label.
     * @param addPagingInfo If true the paging text is shown instead of the items count.
     */
    private void updatePageLabel(boolean addPagingInfo){
        try{
            // An empty or null list leaves the label unchanged.
            if (historyItems != null && historyItems.size() > 0){
                int count = historyItems.size();
                int pageSize = getPageSize();
                // Worked example with pageSize 10, pageIndex 2 and 25 items: start is 21, end is
                // 30 and is clamped to 25, so XX, YY and ZZ become 21, 25 and 25.
                int start = pageIndex * pageSize + 1;
                int end = (pageIndex + 1) * pageSize;
                end = end >= count ? count : end;
                String pagingInfo = getResources().getString(R.string.puzzle_history_count_paging)
                        .replace("XX", String.valueOf(start))
                        .replace("YY", String.valueOf(end))
                        .replace("ZZ", String.valueOf(count));
                // A single entry uses its own string with no placeholder; more entries replace XX
                // in the plural string with the count.
                String singleInfo = count == 1 ?
                        getResources().getString(R.string.puzzle_history_single) :
                        getResources().getString(R.string.puzzle_history_multiple)
                                .replace("XX", String.valueOf(count));
                String label = addPagingInfo ? pagingInfo : singleInfo;
                itemsCountLabel.setText(label);
                // The shimmer is restarted on each update to draw the eye to the new text.
                itemsCountLabel.startShimmer(1, 750, 50, androidx.core.content.ContextCompat.getColor(this, R.color.colorShimmer));
            }
        }catch (Exception ex){
            AppUtils.getExceptionMessage(ex);
        }
    }

    /**
     * Built only once per activity; later calls keep the first dialog and its listener.
     */
    private void setupNewGameDialog(){
        if (newGameDialog == null){
            // onCancelled does nothing, so dismissing the dialog just leaves the history screen as
            // it is.
            newGameDialog = new NewGameDialog(this, new NewGameDialog.PuzzleReadyListener(){

                @Override
                public void onCancelled() {

                }

                @Override
                public void onPuzzleReady(StoreItem item, boolean fromHistory, boolean rotations,
                              String metaDataPath, String puzzleImage, String uuid, int coinAward, int starAward) {
                    trackEvent("puzzle_history", "new_game_open");
                    // Every setting chosen in the dialog goes to PuzzlePlayActivity as an extra,
                    // and the store item is passed as its JSON string.
                    final Intent intent = new Intent(PuzzleHistoryActivity.this, PuzzlePlayActivity.class);
                    intent.putExtra("puzzleItem", item.toJsonString());
                    intent.putExtra("fromHistory", fromHistory);
                    intent.putExtra("rotationEnabled", rotations);
                    intent.putExtra("puzzleUUID", uuid);
                    intent.putExtra("metaDataPath", metaDataPath);
                    intent.putExtra("puzzleImagePath", puzzleImage);
                    intent.putExtra("puzzleCoinAward", coinAward);
                    intent.putExtra("puzzleStarAward", starAward);
                    // The launch waits 300 ms on the main handler; finishAffinity then finishes
                    // this activity and every activity below it in the same task, so back from the
                    // game does not return here.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                            androidx.core.app.ActivityCompat.finishAffinity(PuzzleHistoryActivity.this);
                            newGameDialog.close(false);
                        }
                    }, 300);
                }
            }, getDialogOptions());
        }
    }

    /**
     * Called when user clicks on save button.
     */
    @Override
    public void onSaveClicked(final HistoryEntry item) {
        // Null entries are ignored; exceptions from building the dialog are logged and do not
        // reach the adapter.
        if (item != null) {
            try {
                showSaveDialog(item);
                trackEvent("puzzle_history", "save_request");
            } catch (Exception ex) {
                AppUtils.getExceptionMessage(ex);
            }
        }
    }

    /**
     * A new ChoiceDialog is built on each request and replaces the field, so the listener always
     * checks the field for the dialog shown most recently.
     */
    private void showSaveDialog(final HistoryEntry item){
        if (!busy) {
            saveDialog = new ChoiceDialog(this, getDialogOptions(), new ChoiceDialog.ConfirmDialogListener() {
                @Override
                public void onDismissed() {

                }

                @Override
                public void onOptionChosen(String buttonText) {
                    if (saveDialog != null) {
                        // The listener receives a button label, and the confirm choice is matched
                        // case-insensitively against "Positive"; any other label just dismisses.
                        if (buttonText.equalsIgnoreCase("Positive")) {
                            // The file name comes from the current time formatted as day, month,
                            // two-digit year and then hour, minute and second, joined by
                            // underscores and ending in "_Photo.jpg", so two saves in the same
                            // second share a name.
                            SimpleDateFormat sdfDate = new SimpleDateFormat("dd_MM_yy HH_mm_ss");
                            Date now = new Date();
                            final String fileName = sdfDate.format(now) + "_Photo.jpg";
                            // When permission is not yet granted, the helper is asked to request
                            // it with code 12345 and the dialog stays open; the user must confirm
                            // again after granting.
                            final boolean hasPermission = PermissionHelper.checkOrRequestPermission(PuzzleHistoryActivity.this, 12345);
                            if (hasPermission) {
                                saveDialog.dismiss();
                                // The save time is stored as epoch milliseconds written as a
                                // string, before the export result is known.
                                PreferenceStore.getInstance(PuzzleHistoryActivity.this).putString("last_puzzle_save_time", String.valueOf(new Date().getTime()));
                                // Passing false picks the small badge watermark; the callback
                                // treats only a Uri result as success, so null or any other type
                                // shows the failure toast.
                                exportPuzzleImage(false, item, fileName, new ResultCallback() {
                                    @Override
                                    public void onResult(Object result) {
                                        boolean isUri = result != null && result instanceof Uri;
                                        int textId = isUri ? R.string.successfully_saved : R.string.unable_to_save;
                                        showToastResourceForDuration(textId, 4000L);
                                        trackEvent("common_menu", "save_score");
                                    }
                                });
                            }
                        } else {
                            saveDialog.dismiss();
                        }
                    }
                }
            });
            // The third button's text and icon are passed as -1, while the share dialog fills the
            // third slot and leaves the fourth as -1.
            saveDialog.setContent(R.string.save_to_gallery, R.drawable.ic_save_white_48dp,
                    R.string.would_you_like_to_save_puzzle,
                    R.string.yes_sure, R.drawable.ic_check_gold_48dp, -1, -1,
                    R.string.cancel, R.drawable.ic_close_white_48dp);
            saveDialog.show();
        }
    }

    /**
     * Called when user clicks on share button.
     */
    @Override
    public void onShareClicked(final HistoryEntry item) {
        if (item != null) {
            try {
                showShareDialog(item);
                trackEvent("puzzle_history", "share_request");
            } catch (Exception ex) {
                AppUtils.getExceptionMessage(ex);
            }
        }
    }

    private void showShareDialog(final HistoryEntry item){
        // Blocked while busy, so a share cannot start during another export.
        if (!busy) {
            shareDialog = new ChoiceDialog(this, getDialogOptions(), new ChoiceDialog.ConfirmDialogListener() {
                @Override
                public void onDismissed() {

                }

                @Override
                public void onOptionChosen(String buttonText) {
                    if (shareDialog != null) {
                        // Here the permission check comes before the file name is built; a denied
                        // or pending permission leaves the dialog open.
                        if (buttonText.equalsIgnoreCase("Positive")) {
                            final boolean hasPermission = PermissionHelper.checkOrRequestPermission(PuzzleHistoryActivity.this, 12345);
                            if (hasPermission) {
                                shareDialog.dismiss();
                                SimpleDateFormat sdfDate = new SimpleDateFormat("dd_MM_yy HH_mm_ss");
                                Date now = new Date();
                                // Share files use the same time pattern with only ".jpg" appended,
                                // so their names differ from saved copies made in the same second.
                                final String fileName = sdfDate.format(now) + ".jpg";
                                // Passing true picks the score bar watermark with pieces, rotation
                                // and time.
                                exportPuzzleImage(true, item, fileName, new ResultCallback() {
                                    @Override
                                    public void onResult(Object result) {
                                        boolean isUri = result != null && result instanceof Uri;
                                        // Only a Uri is shared; null or a non-Uri result gives a
                                        // failure toast instead.
                                        if (isUri) {
                                            Uri imageUri = (Uri) result;
                                            String msgTemplate = getResources().getString(R.string.app_score_share_link);
                                            shareImage(imageUri, msgTemplate);
                                        } else {
                                            showToastResourceForDuration(R.string.unable_to_save_puzzle_score, 4000L);
                                        }
                                    }
                                });
                            }
                        } else {
                            shareDialog.dismiss();
                        }
                    }
                }
            });
            shareDialog.setContent(R.string.share_puzzle_score, R.drawable.ic_share_white_48dp,
                    R.string.would_you_like_to_share_puzzle_score,
                    R.string.share, R.drawable.ic_share_gold_48dp,
                    R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            shareDialog.show();
        }
    }

    /**
     * Called when new game button is clicked.
     */
    @Override
    public void onNewGameClicked(final HistoryEntry item) {
        // Null entries are ignored, and exceptions from building the store item or the dialog are
        // logged.
        if (item != null) {
            try {
                openNewGame(item);
            } catch (Exception ex) {
                AppUtils.getExceptionMessage(ex);
            }
        }
    }

    @Override
    public void onImageNotFound(final HistoryEntry item) {
        // Reported by the adapter when an entry's image is missing; only a toast and an analytics
        // event follow.
        showToastResourceForDuration(R.string.image_not_found, 4000L);
        trackEvent("puzzle_history", "image_not_found");
    }

    private void openNewGame(final HistoryEntry item){
        // The history entry becomes a StoreItem; a null result means nothing opens.
        StoreItem storeItem = StoreItem.fromImageSource(item, this);
        // When the image is not stored locally, it is downloaded first with the progress indicator
        // shown, and openNewGame runs again with the same entry once the download finishes.
        if (newGameDialog != null && storeItem != null && !storeItem.hasLocalImage(this)) {
            // a remote image is downloaded first, then the dialog opens for the local copy
            setProgressVisibility(View.VISIBLE);
            downloadPuzzleImage(storeItem, new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    setProgressVisibility(View.GONE);
                    // Any non-null download result triggers the retry, which reaches the dialog
                    // only if hasLocalImage then reports the file; a null result shows the error
                    // toast.
                    if (result != null) openNewGame(item);
                    else showToastResourceForDuration(R.string.unable_to_access_progress_data_1, 4000L);
                }
            });
        } else if (newGameDialog != null && storeItem != null) {
            newGameDialog.setPuzzle(storeItem);
            newGameDialog.show();
            trackEvent("puzzle_history", "new_game_request");
        }
    }

    private void showNextPage(){
        changePage(1);
    }

    private void showPreviousPage(){
        changePage(-1);
    }

    /**
     * pageStep is +1 or -1. Worked example with 25 items and page size 10: 25/10 is 2.5, its
     * ceiling is 3, so maxPages is 2 (pages 0 to 2). Stepping forward from page 2 asks getPage for
     * page 3, gets an empty list, and pageIndex stays at 2.
     */
    private void changePage(int pageStep){
        try{
            if (historyItems != null && historyItems.size() > 0){
                int pageSize = getPageSize();
                int itemsCount = historyItems.size();
                // Both values become doubles so the division keeps its fraction; integer division
                // would give 2 for 25/10 and lose the last page.
                double count = Double.valueOf(itemsCount);
                double pSize = Double.valueOf(pageSize);
                double d = count / pSize;
                int maxPages = (int) Math.ceil(d) - 1;

                List<HistoryEntry> itemList = getPage(historyItems, pageIndex + pageStep, pageSize);
                // pageIndex moves only after the target page proves non-empty, so repeated clicks
                // past either end leave it unchanged.
                if (itemList != null && itemList.size() > 0){
                    pageIndex += pageStep;
                    updateAdapter(itemList);
                    updatePageLabel(true);
                }
                // Button visibility is worked out again even when the page did not move, fading
                // the arrows in or out to match the first and last page.
                if (pageIndex == 0){
                    setViewVisibility(previousPageButton, View.GONE);
                } else {
                    setViewVisibility(previousPageButton, View.VISIBLE);
                }
                if (pageIndex >= maxPages){
                    setViewVisibility(nextPageButton, View.GONE);
                } else {
                    setViewVisibility(nextPageButton, View.VISIBLE);
                }
                // Show-more appears only before the first page change; after that the arrow
                // buttons take over.
                showMoreButton.setVisibility(View.GONE);
            }
        }catch (Exception ex){
            AppUtils.getExceptionMessage(ex);
        }
    }

    private void updateAdapter(List<HistoryEntry> itemList){
        try{
            // Works only after setupAdapter has made the adapter; an empty list never replaces the
            // page on screen.
            if (adapter != null && itemList.size() > 0){
                adapter.setItems(itemList);
            }
        }catch (Exception ex){
            AppUtils.getExceptionMessage(ex);
        }
    }

    /**
     * Runs its body only once per activity; afterwards the grid sizes and adapter are kept.
     * Requires a non-empty items list and a measured contentPanel, because rowCount becomes 0 for
     * an empty list and the height divides by it.
     */
    private void setupAdapter(final List<HistoryEntry> items, final boolean hasMorePages){
        if (adapter == null){
            final int[] screenSize = AppUtils.getDisplaySize(this);
            int itemPadding = (int) getResources().getDimension(R.dimen.puzzle_list_item_padding_dp);
            float itemRatio = getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
            // The column count comes from a dimension resource and is cut to an int, which lets
            // each screen size set its own value.
            int columnsCount = (int) getResources().getDimension(R.dimen.puzzle_category_column_count);
            int contentHeight = contentPanel.getHeight();
            int minColumns = AppUtils.isTablet(this) ? 4 : 3;
            // When the list is shorter than the configured columns, the column count drops to the
            // list size but never below 3 on phones or 4 on tablets.
            columnsCount = columnsCount > items.size() ? Math.max(items.size(), minColumns) : columnsCount;
            // Rows needed if every item were shown; for example 10 items over 4 columns gives
            // ceil(2.5) = 3.
            int rawRowCount = (int)Math.ceil((items.size() * 1f / columnsCount) * 1f);
            int rowCount = 0;
            // The grid scrolls horizontally with rowCount spans, so rows are capped at 3 on
            // tablets and 2 on phones, and any extra items scroll sideways.
            if (AppUtils.isTablet(this)) {
                rowCount = Math.min(rawRowCount, 3);
                columnsCount = rowCount == 2 && columnsCount < items.size() ? columnsCount - 1 : columnsCount;
            } else {
                rowCount = Math.min(rawRowCount, 2);
                columnsCount = rowCount == 1 && columnsCount < items.size() ? columnsCount - 1 : columnsCount;
            }
            // Each row first gets an equal share of the panel height, and padding is taken off it
            // below.
            int itemHeight = contentHeight / rowCount;
            // Width comes from the screen width minus padding on both sides of every gap, shared
            // across the columns; for example a 1080 px screen, padding 8 and 4 columns give (1080
            // - 5*16) / 4 = 250 px.
            int width = Math.round((screenSize[0] - ((columnsCount + 1) * itemPadding * 2)) * 1f / columnsCount);
            // The height follows the mask aspect ratio from resources, such as 250 * ratio.
            int height = Math.round(width * itemRatio);
            itemHeight = (itemHeight - ((rowCount) * itemPadding * 2));
            // shrink the items when they don't fit into the available row height
            if (height > itemHeight && itemHeight > 0){
                // Width is taken back from the capped height with the same ratio, so tiles keep
                // their shape while they shrink; the itemHeight > 0 guard skips this when the
                // panel height is still 0.
                width = Math.round(itemHeight / itemRatio);
                height = itemHeight;
            }
            // Two thirds of the doubled padding is the gap added below each tile by the decoration
            // that follows.
            final int spaceLength = (itemPadding * 2) / 3;
            historyList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.bottom = spaceLength;
                }
            });
            layoutManager = new GridLayoutManager(this, rowCount, RecyclerView.HORIZONTAL, false);
            historyList.setLayoutManager(layoutManager);
            historyList.setHasFixedSize(true);

            // With paging only the first page goes to the adapter; otherwise the whole list does.
            if (hasMorePages){
                List<HistoryEntry> thisPageList = getPage(items, 0, getPageSize());
                adapter = new HistoryAdapter(thisPageList, width, height, this, this);
            } else {
                adapter = new HistoryAdapter(items, width, height, this, this);
            }
            historyList.setAdapter(adapter);
        }
    }

    /**
     * Returns a new list, empty for a null or empty source or a negative index. Worked example
     * with page 1 and size 10: indices 10 to 19. The loop stops once i passes endIndex.
     */
    private List<HistoryEntry> getPage(List<HistoryEntry> list, int pageIndex, int pageSize){
        List<HistoryEntry> itemList = new ArrayList<>();
        if (list != null) {
            try {
                if (list.size() > 0 && pageIndex >= 0){
                    int startIndex = pageIndex * pageSize;
                    int endIndex = (pageIndex + 1) * pageSize;
                    for (int i = 0; i < list.size(); i++) {
                        if (i >= startIndex && i < endIndex) {
                            itemList.add(list.get(i));
                        }
                        if (i > endIndex)
                            break;
                    }
                }
            } catch (Exception ex) {
                // Any exception discards a partial page, so callers see either a whole page or an
                // empty one.
                itemList.clear();
                AppUtils.getExceptionMessage(ex);
            }
        }
        return itemList;
    }

    /**
     * Does nothing when the view is already in the target state, so repeated calls do not restart
     * the fade.
     */
    private void setViewVisibility(final View view, final int visibility){
        if (view.getVisibility() != visibility) {
            if (visibility == View.VISIBLE){
                // When showing, visibility is set before the 250 ms fade-in starts, so the
                // animation is visible.
                view.setVisibility(visibility);
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                long duration = 250;
                fadeInAnimation.setDuration(duration);
                view.startAnimation(fadeInAnimation);
            } else {
                final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                final long duration = 250;
                animation.setDuration(duration);
                view.startAnimation(animation);
                // When hiding, the view stays where it is during the 250 ms fade-out and gets its
                // new visibility only when the animation ends.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(visibility);
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }
    }

    private void exportPuzzleImage(boolean detailedScores, final HistoryEntry item, final String fileName, final ResultCallback callback){
        try {
            final boolean shareDetails = detailedScores;
            // Progress is shown here and turned off on every path that ends before renderAndSave;
            // after that the worker thread turns it off.
            super.setProgressVisibility(View.VISIBLE);
            final StoreItem storeItem = StoreItem.fromImageSource(item, this);
            if (storeItem != null) {
                boolean hasLocalImage = storeItem.hasLocalImage(this);
                if (hasLocalImage) {
                    // A local copy is rendered with deleteAfter false, so the stored puzzle image
                    // is kept.
                    String localPath = storeItem.getLocalImagePath(this, true);
                    renderAndSave(shareDetails, localPath, item, fileName, callback, false);
                } else {
                    downloadPuzzleImage(storeItem, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            // The download callback passes a path string; anything else is treated
                            // as an empty path.
                            String localPath = result != null && result instanceof String ? String.valueOf(result) : "";
                            if (localPath.length() > 0) {
                                // A downloaded copy is rendered with deleteAfter true, so the
                                // worker removes that file once the export ends.
                                renderAndSave(shareDetails, localPath, item, fileName, callback, true);
                            } else {
                                setProgressVisibility(View.GONE);
                                // On a failed download only the toast is shown, and the caller's
                                // callback is not called on this path.
                                showToastResourceForDuration(R.string.unable_to_access_progress_data_1, 4000L);
                            }
                        }
                    });
                }
            } else {
                // A null StoreItem reports a null result to the caller, which then shows its
                // failure message.
                setProgressVisibility(View.GONE);
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        } catch (Exception ex){
            AppUtils.getExceptionMessage(ex);
            setProgressVisibility(View.GONE);

            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Returns as soon as the worker thread has started, and callback receives the result from that
     * thread. The result is the gallery Uri, or null when the image could not be loaded or saved.
     * busy stays set, and the progress shown by exportPuzzleImage stays up, until the worker
     * finishes.
     */
    private void renderAndSave(final boolean detailedScore, final String imagePath, final HistoryEntry item, final String fileName, final ResultCallback callback, final boolean deleteAfter){
        try {
            busy = true;
            // Entry values and the formatted time are read on the calling thread, before the
            // worker starts.
            final int piecesCount = item.getPieceCount();
            final boolean rotations = item.isRotating();
            final String duration = formatDuration(item.getDuration());

            final Runnable task = new Runnable() {
                public void run() {
                    try {
                        // Fixed pixel size of the exported image; both watermark methods stretch
                        // the image to exactly this width and height.
                        int[] rSize = new int[]{1070, 720};
                        //first load the image
                        Bitmap bitmap = null;
                        boolean exists = AppUtils.assetOrFileExists(PuzzleHistoryActivity.this, imagePath);
                        if (exists) {
                            try {
                                // The sample info is worked out against the target size, and its
                                // first element is passed to loadBitmap when decoding.
                                int[] fillBoxSize = AppUtils.getImageSampleInfo(PuzzleHistoryActivity.this,
                                        imagePath, rSize[0], rSize[1]);
                                bitmap = AppUtils.loadBitmap(PuzzleHistoryActivity.this, imagePath, fillBoxSize[0],
                                        Bitmap.Config.ARGB_8888);
                            } catch (Exception ex) {
                                // A decoding failure leaves bitmap null, so the export reports a
                                // null Uri instead of stopping the thread.
                                AppUtils.getExceptionMessage(ex);
                            }
                        }

                        Uri fileUri = null;
                        final Uri saveUri;
                        if (bitmap != null) {
                            Bitmap resizedBitmap = null;
                            if (detailedScore) {
                                resizedBitmap = addWatermarkBar(bitmap, rSize[0], rSize[1], piecesCount, rotations, duration);
                            } else {
                                resizedBitmap = addWatermarkBadge(bitmap, rSize[0], rSize[1]);
                            }

                            // A null watermark result falls back to saving the decoded image as it
                            // is.
                            if (resizedBitmap != null) {
                                saveUri = AppUtils.saveBitmapToGallery(PuzzleHistoryActivity.this, resizedBitmap, fileName);
                                // The watermarked copy is recycled once saved.
                                resizedBitmap.recycle();
                            } else {
                                saveUri = AppUtils.saveBitmapToGallery(PuzzleHistoryActivity.this, bitmap, fileName);
                            }
                        } else {
                            // Without a decoded bitmap nothing is saved and the callback receives
                            // null.
                            saveUri = fileUri;
                        }
                        // The downloaded file is deleted whether or not the save worked, but only
                        // when it still exists.
                        if (deleteAfter) {
                            boolean checkExistence = AppUtils.assetOrFileExists(PuzzleHistoryActivity.this, imagePath);
                            if (checkExistence){
                                AppUtils.deleteRecursively(imagePath);
                            }
                        }
                        setProgressVisibility(View.GONE);
                        // The callback runs on this worker thread, not the main thread.
                        callback.onResult(saveUri);
                    } catch (Exception ex) {
                        AppUtils.getExceptionMessage(ex);
                        setProgressVisibility(View.GONE);
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }

                    // Reached after both success and caught failure, so the save and share dialogs
                    // become usable again.
                    busy = false;
                }
            };

            final Thread thread = new Thread(task);
            thread.start();
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
            setProgressVisibility(View.GONE);
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Seconds are converted to milliseconds and split into hours, minutes and remaining seconds,
     * each padded to two digits; for example 3725 s gives hours 1, minutes 62 - 60 = 2, seconds
     * 3725 - 3720 = 5, so "01:02:05". Hours go past two digits after 99 hours.
     */
    private String formatDuration(long durationInSec){
        long duration = durationInSec * 1000;
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }

    private Bitmap addWatermarkBadge(Bitmap mainBitmap, int finalWidth, int finalHeight){
        Bitmap workingBitmap = null;
        try {
            workingBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
            // X and Y scale separately, so the source is stretched to fill the target exactly and
            // its aspect ratio is not kept.
            float ratioX = finalWidth * 1f / mainBitmap.getWidth();
            float ratioY = finalHeight * 1f / mainBitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.setScale(ratioX, ratioY, 0, 0);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(workingBitmap);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(mainBitmap, 0, 0, paint);
            // The matrix is reset so the badge is drawn at its own size in target pixels.
            canvas.setMatrix(null);
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_badge_smaller);
            // The badge sits on the bottom edge with a gap of a quarter of its width on the right;
            // for example a 200 px badge on a 1070 px image is drawn at x = 820, leaving 50 px.
            int x = finalWidth - ((logoBitmap.getWidth() * 5) / 4);
            int y = finalHeight - logoBitmap.getHeight();
            canvas.drawBitmap(logoBitmap, x, y, paint);
        } catch (Exception ex) {
            // On an exception the result may be a partly drawn bitmap, or null when createBitmap
            // itself failed.
            AppUtils.getExceptionMessage(ex);
        }

        return workingBitmap;
    }

    private Bitmap addWatermarkBar(Bitmap mainBitmap, int finalWidth, int finalHeight, int piecesCount,
                                   boolean rotations, String duration){
        Bitmap workingBitmap = null;
        try {
            workingBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
            float ratioX = finalWidth * 1f / mainBitmap.getWidth();
            float ratioY = finalHeight * 1f / mainBitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.setScale(ratioX, ratioY, 0, 0);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(workingBitmap);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(mainBitmap, 0, 0, paint);
            canvas.setMatrix(null);
            // The bar is drawn from the left edge along the bottom, and the text is placed over
            // it.
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark_bar);
            int x = 0;
            int y = finalHeight - logoBitmap.getHeight();
            canvas.drawBitmap(logoBitmap, x, y, paint);

            Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            String fontPath1 = "fonts/FontTypeFace1.ttf";
            Typeface labelFont = Typeface.createFromAsset(getAssets(), fontPath1);
            textPaint.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.progressbar_color));
            textPaint.setTextSize(35);
            textPaint.setTypeface(labelFont);
            // Labels and values are drawn at fixed pixel offsets from the bottom edge; these
            // offsets match the 35 px text size and the fixed export width.
            canvas.drawText("Size: ", 10, finalHeight - 60, textPaint);
            canvas.drawText("Rotating: ", 10, finalHeight - 15, textPaint);
            canvas.drawText("Time: ", 420, finalHeight - 35, textPaint);

            // Values use a second font and the gold color; only the typeface and color change from
            // the labels.
            String fontPath2 = "fonts/FontTypeFace3.ttf";
            Typeface valueFont = Typeface.createFromAsset(getAssets(), fontPath2);
            textPaint.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorGold));
            textPaint.setTypeface(valueFont);
            textPaint.setTextSize(35);
            canvas.drawText(String.valueOf(piecesCount) + " Pieces", 95, finalHeight - 60, textPaint);
            canvas.drawText((rotations ? "YES" : "NO"), 165, finalHeight - 15, textPaint);
            canvas.drawText(duration, 510, finalHeight - 35, textPaint);
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }

        return workingBitmap;
    }

    private void shareImage(Uri imageUri, String appLink){
        // Two preference keys record the share time as epoch milliseconds, before the share sheet
        // opens.
        PreferenceStore.getInstance(this).putString("last_score_share_time",
                String.valueOf(new Date().getTime()));
        PreferenceStore.getInstance(this).putString("LastSharedTime",
                String.valueOf(new Date().getTime()));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, appLink);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // The read grant lets the receiving app open the gallery Uri, and the app link goes along
        // as text.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The flags open the chooser target in its own document task and keep it out of history.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        shareIntent.setType("image/jpeg"); // Note that the type here is image/jpeg
        try{
            // Failures here, such as no app able to handle the intent, are logged only.
            startActivity(shareIntent);
            trackEvent("puzzle_history", "share_score_open");
        }catch (Exception ex){
            AppUtils.getExceptionMessage(ex);
        }
    }

    private void downloadPuzzleImage(final StoreItem item, final ResultCallback callback){
        try{
            // An earlier task still running is cancelled so its result does not arrive after the
            // newer request's.
            if (loadTask != null && !loadTask.isCancelled()){
                loadTask.cancel(true);
            }
            loadTask = new ImageLoadTask(Glide.with(this),
                    30, 0, true, new ImageLoadTask.DownloadEventListener() {
                @Override
                public void onBatchFinished(ImageLoadTask.DownloadResult result) {
                    // Exactly one success counts as done, and the caller receives the item's local
                    // image path, not the request's directory and file name.
                    if (result.succeeded.size() == 1){
                        if (callback != null){
                            String savePath = item.getLocalImagePath(PuzzleHistoryActivity.this, true);
                            callback.onResult(savePath);
                        }
                    } else {
                        if (callback != null){
                            callback.onResult(null);
                        }
                    }
                }

                @Override
                public void onItemProgress(ImageLoadTask.DownloadProgress progress) {

                }
            });
            String dirPath = AppUtils.getPuzzleImagesPath(this);
            // The image is saved under the puzzle images directory as the item's uuid plus ".jpg".
            String fileName = item.getUuid() + ".jpg";
            ImageLoadTask.DownloadRequest request = new ImageLoadTask.DownloadRequest(item.getImageUrl(),
                    dirPath, fileName);
            loadTask.execute(request);
        } catch (Exception ex){
            AppUtils.getExceptionMessage(ex);
            // Setup failures report null, matching the failed-download case.
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * The screen name is the event name, and the action goes in the bundle under the "action" key.
     */
    private void trackEvent(String screen, String action){
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        AppUtils.logAnalyticsEvent(this, screen, bundle);
    }
}
