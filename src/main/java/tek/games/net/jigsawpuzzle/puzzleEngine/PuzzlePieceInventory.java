/*
 * Shows the puzzle pieces that are not on the board as a vertical RecyclerView, and saves that
 * list to a JSON file. init stores the container, the path parts and the layout manager. setPieces
 * or restoreSavedPieces then builds the InventoryAdapter and registers this view as its own drag
 * listener, so init must run first. Drops come in two ways: acceptDrop for DragContainer and
 * onDrag for platform drags. Both work out an adapter position, then insert the piece or pass a
 * drag that ended unclaimed to the listener. The edge and bounding-box filters move pieces between
 * the adapter's visible and placed lists. saveCurrentState writes the contents to the file, or
 * deletes the file.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.SoundManager;
import app.util.AppUtils;
import app.util.PuzzlePieceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.InventoryAdapter;
import tek.games.net.jigsawpuzzle.ui.components.InventoryViewHolder;

/**
 * Scrolling list of unplaced puzzle pieces. It takes drops both from DragContainer and from
 * platform drag events, and keeps its contents in a state file per cut, rotation mode and puzzle.
 * Hidden pieces stay in the adapter's placed list and count toward the totals.
 */
public class PuzzlePieceInventory extends RecyclerView implements DragContainer.DropTarget, View.OnDragListener {
    /**
     * Passed to each adapter that setPieces creates, so it must be set by init before any pieces
     * are loaded.
     */
    private DragContainer mContainer;
    private LinearLayoutManager mLayoutManager;
    private InventoryAdapter mAdapter;
    /**
     * Given to the adapter only when it is built, so a listener passed to a later init call does
     * not reach an adapter that already exists.
     */
    private InventoryAdapter.InventoryCountListener mInventoryCountListener = null;
    /**
     * Gets pieces whose drag ended with no accepted drop; while it is null, such pieces are put
     * back into this list instead.
     */
    private PieceDragEndListener mItemDragEndWithNoOwnerListener = null;
    /**
     * Last piece seen as the local state of a platform drag. It stands in on ACTION_DRAG_ENDED,
     * where getDragPiece does not read the local state, and it is null until the first such drag.
     */
    PuzzlePiece mSelectedItem;

    /**
     * Read by refreshFilter; setEdgeFilter may restore its earlier value right after a refresh.
     */
    boolean mIsEdgeFilterEnabled = false;
    /**
     * Once true it stays true; only init clears it. restoreSavedPieces and needsStateSave set it.
     */
    private boolean mNeedsStateSave = false;
    /**
     * Total count of visible and hidden pieces, taken right after setPieces; needsStateSave
     * compares the current total against it.
     */
    private int mInitialItemCount = 0;

    /**
     * With mMetaDataPath and mPuzzleUuid, picks the state file used by every save, load and
     * delete.
     */
    private boolean mIsRotatingStates = false;
    /**
     * Raises the threshold in refreshFilter that decides when a box-filtered list gets extra
     * pieces.
     */
    private boolean mIsTablet = false;
    private String mMetaDataPath = "";
    private String mPuzzleUuid = "";


    /**
     * Both drop paths call it with the computed insert position and with false for both flags.
     */
    public interface PieceDragEndListener {
        void onItemDragEnd(int slot, PuzzlePiece puzzlePiece, boolean startDrag, boolean multipleItemsDrag);
    }

    public PuzzlePieceInventory(Context context) {
        super(context);
    }

    public PuzzlePieceInventory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemDragEndWithNoOwnerListener(PieceDragEndListener listener) {
        mItemDragEndWithNoOwnerListener = listener;
    }

    /**
     * Stores configuration only; no adapter exists until setPieces. The save flag is reset so the
     * next puzzle starts with nothing marked as changed.
     */
    public void init(DragContainer container, String metaDataPath, String imagePath, String puzzleUuid, boolean isRotatingStates, InventoryAdapter.InventoryCountListener inventoryCountListener) {
        AppUtils.logInfo("PuzzlePieceInventory", "init");
        setHasFixedSize(true);
        mContainer = container;
        mMetaDataPath = metaDataPath;
        mPuzzleUuid = puzzleUuid;
        mNeedsStateSave = false;
        mIsRotatingStates = isRotatingStates;
        mInventoryCountListener = inventoryCountListener;
        mIsTablet = AppUtils.isTablet(getContext());

        // Vertical and not reversed; the position fallbacks and getVisibleTargetIndex query this
        // manager, so it must exist before any drag or filter call.
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        setLayoutManager(mLayoutManager);
    }

    /**
     * After this the counters return 0 and insertPiece does nothing. Because saveCurrentState
     * deletes the file when the count is 0, a save must happen before dispose.
     */
    public void dispose() {
        AppUtils.logInfo("PuzzlePieceInventory", "dispose");
        if (mAdapter != null) {
            mAdapter.release();
            mAdapter = null;
        }
        setOnDragListener(null);
    }

    @Override
    public InventoryAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * x and y are in this view's coordinates. Returns null when no child is there, when the holder
     * is of another type, or on any exception, which is only logged.
     */
    public InventoryViewHolder findViewHolderUnder(float x, float y) {
        try {
            View child = findChildViewUnder(x, y);
            if (child != null) {
                RecyclerView.ViewHolder viewHolder = findViewHolderForAdapterPosition(getChildAdapterPosition(child));
                if (viewHolder != null && viewHolder instanceof InventoryViewHolder) {
                    return (InventoryViewHolder) viewHolder;
                }
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
        return null;
    }

    @Override
    public boolean acceptDrop(DragContainer.DropInfo dropInfo) {

        int mode = dropInfo.getMode();
        boolean accepted = false;
        PuzzlePiece puzzlePiece = dropInfo.getPiece();

        if (puzzlePiece == null || mAdapter == null) {
            return accepted;
        }
        // Computed for every mode, including ACTION_DRAG_ENDED, where it always comes from the
        // fallback in computeDropPosition.
        int adapterPosition = computeDropPosition(dropInfo);

        switch (mode) {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
                if (dropInfo.getPiece() != null) {
                    accepted = true;
                }
                break;
            case DragEvent.ACTION_DROP:
                AppUtils.logDebug("PuzzlePieceInventory", "ACTION_DROP -> mAdapter.addItem");
                mAdapter.insertPiece(adapterPosition, puzzlePiece, false, false);
                accepted = true;
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                AppUtils.logDebug("PuzzlePieceInventory", "ACTION_DRAG_ENDED");
                // A forced end skips both the listener and the reinsertion, yet still returns
                // true.
                if (!dropInfo.isForce()) {
                    if (mItemDragEndWithNoOwnerListener != null) {
                        mItemDragEndWithNoOwnerListener.onItemDragEnd(adapterPosition, puzzlePiece, false, false);
                    } else {
                        mAdapter.insertPiece(adapterPosition, puzzlePiece, false, false);
                    }
                }
                accepted = true;
                break;

        }
        return accepted;
    }

    /**
     * Reads the local state on every action except ACTION_DRAG_ENDED and caches it. On
     * ACTION_DRAG_ENDED, or when the local state is not a piece, it returns the cached piece
     * instead, which may be null or left over from an earlier drag.
     */
    private PuzzlePiece getDragPiece(DragEvent dragEvent) {
        PuzzlePiece puzzlePiece = null;

        if (dragEvent.getAction() != DragEvent.ACTION_DRAG_ENDED && dragEvent.getLocalState() instanceof PuzzlePiece) {
            puzzlePiece = (PuzzlePiece) dragEvent.getLocalState();
        }
        if (puzzlePiece == null) {
            puzzlePiece = mSelectedItem;
        } else {
            mSelectedItem = puzzlePiece;
        }

        return puzzlePiece;
    }

    /**
     * Only STARTED, LOCATION and DROP use the pointer; ENTERED, EXITED and ENDED go straight to
     * the fallback, as does a point with no child under it.
     */
    private int computeDropPosition(DragContainer.DropInfo dropInfo) {
        int adapterPosition = -1;
        int mode = dropInfo.getMode();

        if (mode == DragEvent.ACTION_DRAG_STARTED || mode == DragEvent.ACTION_DRAG_LOCATION || mode == DragEvent.ACTION_DROP) {

            View child = findChildViewUnder(dropInfo.getX(), dropInfo.getY());

            if (child != null) {
                // With non-negative coordinates this rejects only the point (0, 0), which is then
                // treated as having no position.
                if (dropInfo.getX() + dropInfo.getY() > 0) {
                    adapterPosition = getChildAdapterPosition(child);
                }
            }
        }

        // The group id is used only when it lies between 0 and itemCount-2; for 10 items, group 9
        // fails. Otherwise the midpoint is used: first visible 4 and last 9 give 13/2+1 = 7. An
        // empty list reports -1 for both, giving -2/2+1 = 0.
        if (adapterPosition == -1) {
            // fall back to the piece's group position or to the middle of the visible range
            PuzzlePiece inventoryPiece = dropInfo.getPiece();
            if (inventoryPiece != null && inventoryPiece.getGroupId() > -1 && inventoryPiece.getGroupId() < mAdapter.getItemCount() - 1) {
                adapterPosition = inventoryPiece.getGroupId();
            } else {
                adapterPosition = (mLayoutManager.findFirstVisibleItemPosition() + mLayoutManager.findLastVisibleItemPosition()) / 2 + 1;
            }
        }

        return adapterPosition;
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        boolean handled = false;
        final int action = dragEvent.getAction();

        // computeDropIndex calls getDragPiece itself, so mSelectedItem is already updated when the
        // next line reads it.
        int adapterPosition = computeDropIndex(view, dragEvent);
        PuzzlePiece puzzlePiece = getDragPiece(dragEvent);

        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DRAG_EXITED:
                if (dragEvent.getLocalState() instanceof PuzzlePiece) {
                    handled = true;
                }
                break;
            case DragEvent.ACTION_DROP: {
                AppUtils.logInfo("PuzzlePieceInventory", "ACTION_DROP -> mAdapter.addItem");
                mAdapter.insertPiece(adapterPosition, puzzlePiece, false, false);
                handled = true;
            }
            break;
            case DragEvent.ACTION_DRAG_ENDED: {
                AppUtils.logInfo("PuzzlePieceInventory", "ACTION_DRAG_ENDED");
                if (!dragEvent.getResult()) {
                    if (mItemDragEndWithNoOwnerListener != null) {
                        mItemDragEndWithNoOwnerListener.onItemDragEnd(adapterPosition, puzzlePiece, false, false);
                    } else {
                        mAdapter.insertPiece(adapterPosition, puzzlePiece, false, false);
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Casts the view to RecyclerView; setPieces registers this listener only on this view, so the
     * cast holds on that path. Its position rules are those of computeDropPosition, with platform
     * coordinates.
     */
    private int computeDropIndex(View view, DragEvent dragEvent) {
        int adapterPosition = -1;
        int action = dragEvent.getAction();

        if (action == DragEvent.ACTION_DRAG_STARTED || action == DragEvent.ACTION_DRAG_LOCATION || action == DragEvent.ACTION_DROP) {

            RecyclerView recyclerView = (RecyclerView) view;
            View child = recyclerView.findChildViewUnder(dragEvent.getX(), dragEvent.getY());

            if (child != null) {
                if (dragEvent.getX() + dragEvent.getY() > 0) {
                    adapterPosition = recyclerView.getChildAdapterPosition(child);
                }
            }
        }

        if (adapterPosition == -1) {
            // fall back to the piece's group position or to the middle of the visible range
            PuzzlePiece inventoryPiece = getDragPiece(dragEvent);
            if (inventoryPiece != null && inventoryPiece.getGroupId() > -1 && inventoryPiece.getGroupId() < mAdapter.getItemCount() - 1) {
                adapterPosition = inventoryPiece.getGroupId();
            } else {
                adapterPosition = (mLayoutManager.findFirstVisibleItemPosition() + mLayoutManager.findLastVisibleItemPosition()) / 2 + 1;
            }
        }

        return adapterPosition;
    }

    /**
     * Replaces any adapter, records the starting total and turns on the platform drag listener.
     * setAdapter is called directly on the main thread; elsewhere it is posted through the
     * activity, and it is skipped if the activity is null. mAdapter is assigned at once, so counts
     * reflect the new data before it is attached.
     */
    public void setPieces(ArrayList<PuzzlePiece> data, Activity activity) {
        mAdapter = new InventoryAdapter(data, getContext(), mContainer, mInventoryCountListener);
        mInitialItemCount = getAllItemsCount();
        setOnDragListener(this);
        if (isMainThread()) {
            setAdapter(mAdapter);
        } else {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setAdapter(mAdapter);
                    }
                });
            }
        }
    }

    /**
     * Does nothing for a null or empty list or before setPieces. Every piece is inserted at the
     * same target index with the import and clone flags set, and the sound starts after 50 ms.
     */
    public void importPieces(ArrayList<PuzzlePiece> data) {
        if (mAdapter != null && data != null && data.size() > 0) {
            playSound(50, "puzzle_inventory_import");
            int adapterPosition = getVisibleTargetIndex();
            for (PuzzlePiece puzzlePiece : data) {
                mAdapter.insertPiece(adapterPosition, puzzlePiece, true, true);
            }
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Does nothing before setPieces or after dispose.
     */
    public void insertPiece(int adapterPosition, PuzzlePiece puzzlePiece, boolean isImport, boolean isClone) {
        if (mAdapter != null) {
            mAdapter.insertPiece(adapterPosition, puzzlePiece, isImport, isClone);
        }
    }

    /**
     * Returns an empty array when the saved state does not count, that is no file, an empty file
     * or an itemCount of 0, and on any read or parse failure.
     */
    public JSONArray getRawPuzzlePiecesFromSavedState() {
        JSONArray pieceList = new JSONArray();
        if (hasSavedStateFile()) {
            try {
                String historyFilePath = getStateHistoryFilePath();
                String historyFileText = AppUtils.readFileText(historyFilePath);
                JSONObject lastState = new JSONObject(historyFileText);
                pieceList = lastState.getJSONArray("pieceList");
            } catch (Exception ex) {
                AppUtils.getExceptionMessage(ex);
                pieceList = new JSONArray();
            }
        }
        return pieceList;
    }

    /**
     * A missing file gives a skeleton with zero counts and an empty list. A failure gives a bare
     * object, so a caller that writes it keeps only the keys it sets itself.
     */
    private JSONObject getSavedStateJSONObject() {
        JSONObject state = new JSONObject();
        try {
            if (hasSavedStateFile()) {
                String historyFilePath = getStateHistoryFilePath();
                String historyFileText = AppUtils.readFileText(historyFilePath);
                state = new JSONObject(historyFileText);
            } else {
                state.put("itemCount", 0);
                state.put("pieceList", new JSONArray());
                state.put("cWidth", 0);
                state.put("cHeight", 0);
            }

        } catch (Exception ex) {
            AppUtils.logDebug("PuzzlePieceInventory", "Error in getSavedStateJSONObject");
            state = new JSONObject();
        }
        return state;
    }

    /**
     * Always calls setPieces, with an empty list when there is no state or it fails to parse.
     * Returns {entries, ids}: three entries whose countIds are 1, 4 and 2 give {3, 7}.
     */
    public int[] restoreSavedPieces(ArrayList<PuzzlePiece> pieceIndex, Activity activity) {
        ArrayList<PuzzlePiece> restoredPieces = new ArrayList<>();
        if (hasSavedStateFile()) {
            try {
                // Set before parsing, so a failed parse still leaves the flag on; saving the empty
                // list that results then deletes the file.
                mNeedsStateSave = true;
                String historyFilePath = getStateHistoryFilePath();
                String historyFileText = AppUtils.readFileText(historyFilePath);
                JSONObject lastState = new JSONObject(historyFileText);
                JSONArray pieceListJSON = lastState.getJSONArray("pieceList");
                restoredPieces = PuzzlePieceUtils.piecesFromJson(getContext(), pieceListJSON, pieceIndex, null);
            } catch (Exception ex) {
                AppUtils.getExceptionMessage(ex);
                restoredPieces = new ArrayList<>();
            }
        }

        int groupCount = restoredPieces.size();
        int pieceCount = 0;
        for (PuzzlePiece puzzlePiece : restoredPieces) {
            pieceCount += puzzlePiece.countIds();
        }

        setPieces(restoredPieces, activity);

        return new int[]{groupCount, pieceCount};
    }


    /**
     * True only when the file exists, has text, parses, and has an itemCount above 0. A missing
     * itemCount makes getInt throw, which is logged, and the result is false.
     */
    public static boolean hasSavedState(Context context, String metaDataPath, boolean isRotatingStates, String puzzleUuid) {
        String historyFileText = "";
        String historyFile = stateFilePath(context, metaDataPath, isRotatingStates, puzzleUuid);
        try {
            File file = new File(historyFile);
            if (file.exists()) {
                historyFileText = AppUtils.readFileText(historyFile);
                if (historyFileText != null && historyFileText.length() > 0) {
                    JSONObject inventoryObj = new JSONObject(historyFileText);
                    int historyItemsCount = inventoryObj.getInt("itemCount");
                    if (historyItemsCount > 0) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.logDebug("PuzzlePieceInventory", "hasSavedState (static) -> " + historyFileText);
            AppUtils.getExceptionMessage(ex);
        }
        return false;
    }

    public boolean hasSavedStateFile() {
        return hasSavedState(getContext(), mMetaDataPath, mIsRotatingStates, mPuzzleUuid);
    }

    /**
     * Overwrites the list in the file and sets itemCount to the array's length, keeping the file's
     * other keys. It leaves the adapter and the save flag unchanged, and does nothing for null.
     */
    public void setFixedPuzzlePiecesAndSaveState(JSONArray pieceList) {
        if (pieceList == null) {
            return;
        }
        try {
            JSONObject inventoryObj = getSavedStateJSONObject();
            // Counts JSON entries; saveCurrentState counts visible plus hidden pieces instead.
            inventoryObj.put("itemCount", pieceList.length());
            inventoryObj.put("pieceList", pieceList);
            String jsonCode = inventoryObj.toString();
            if (jsonCode != null && jsonCode.length() > 0) {
                AppUtils.writeTextFile(getStateHistoryFilePath(), jsonCode);
            }

        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }

    }

    private String getStateHistoryFilePath() {
        return stateFilePath(getContext(), mMetaDataPath, mIsRotatingStates, mPuzzleUuid);
    }

    /**
     * Layout is root/metaDataPath/rotating or noneRotating/puzzleUuid/puzzleInventory.tmp. "/" and
     * "." become "_" so each name stays one path segment; for example "a/b.png" becomes "a_b_png".
     */
    private static String stateFilePath(Context context, String metaDataPath, boolean isRotatingStates, String puzzleUuid) {
        return AppUtils.getPuzzleHistoryPath(context) + "/" + metaDataPath.replace("/", "_").replace(".", "_") + "/" + (isRotatingStates ? "rotating" : "noneRotating") + "/" + puzzleUuid.replace("/", "_").replace(".", "_") + "/puzzleInventory.tmp";
    }

    /**
     * Static form for callers that have no inventory instance; it deletes the same per-puzzle file
     * that clearSavedState does.
     */
    public static void clearStateFile(Context context, String metaDataPath, boolean isRotatingStates, String puzzleUuid) {
        AppUtils.deleteRecursively(stateFilePath(context, metaDataPath, isRotatingStates, puzzleUuid));
    }

    public void clearSavedState() {
        AppUtils.deleteRecursively(getStateHistoryFilePath());
    }

    /**
     * Sticky: starting with 20 pieces and dropping to 19 sets the flag, and it stays set even if
     * the count goes back to 20.
     */
    public boolean needsStateSave() {
        if (!mNeedsStateSave) {
            if (mInitialItemCount != getAllItemsCount()) {
                mNeedsStateSave = true;
            }
        }
        return mNeedsStateSave;
    }

    /**
     * Writes only when there is at least one piece and needsStateSave is true. Otherwise it
     * deletes the file: an empty inventory, or one that is unchanged and was not restored, leaves
     * no saved state. Returns true only when the write path runs without an exception.
     */
    public boolean saveCurrentState() {
        if (getAllItemsCount() > 0 && needsStateSave()) {
            try {
                JSONObject inventoryObj = new JSONObject();
                // The count includes hidden pieces, so hasSavedState stays true while filters hide
                // everything.
                inventoryObj.put("itemCount", getAllItemsCount());
                inventoryObj.put("pieceList", PuzzlePieceUtils.piecesToJson(mAdapter.getAllPieces()));
                inventoryObj.put("cWidth", 0);
                inventoryObj.put("cHeight", 0);
                String jsonCode = inventoryObj.toString();
                if (jsonCode != null && jsonCode.length() > 0) {
                    AppUtils.writeTextFile(getStateHistoryFilePath(), jsonCode);
                }
                return true;
            } catch (Exception ex) {
                AppUtils.getExceptionMessage(ex);
                return false;
            }
        }
        AppUtils.logDebug("PuzzlePieceInventory", "saveCurrentState -> deleteSavedState");
        clearSavedState();
        return false;
    }

    /**
     * Plays the named sound after the delay.
     */
    private void playSound(long delay, String soundName) {
        SoundManager.getInstance(getContext()).playSound(soundName, delay);
    }

    /**
     * The target height is the screen height minus the theme padding at top and bottom; for
     * example 1920 - 2*24 = 1872. The first value from getImageSampleInfo is used as the load
     * scale. Any failure is logged and the background stays as it was.
     */
    public void setInventoryBackgroundImage(String imagePath) {
        try {
            int[] displayDimensions = AppUtils.getDisplaySizeOrReal(getContext(), true);
            int paddingInPx = (int) getContext().getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_puzzlePlay13InventoryPadding, 0);
            int backgroundImageWidth = (int) getContext().getTheme().obtainStyledAttributes(R.styleable.puzzle_play).getDimension(R.styleable.puzzle_play_puzzlePlay15InventoryImageWidth, 0);
            int screenHeight = displayDimensions[1];

            int scaledWidth = backgroundImageWidth;
            int scaledHeight = screenHeight - paddingInPx * 2;


            int[] scaledDimensions = AppUtils.getImageSampleInfo(getContext(), imagePath, scaledWidth, scaledHeight);
            int scale = scaledDimensions[0];

            BitmapDrawable bd = new BitmapDrawable(getResources(), AppUtils.loadBitmap(getContext(), imagePath, scale, Bitmap.Config.ARGB_8888));

            // setBackground exists from API 16; older versions need setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.setBackground(bd);
            } else {
                this.setBackgroundDrawable(bd);
            }

        } catch (Exception e) {
            AppUtils.logDebug("PuzzlePieceInventory", "setInventoryBackgroundImage -> " + e.getMessage());
        }

    }

    /**
     * Visible pieces plus the adapter's placed list, which holds the pieces hidden by filters; 0
     * with no adapter.
     */
    public int getAllItemsCount() {
        int totalItemCount = 0;
        if (mAdapter != null) {
            totalItemCount = mAdapter.getItemCount() + mAdapter.getPlacedPieces().size();
        }
        return totalItemCount;
    }

    public int getVisibleItemsCount() {
        int totalItemCount = 0;
        if (mAdapter != null) {
            totalItemCount = mAdapter.getItemCount();
        }
        return totalItemCount;
    }

    public int getHiddenItemsCount() {
        int totalItemCount = 0;
        if (mAdapter != null) {
            totalItemCount = mAdapter.getPlacedPieces().size();
        }
        return totalItemCount;
    }

    /**
     * Counts edges in both lists, so the result does not depend on which filter is active.
     */
    public int getEdgeItemsCount() {
        int totalItemCount = 0;
        if (mAdapter != null) {
            for (PuzzlePiece puzzlePiece : mAdapter.getPieces()) {
                if (puzzlePiece.isEdge()) {
                    totalItemCount++;
                }
            }

            for (PuzzlePiece puzzlePiece : mAdapter.getPlacedPieces()) {
                if (puzzlePiece.isEdge()) {
                    totalItemCount++;
                }
            }
        }
        return totalItemCount;
    }

    public int getAllInnerItemsCount() {
        int totalItemCount = 0;
        if (mAdapter != null) {
            totalItemCount = mAdapter.countPieces();
        }
        return totalItemCount;
    }

    /**
     * The sound is chosen by manualFilter and starts after 30 ms.
     */
    public void setEdgeFilter(boolean edgeOnly, boolean manualFilter) {

        playSound(30, (manualFilter ? "puzzle_inventory_filter_manual" : "puzzle_inventory_filter_box"));

        boolean edgeStateBeforeFilter = mIsEdgeFilterEnabled;

        mIsEdgeFilterEnabled = edgeOnly;
        refreshFilter();

        // Without manualFilter the edge-only value applies only to this refresh, and the previous
        // value is restored afterwards. A later refresh uses the earlier state.
        if (!manualFilter) {
            mIsEdgeFilterEnabled = edgeStateBeforeFilter;
        }
    }

    public boolean isEdgeFilterEnabled() {
        return mIsEdgeFilterEnabled;
    }

    Rect mZoomBoundingBoxFilter = null;

    /**
     * A null box clears the box filter and plays a sound; a new box is set silently. Both refresh
     * the lists at once.
     */
    public void setBoundingBoxInventoryFilter(Rect boundingBox) {
        if (boundingBox == null) {
            playSound(25, "puzzle_inventory_filter_box");
        }
        mZoomBoundingBoxFilter = boundingBox;
        refreshFilter();
    }

    public boolean hasBoundingBoxFilter() {
        return (mZoomBoundingBoxFilter != null);
    }

    /**
     * Pieces that pass both filters are shown; the rest are hidden. A piece passes when the edge
     * filter is off or it is an edge, and when there is no box or its bounds' center lies inside
     * the box.
     */
    private void refreshFilter() {
        // First pass: placed pieces that now pass are shown again. Walking from the end keeps the
        // indexes of unvisited entries valid when one is taken out.
        if (getAllItemsCount() > 0) {
            int adapterPosition = getVisibleTargetIndex();

            for (int i = mAdapter.getPlacedPieces().size() - 1; i >= 0; i--) {
                PuzzlePiece puzzlePiece = mAdapter.getPlacedPieces().get(i);
                boolean unhide = true;
                if (mIsEdgeFilterEnabled) {
                    if (!puzzlePiece.isEdge()) {
                        unhide = false;
                    }
                }
                if (unhide && mZoomBoundingBoxFilter != null) {
                    Rect bounds = puzzlePiece.getBoundsRect();
                    if (!mZoomBoundingBoxFilter.contains(bounds.centerX(), bounds.centerY())) {
                        unhide = false;
                    }
                }
                if (unhide) {
                    // Only the first returned piece goes to the visible target index; once the
                    // list has two or more items, each next one gets a random index from 0 to
                    // count-2. With 5 items that is 0 to 3.
                    mAdapter.returnPiece(i, adapterPosition, true);
                    if (mAdapter.getItemCount() > 1) {
                        adapterPosition = new Random(System.nanoTime()).nextInt(mAdapter.getItemCount() - 1);
                    }
                }
            }

            // Second pass: visible pieces that fail either filter are moved to the placed list.
            for (int i = mAdapter.getPieces().size() - 1; i >= 0; i--) {
                PuzzlePiece puzzlePiece = mAdapter.getPieces().get(i);
                boolean hide = false;
                if (mIsEdgeFilterEnabled) {
                    if (!puzzlePiece.isEdge()) {
                        hide = true;
                    }
                }
                if (!hide && mZoomBoundingBoxFilter != null) {
                    Rect bounds = puzzlePiece.getBoundsRect();
                    if (!mZoomBoundingBoxFilter.contains(bounds.centerX(), bounds.centerY())) {
                        hide = true;
                    }
                }
                if (hide) {
                    mAdapter.moveToPlaced(i, true);
                }
            }

            // larger threshold on tablets
            int extraItemThreshold = mIsTablet ? 16 : 10;
            // Runs only with a box filter and no edge filter, more than twice the threshold in
            // total and fewer than the threshold visible. It then shows placed pieces whose bounds
            // only touch the box, up to half the threshold. A phone with over 20 pieces and fewer
            // than 10 visible gets at most 5 more.
            if (mZoomBoundingBoxFilter != null) {
                if (!mIsEdgeFilterEnabled) {
                    if (getAllItemsCount() > extraItemThreshold * 2) {
                        if (getVisibleItemsCount() < extraItemThreshold) {
                            int revealedCount = 0;
                            for (int i = mAdapter.getPlacedPieces().size() - 1; i >= 0; i--) {
                                PuzzlePiece puzzlePiece = mAdapter.getPlacedPieces().get(i);
                                boolean unhide = false;
                                Rect bounds = puzzlePiece.getBoundsRect();
                                if (mZoomBoundingBoxFilter.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
                                    unhide = true;
                                }
                                if (unhide) {
                                    mAdapter.returnPiece(i, adapterPosition, true);
                                    if (mAdapter.getItemCount() > 1) {
                                        adapterPosition = new Random(System.nanoTime()).nextInt(mAdapter.getItemCount() - 1);
                                    }
                                    revealedCount++;
                                    if (revealedCount >= extraItemThreshold / 2) {
                                        break;
                                    }
                                }
                            }
                            AppUtils.logInfo("PuzzlePieceInventory", "expanding zoomFilter result by -> " + revealedCount + " to " + getVisibleItemsCount());
                        }
                    }
                }
            }
        }
    }

    public boolean containsPiece(PuzzlePiece puzzlePiece) {
        return mAdapter != null && mAdapter.containsPiece(puzzlePiece, false);
    }

    /**
     * Removes every visible piece, walking from the end and prepending each, so the list returned
     * keeps the adapter's order. Hidden pieces stay in the placed list.
     */
    public ArrayList<PuzzlePiece> removeVisibleItems() {
        ArrayList<PuzzlePiece> pieces = new ArrayList<>();

        if (getVisibleItemsCount() > 0) {
            for (int i = getVisibleItemsCount() - 1; i >= 0; i--) {
                pieces.add(0, mAdapter.getPieces().get(i));
                mAdapter.removePieceAt(i, true);
            }
        }

        return pieces;
    }

    /**
     * Uses the first visible position, moved from 0 to 1 when the list has items, and 0 when it is
     * empty. A value above count+1 becomes count-1, and a negative one, such as before layout,
     * becomes 0.
     */
    private int getVisibleTargetIndex() {
        int targetIndex = getVisibleItemsCount() > 0 ? mLayoutManager.findFirstVisibleItemPosition() : 0;
        if (getVisibleItemsCount() > 0 && targetIndex == 0) {
            targetIndex = 1;
        }

        if (targetIndex > getVisibleItemsCount() + 1) {
            targetIndex = getVisibleItemsCount() - 1;
        }

        if (targetIndex < 0) {
            targetIndex = 0;
        }

        return targetIndex;
    }


}
