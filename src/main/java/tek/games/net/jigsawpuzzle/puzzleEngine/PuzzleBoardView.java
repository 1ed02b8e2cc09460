/*
 * Keeps the list of puzzle pieces on the board, draws them over an optional fading preview image,
 * and turns touches into drags handed to a DragContainer. Dropped pieces come back through
 * acceptDrop or onDrag into handleDrop, which appends them, merges them with fitting neighbours
 * through mergeWithNeighbors, plays feedback sounds and may raise completion or periodic save
 * callbacks. The pieces list is the shared state: its order is both the draw order and the reverse
 * hit-test order, with locked pieces moved to the front and the newest piece placed last. init
 * must run before touches or drops do anything, because drawing, hit tests and drags need the
 * rects and the drag container. Board state is written to and read from a JSON file whose path
 * comes from the metadata path, the rotation mode and the puzzle uuid.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import app.audio.SoundManager;
import app.util.AppUtils;
import app.util.PreferenceStore;
import app.util.PuzzlePieceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Acts as a drop target for platform drag events through onDrag and for the custom DragContainer
 * through acceptDrop; both routes end in handleDrop.
 */
public class PuzzleBoardView extends View implements View.OnDragListener, View.OnLongClickListener, View.OnClickListener, DragContainer.DropTarget {

	private DragContainer dragContainer;
	private PuzzleBoardCompleteListener completeListener;
	private PuzzleBoardSaveRequestListener saveListener;

	/**
	 * Set by a drop, a shuffle move or a loaded state, and reset by init; saveCurrentState writes
	 * only while it is true and otherwise deletes the saved file.
	 */
	private boolean pieceDropped = false;
	/**
	 * Enables rotation by click and during shuffles, and selects the rotating or noneRotating
	 * folder of the state file path; loadSavedState overwrites it from the file.
	 */
	private boolean rotating = false;

	private String metaDataPath = "";
	private String puzzleUuid = "";
	private String puzzleImagePath = "";
	private Rect boardRect;
	private Rect viewRect;
	private Paint borderPaint;

	/**
	 * Null until setItems, onSizeChanged or loadSavedState supplies a list, and dispose sets it
	 * back to null; the last element is drawn on top and is the first one findPieceIndexAt tests.
	 */
	private ArrayList<PuzzlePiece> pieces = null;
	/**
	 * Start of the current playing stretch in epoch millis, or 0 while paused; updatePlayDuration
	 * moves the elapsed part into gamePlayDuration.
	 */
	private long sessionStartTime = 0;
	private long gamePlayDuration = 0;
	/**
	 * Distance in pixels a touch must move before a drag starts; init replaces the default 15 with
	 * 5 dp converted to pixels.
	 */
	private int dragThreshold = 15;
	/**
	 * Guards placeRandomPiece against re-entry while one shuffle move is being applied.
	 */
	private boolean placingPiece = false;
	/**
	 * Read by the autoShuffle loop on the calling thread and set by pause; volatile so a write
	 * from another thread is seen by the loop.
	 */
	private volatile boolean stopRequested = false;
	/**
	 * Moves recorded by autoShuffle when generateMoveSequence is set, each as index, x and y, and
	 * persisted by saveRandomMoves.
	 */
	private JSONArray randomMoves = new JSONArray();

	public PuzzleBoardView(Context context) {
		super(context);
	}

	public PuzzleBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Handles drag events delivered by the {@link DragContainer}.
	 */
	@Override
	public boolean acceptDrop(DragContainer.DropInfo dropInfo) {
		try {
			int action = dropInfo.getMode();

			// A drop info without a piece is refused for every action, and any exception also
			// gives false.
			PuzzlePiece puzzlePiece = dropInfo.getPiece();
			if (puzzlePiece == null) {
				return false;
			}

			switch (action) {
				// Only ACTION_DROP hands the piece to handleDrop. The other drag actions are
				// acknowledged without changes.
				case DragEvent.ACTION_DRAG_STARTED:
				case DragEvent.ACTION_DRAG_LOCATION:
				case DragEvent.ACTION_DRAG_ENDED:
				case DragEvent.ACTION_DRAG_ENTERED:
				case DragEvent.ACTION_DRAG_EXITED:
					return true;
				case DragEvent.ACTION_DROP:
					return handleDrop(puzzlePiece);
				default:
					break;
			}

		} catch (Exception ex) {
			AppUtils.getExceptionMessage(ex);
		}
		return false;
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		// Only drags whose local state is a PuzzlePiece are accepted; for other drags, returning
		// false at ACTION_DRAG_STARTED tells the platform this view wants no further events of
		// that drag.
		try {
			int action = event.getAction();
			Object localState = event.getLocalState();
			if (localState instanceof PuzzlePiece) {
				switch (action) {
					case DragEvent.ACTION_DRAG_ENTERED:
						return true;
					case DragEvent.ACTION_DRAG_EXITED:
						return true;
					case DragEvent.ACTION_DRAG_ENDED:
						return true;
					case DragEvent.ACTION_DRAG_LOCATION:
						return true;
					case DragEvent.ACTION_DRAG_STARTED:
						return true;
					case DragEvent.ACTION_DROP:
						return handleDrop((PuzzlePiece) localState);
				}
			}

		} catch (Exception ex) {
			AppUtils.getExceptionMessage(ex);
		}

		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
			if (isReady()) {
				if (borderPaint != null) {
					canvas.drawRect(viewRect, borderPaint);
				}

				// needMore records whether any animation is still running; if it is, the
				// invalidate() at the end schedules another frame, so fades, glows and dims
				// advance one step per draw.
				boolean needMore = false;
				if (hasPreviewBitmap()) {
					needMore = isFadeAnimating();
					drawPreview(canvas);
				}

				// Pieces are drawn in list order, so later entries cover earlier ones.
				for (int i = 0; i < pieces.size(); i++) {
					PuzzlePiece puzzlePiece = pieces.get(i);
					// The flag is cumulative: once the preview or an earlier piece animates, later
					// locked pieces also keep their shadow cache for this frame.
					needMore = (needMore | puzzlePiece.isFading() | puzzlePiece.isGlowing() |
							puzzlePiece.isDimming());

					if (puzzlePiece.isLocked() && !needMore) {
						// Nothing animates any more -> release the shadow cache
						puzzlePiece.recycleShadow();
					}

					puzzlePiece.draw(canvas, puzzlePiece.getLeft(), puzzlePiece.getTop());
				}
				if (needMore) {
					invalidate();
				}
			}
		} catch (Exception ex) {
			AppUtils.getExceptionMessage(ex);
		}
	}

	/**
	 * Lets loadSavedState choose between invalidate and postInvalidate, the latter being the one
	 * allowed off the UI thread.
	 */
	private boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	@Override
	public boolean onLongClick(View view) {
		// Uses the point stored by the last ACTION_DOWN. When a piece was selected there, the
		// topmost other unlocked piece under that point moves to the end of the list and becomes
		// the selection; for example [A, B, C] with C selected and B also under the finger becomes
		// [A, C, B] with selectedIndex 2.
		int oldIndex = selectedIndex;
		boolean result = false;
		if (oldIndex > -1) {
			if (pieces != null) {
				int index = findPieceIndexAt((int) touchX, (int) touchY, oldIndex, false);
				if (index > -1) {
					AppUtils.logDebug("PuzzleBoardView", "onLongClick");
					pieces.add(pieces.remove(index));
					oldIndex = pieces.size() - 1;
					result = true;
					selectedIndex = oldIndex;
					playSound(0, "puzzle_piece_put");
					invalidate();
				}
			}
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		try {
			super.onTouchEvent(event);
			if (isReady()) {
				// The differences are measured from the last down point, because touchX and touchY
				// change only on a down that is not treated as a double tap.
				float diffX = event.getX() - touchX;
				float diffY = event.getY() - touchY;
				int action = event.getAction();

				if (action == MotionEvent.ACTION_DOWN) {
					// A second down within 300 ms and within three drag thresholds of the stored
					// point counts as a double tap; the stored point and time stay unchanged, so a
					// third quick tap near it is measured against the first down too.
					if (Math.max(Math.abs(diffX), Math.abs(diffY)) < (dragThreshold * 3) && new Date().getTime() - lastDownTime < 300) {
						handleDoubleClick();
					} else {
						touchX = event.getX();
						touchY = event.getY();
						dragStarted = false;
						lastDownTime = new Date().getTime();
						// Only unlocked pieces can be selected; returning false when nothing was
						// hit means this view receives no further events of that gesture.
						selectedIndex = findPieceIndexAt((int) touchX, (int) touchY, -1, false);
						return selectedIndex > -1;
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					// A drag starts once the finger moves more than dragThreshold on either axis
					// from the down point; the test runs only until dragStarted turns true.
					if (!dragStarted && selectedIndex > -1 && selectedIndex < pieces.size()) {
						dragStarted |= Math.abs(diffX) > dragThreshold;
						dragStarted |= Math.abs(diffY) > dragThreshold;

						if (dragStarted) {
							PuzzlePiece puzzlePiece = pieces.get(selectedIndex);
							// The current drag offset is saved so it can be put back if the
							// container refuses the drag after setDragPoint was applied.
							final int dx = puzzlePiece.getDragOffsetX();
							final int dy = puzzlePiece.getDragOffsetY();
							puzzlePiece.setDragPoint((int) touchX, (int) touchY);
							if (dragContainer.startDrag(this, null, puzzlePiece, 0, "b")) {
								// On success the piece leaves the board list and the selection is
								// cleared; dropping it here again adds it back through handleDrop.
								pieces.remove(selectedIndex);
								selectedIndex = -1;
								AppUtils.logInfo("PuzzleBoardView", "item drag start");
								invalidate();
								return true;
							} else {
								puzzlePiece.setDragOffset(dx, dy);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			AppUtils.getExceptionMessage(ex);
		}
		return false;
	}

	/**
	 * Position of the last accepted ACTION_DOWN in view coordinates, -1 before any touch; read by
	 * onTouchEvent, onLongClick and handleDoubleClick.
	 */
	float touchX = -1;
	float touchY = -1;
	long lastDownTime = new Date().getTime();
	boolean dragStarted = false;
	/**
	 * Index of the unlocked piece hit by the last down, or -1; onClick and the move handler check
	 * it against the list size before use.
	 */
	int selectedIndex = -1;

	public void setBackgroundPreviewAlpha(int alpha) {
		// Only values from 1 to 255 are applied, so alpha 0 can't be set here; a new Paint
		// replaces the old one.
		if (alpha > 0 && alpha < 256) {
			try {
				previewPaint = new Paint();
				previewPaint.setAlpha(alpha);
				invalidate();
			} catch (Exception ex) {
				AppUtils.getExceptionMessage(ex);
			}
		}
	}

	/**
	 * Needs viewRect from init; the decoded bitmap is sized toward the view, and any failure is
	 * only logged and leaves the background as it was.
	 */
	public void setBoardBackgroundImage(String imagePath){
		try {

			// The first value from getImageSampleInfo is passed to loadBitmap as its sampling
			// argument.
			int[] imageInfo = AppUtils.getImageSampleInfo(getContext(), imagePath, viewRect.width(), viewRect.height());

			BitmapDrawable background = new BitmapDrawable(getResources(),
					AppUtils.loadBitmap(getContext(), imagePath, imageInfo[0], Bitmap.Config.ARGB_8888));

			// setBackground exists from API 16 on; earlier releases need setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				setBackground(background);
			} else {
				setBackgroundDrawable(background);
			}
		} catch (Exception ex) {
			AppUtils.logDebug("PuzzleBoardView", "setBoardBackgroundImage -> " + ex.getMessage());
		}
	}

	public void setOnPuzzleBoardSaveRequestListener(PuzzleBoardSaveRequestListener listener) {
		this.saveListener = listener;
	}

	private void handleDoubleClick() {
		// Acts only when the down selected no unlocked piece, and searches locked pieces only; a
		// locked piece gets validateLock, a one-second dim and a sound after 50 ms.
		if (selectedIndex == -1) {
			int index = findPieceIndexAt((int) touchX, (int) touchY, -1, true);
			if (index > -1) {
				PuzzlePiece puzzlePiece = pieces.get(index);
				if (puzzlePiece.isLocked()) {
					AppUtils.logInfo("PuzzleBoardView", "onDoubleClick");
					puzzlePiece.validateLock();
					puzzlePiece.startDim(1000);
					playSound(50, "puzzle_game_fade_in_out");
					invalidate();
				}
			}
		}
	}

	public void setFixedPuzzlePiecesAndSaveState(JSONArray puzzlePieceList) {
		if (puzzlePieceList != null) {
			try {
				// Starts from the stored JSON if there is one, otherwise from a default skeleton,
				// and replaces only itemCount and pieceList, so the stored rotating flag and
				// playDuration are kept; if reading fails the helper returns an empty object and
				// the file gets only these two keys.
				JSONObject pieceStateJson = getSavedStateJSONObject();

				pieceStateJson.put("itemCount", puzzlePieceList.length());
				pieceStateJson.put("pieceList", puzzlePieceList);

				final String jsonCode = pieceStateJson.toString();

				if (jsonCode != null && jsonCode.length() > 0) {
					// Write state to disk
					AppUtils.writeTextFile(getStateHistoryFilePath(), jsonCode);
				}
			} catch (Exception ex) {
				AppUtils.getExceptionMessage(ex);
			}
		}
	}

	/**
	 * Stores the whole move list as one JSON string under a fixed key; commit writes
	 * synchronously, and synchronized keeps two callers on this view from interleaving.
	 */
	private synchronized void saveRandomMoves() {
		SharedPreferences.Editor editor = getContext().getSharedPreferences("tek.games.net.jigsawpuzzle", Context.MODE_PRIVATE).edit();
		editor.putString("RandomPuzzleMoves", randomMoves.toString());
		editor.commit();
	}

	/**
	 * Keeps the caller's list object itself, so later changes on either side affect the same list.
	 */
	public void setItems(ArrayList<PuzzlePiece> pieces) {
		this.pieces = pieces;
	}

	public void setOnPuzzleBoardCompleteListener(PuzzleBoardCompleteListener listener) {
		this.completeListener = listener;
	}

	/**
	 * Sums countIds over the pieces, so a merged group adds every id it holds rather than 1.
	 */
	public int getItemInnerCount() {
		int result = 0;
		if (pieces == null) {
			return 0;
		}
		for (PuzzlePiece puzzlePiece : pieces) {
			result += puzzlePiece.countIds();
		}
		return result;
	}

	public boolean hasPreviewBitmap() {
		return previewBitmap != null;
	}

	/**
	 * Returns the stored pieceList as it is, or an empty array when there is no saved state or the
	 * file can't be read or parsed.
	 */
	public JSONArray getRawPuzzlePiecesFromSavedState() {
		JSONArray result = new JSONArray();
		if (hasSavedState()) {
			try {
				String jsonCode = AppUtils.readFileText(getStateHistoryFilePath());
				JSONObject pieceStateJson = new JSONObject(jsonCode);
				result = pieceStateJson.getJSONArray("pieceList");
			} catch (Exception ex) {
				AppUtils.getExceptionMessage(ex);
				result = new JSONArray();
			}
		}
		return result;
	}

	public int getItemCount() {
		if (pieces == null) {
			return 0;
		}
		return pieces.size();
	}

	/**
	 * False for a null list, an empty list, or a list in which every piece is locked.
	 */
	public boolean hasUnlockedPiece() {
		if (pieces != null) {
			for (PuzzlePiece puzzlePiece : pieces) {
				if (!puzzlePiece.isLocked()) {
					return true;
				}
			}
			return false;
		}

		return false;
	}

	public boolean hasDroppedPiece() {
		return pieceDropped;
	}

	/**
	 * Merges a piece with touching neighbours. Returns the resulting piece when the piece
	 * is placed correctly or joined a neighbour, otherwise null.
	 */
	private PuzzlePiece mergeWithNeighbors(PuzzlePiece dropped) {
		if (pieces == null) return null;

		PuzzlePiece result = null;
		final int lastIndex = pieces.size() - 1;

		// A snapped piece is merged with any other piece it fits over, locked or not, and always
		// yields a non-null result; an unsnapped one joins only unlocked pieces and yields null
		// when none fits.
		if (dropped.isSnapped()) {
			int index = lastIndex;
			// A snapped edge piece is locked and moved to the front of the list, the bottom of the
			// draw order; the list size stays the same, so the scan start computed above is still
			// valid.
			dropped.restoreToBounds();

			if (dropped.isEdge()) {
				dropped.setLocked(true);
				pieces.remove(dropped);
				pieces.add(0, dropped);
			}

			// Scans from the top of the draw order down: the first fitting piece merges with
			// dropped, each later fit merges into the growing result, and removing at index while
			// walking down leaves the unvisited lower indices unchanged.
			while (index >= 0) {
				PuzzlePiece puzzlePiece = pieces.get(index);
				if (puzzlePiece != dropped) {
					if (result == null) {
						if (dropped.fitsOver(puzzlePiece)) {
							puzzlePiece.restoreToBounds();
							result = PuzzlePieceUtils.mergePieces(getContext(), dropped, puzzlePiece);
							pieces.remove(index).release();
						}
					} else {
						if (result.fitsOver(puzzlePiece)) {
							puzzlePiece.restoreToBounds();
							result = PuzzlePieceUtils.mergePieces(getContext(), result, puzzlePiece);
							pieces.remove(index).release();
						}
					}
				}
				index--;
			}

			if (result == null) {
				// Nothing absorbed: the dropped piece stays snapped.
				return dropped;
			}

			pieces.remove(dropped);
			// A locked result joins the other fixed pieces at the front; an unlocked one is placed
			// last, on top.
			if (result.isLocked()) {
				pieces.add(0, result);
			} else {
				pieces.add(result);
			}
		} else {
			// Example: pieces [L, A, B, D] with D dropped unsnapped and fitting only B: B merges
			// with D and is removed, giving [L, A, D]; A is then tested against the group, and at
			// the end D is replaced by the group, giving [L, A, DB].
			int index = lastIndex;
			PuzzlePiece absorber = null;

			while (index >= 0) {
				PuzzlePiece puzzlePiece = pieces.get(index);
				// Absorb only unlocked pieces; locked pieces are immovable.
				if (!puzzlePiece.isLocked() && puzzlePiece != dropped) {
					if (absorber == null) {
						if (dropped.fitsOver(puzzlePiece)) {
							dropped.alignTo(puzzlePiece);
							absorber = PuzzlePieceUtils.mergePieces(getContext(), dropped, puzzlePiece);
							pieces.remove(index).release();
						}
					} else {
						if (absorber.fitsOver(puzzlePiece)) {
							absorber.alignTo(puzzlePiece);
							absorber = PuzzlePieceUtils.mergePieces(getContext(), absorber, puzzlePiece);
							pieces.remove(index).release();
						}
					}
				}
				index--;
			}

			// With no neighbour absorbed the result stays null, which callers treat as a misplaced
			// piece.
			if (absorber != null) {
				pieces.remove(dropped);
				pieces.add(absorber);
				result = absorber;
			}
		}

		return result;
	}

	private boolean isValidCoordinate(int left, int top) {
		// Only negative coordinates are rejected.
		return left >= 0 && top >= 0;
	}

	/**
	 * Adds a dropped piece to the board; returns false when it was dropped outside.
	 */
	private boolean handleDrop(PuzzlePiece dropped) {
		boolean result = true;
		int left = dropped.getLeft();
		int top = dropped.getTop();
		// A drop with a negative left or top counts as outside the board and returns false.
		if (pieces != null && isValidCoordinate(left, top)) {

			PuzzlePieceUtils.markDropped(dropped);

			AppUtils.logDebug("PuzzleBoardView", "activePuzzlePieceDragEnd " + "IN " + describePiece(dropped));
			pieceDropped = true;

			// A piece whose ids are already on the board is not added again, but the call still
			// reports success.
			if (containsPiece(dropped)) {
				AppUtils.logDebug("PuzzleBoardView", "activePuzzlePieceDragEnd " + "ignored duplicated item");
				return true;
			}

			// The piece is appended before merging because mergeWithNeighbors finds it in the list
			// and removes or moves it there.
			pieces.add(dropped);
			dropped.drop(left, top);

			// A non-null result covers both a correct snap and a join with neighbours; both get
			// the glow and connect sound and may finish the puzzle.
			PuzzlePiece resultPiece = mergeWithNeighbors(dropped);
			if (resultPiece != null) {
				acknowledgeCorrectPlacement(resultPiece, dropped);
				notifyCompletion();
			} else {
				acknowledgeIncorrectPlacement(dropped);
			}
			// Counts toward a save request every tenth placement, using the same counter as
			// shuffle moves.
			notifySaveEvery(10);
		} else {
			AppUtils.logDebug("PuzzleBoardView", "activePuzzlePieceDragEnd " + "OUT");
			result = false;
		}

		invalidate();
		return result;
	}

	public void init(DragContainer dragContainer, String metaDataPath, String puzzleImagePath, String puzzleUuid, Rect boardRect, Rect viewRect, boolean rotating) {
		AppUtils.logInfo("PuzzleBoardView", "init");
		// Stores the drag container, which drags and hit-test scaling need, registers this view as
		// its own drag, click and long-click listener, sets up the rects, and starts music and the
		// play timer through resume.
		this.dragContainer = dragContainer;
		this.metaDataPath = metaDataPath;
		this.puzzleImagePath = puzzleImagePath;
		this.puzzleUuid = puzzleUuid;
		this.pieceDropped = false;
		this.rotating = rotating;

		dragThreshold = AppUtils.dpToPx(getContext(), 5);
		setOnDragListener(this);
		setOnClickListener(this);
		setLongClickable(true);
		setOnLongClickListener(this);
		configureBoardRects(boardRect, viewRect);
		resume();
	}

	private int randomInRange(int min, int max) {
		// Math.random() lies in [0, 1), so for max above min the result runs from min to below
		// max, for max equal to min it is min, and for max below min it lies between them, for
		// example min 10 and max 4 give 10 - 6r, a value in (4, 10].
		return (int) (min + Math.random() * (max - min));
	}

	/**
	 * Picks a random spawn point inside the bounds, on the side of the inner rect chosen by the hint.
	 */
	private Point computePiecePosition(Rect boundsRect, Rect innerRect, int pieceDim, int layoutDirectionHint) {

		// sideSize is half the smaller margin between bounds and inner rect, and a larger piece is
		// treated as three quarters of it; for example bounds 1200x900 around an 800x600 inner
		// rect give margins 400 and 300, sideSize 150, and a 200 px piece is placed as if it were
		// 112 px.
		int sideSize = Math.min(boundsRect.width() - innerRect.width(), boundsRect.height() - innerRect.height()) / 2;
		if (pieceDim > sideSize) {
			pieceDim = 3 * sideSize / 4;
		}

		int offsetLeft, offsetTop;
		// An empty inner rect, as in the visible-area case of importPieces, spreads pieces over
		// the whole bounds; otherwise hints 1, 5, 9 use the left band, 2, 6, 10 the right band, 3,
		// 7 the top band and 4, 8 the bottom band, and any other hint gives (0, 0).
		if (innerRect.width() > 1) {
			switch (layoutDirectionHint) {
				case 1:
				case 5:
				case 9:
					offsetLeft = randomInRange(boundsRect.left, innerRect.left - pieceDim / 2);
					offsetTop = randomInRange(boundsRect.top, boundsRect.bottom - pieceDim);
					break;
				case 2:
				case 6:
				case 10:
					offsetLeft = randomInRange(innerRect.right - pieceDim / 2, boundsRect.right - pieceDim);
					offsetTop = randomInRange(boundsRect.top, boundsRect.bottom - pieceDim);
					break;
				case 3:
				case 7:
					offsetLeft = randomInRange(innerRect.left - pieceDim / 2, innerRect.right - pieceDim / 2);
					offsetTop = randomInRange(boundsRect.top, innerRect.top - pieceDim / 2);
					break;
				case 4:
				case 8:
					offsetLeft = randomInRange(innerRect.left - pieceDim / 2, innerRect.right - pieceDim / 2);
					offsetTop = randomInRange(innerRect.bottom - pieceDim / 2, boundsRect.bottom - pieceDim);
					break;
				default:
					offsetLeft = 0;
					offsetTop = 0;
					break;
			}
		} else {
			offsetLeft = randomInRange(boundsRect.left, boundsRect.right - pieceDim);
			offsetTop = randomInRange(boundsRect.top, boundsRect.bottom - pieceDim);
		}
		return new Point(offsetLeft, offsetTop);
	}

	/**
	 * Scatters the given pieces over the board and adds them with an animation.
	 */
	public void importPieces(ArrayList<PuzzlePiece> inventoryOfPuzzlePieces, Rect visibleArea) {
		if (pieces != null) {
			if (inventoryOfPuzzlePieces != null && inventoryOfPuzzlePieces.size() > 0) {
				playSound(50, "puzzle_inventory_import");
				Rect boundsRect, innerRect;
				// A visible area under 95% of the board in either dimension is used whole, with no
				// inner rect to avoid. Otherwise pieces go into the ring around the board's middle
				// two thirds.
				if (visibleArea.width() < this.boardRect.width() * 0.95 || visibleArea.height() < this.boardRect.height() * 0.95) {
					boundsRect = new Rect(visibleArea.left, visibleArea.top, visibleArea.right, visibleArea.bottom);
					innerRect = new Rect();
				} else {
					boundsRect = new Rect(0, 0, this.boardRect.width(), this.boardRect.height());
					innerRect = new Rect(0, 0, this.boardRect.width(), this.boardRect.height());
					innerRect.inset(this.boardRect.width() / 6, this.boardRect.height() / 6);
				}
				// The hint cycles 1 to 10 and back to 1, so consecutive pieces go left, right,
				// top, bottom and so on.
				int layoutDirectionHint = 0;
				for (PuzzlePiece puzzlePiece : inventoryOfPuzzlePieces) {
					int width = puzzlePiece.getWidth();
					int height = puzzlePiece.getHeight();
					int pieceSize = Math.max(width, height);
					if (layoutDirectionHint >= 10) {
						layoutDirectionHint = 1;
					} else {
						layoutDirectionHint++;
					}
					Point pos = computePiecePosition(boundsRect, innerRect, pieceSize, layoutDirectionHint);

					puzzlePiece.setLeft(pos.x);
					puzzlePiece.setTop(pos.y);

					puzzlePiece.drop(pos.x, pos.y);
					// Each piece fades in from the board's right edge at a random height; its
					// final spot was already set by setLeft, setTop and drop.
					int startX = this.boardRect.width();
					int startY = (int) Math.round(Math.random() * this.boardRect.height());

					// Period from 100 to 450 ms, so the pieces arrive at staggered times.
					int period = (int) (100 + Math.round(Math.random() * 350));
					puzzlePiece.startFade(period, startX, startY, true);
					pieces.add(puzzlePiece);

				}
				invalidate();
			}
		}
	}

	private void notifyCompletion() {
		if (completeListener != null) {
			if (isCompletionCandidate()) {
				completeListener.onBoardComplete();
			}
		}
	}

	/**
	 * Indicates whether the puzzle is complete or is close to completion.
	 */
	public boolean isCompletionCandidate() {
		// True for one locked piece, or for 2 to 9 pieces that are all locked; an empty list or
		// ten or more pieces never qualify.
		boolean result = false;
		if (pieces != null) {
			if (pieces.size() == 1 && pieces.get(0).isLocked()) {
				result = true;
			} else if (pieces.size() > 1) {
				//Last pieces
				if (pieces.size() < 10) {
					if (!hasUnlockedPiece()) {
						AppUtils.logDebug("PuzzleBoardView", "isPuzzleCompletionCandidate -> hasMultipleLockedItems -> " + String.valueOf(pieces.size()));
						result = true;
					}
				}
			}
		}

		AppUtils.logDebug("PuzzleBoardView", "isPuzzleCompletionCandidate -> itemsLeftOnBoard -> " + String.valueOf(pieces != null ? pieces.size() : 0));
		return result;
	}

	private void notifySaveEvery(int times) {
		// placementCount is shared by drops, which ask every 10, and shuffle moves, which ask
		// every 250, and returns to 0 only when a save is requested; for example a count of 8 left
		// by shuffle moves reaches 10 after two drops and triggers a save, and on an empty board
		// the count still rises but nothing is requested.
		if (saveListener != null && pieces != null) {
			placementCount++;
			if (pieces.size() > 0 && placementCount % times == 0) {
				placementCount = 0;
				saveListener.onSaveRequested();
			}
		}
	}

	private void updatePlayDuration() {
		// A start of 0, as while paused, or a start in the future adds nothing, and restarting the
		// stretch keeps repeated calls from counting the same time twice.
		if (sessionStartTime > 0 && sessionStartTime < new Date().getTime()) {
			gamePlayDuration += (new Date().getTime() - sessionStartTime);
			sessionStartTime = new Date().getTime();
		}
	}

	public void resume() {
		startBackgroundMusic();
		sessionStartTime = new Date().getTime();
	}

	public void pause() {
		// Setting stopRequested ends a running autoShuffle loop after its current sleep; resume
		// does not clear it, autoShuffle does that itself.
		stopBackgroundMusic();
		updatePlayDuration();
		sessionStartTime = 0;
		stopRequested = true;
	}

	/**
	 * Fade state for the preview image; drawPreview samples fadeAnimation into transformation on
	 * each frame.
	 */
	private Transformation transformation;
	private AlphaAnimation fadeAnimation;

	private Bitmap previewBitmap;
	private Paint previewPaint;
	private Rect previewSrcRect;
	private Rect previewDstRect;
	private MediaPlayer backgroundMusic;

	/**
	 * True only between the first sampled frame of the fade and its end or cancel.
	 */
	private boolean isFadeAnimating() {
		return (transformation != null && fadeAnimation != null &&
				fadeAnimation.hasStarted() && !fadeAnimation.hasEnded());
	}


	/**
	 * @param animatedImageViewDurationInMillies set duration in millies to fade the preview image-
	 *                                           otherwise (Use 0) remove it from the board immediately
	 */
	public void hidePreview(long animatedImageViewDurationInMillies) {
		// A positive duration starts a fade-out and drawPreview recycles the bitmap once its alpha
		// reaches 0; zero or a negative value recycles it at once.
		if (hasPreviewBitmap()) {
			if (animatedImageViewDurationInMillies > 0) {
				startFade(animatedImageViewDurationInMillies, true);
			} else {
				previewBitmap.recycle();
				previewBitmap = null;
			}
			invalidate();
		}
	}

	private void startFade(long durationInMillies, boolean fadeOut) {
		// The animation isn't attached to a view; the first getTransformation call fixes its start
		// time from System.currentTimeMillis, and drawPreview must sample with the same clock.
		if (transformation == null) {
			transformation = new Transformation();
		}
		if (fadeOut) {
			fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		} else {
			fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
		}
		fadeAnimation.setDuration(durationInMillies);
		fadeAnimation.start();
		fadeAnimation.getTransformation(System.currentTimeMillis(), transformation);
	}

	/**
	 * Draws the preview bitmap into provided canvas while incorporating the opacity
	 * transformation into the preview alpha level.
	 *
	 * @param canvas - The canvas object to render the preview.
	 */
	private void drawPreview(Canvas canvas) {
		if (previewBitmap != null && !previewBitmap.isRecycled()) {
			if (isFadeAnimating()) {
				fadeAnimation.getTransformation(System.currentTimeMillis(), transformation);
				float opacity = transformation.getAlpha();
				// Alpha below 50 becomes 0 and above 225 is capped at 225, so a fade-out starts at
				// 225 whatever alpha showPreview set; for example opacity 0.18 gives 45, which
				// becomes 0 and cancels the animation.
				int imageAlpha = (int) (255 * opacity);
				if (imageAlpha < 50) {
					imageAlpha = 0;
				}
				if (imageAlpha > 225) {
					imageAlpha = 225;
				}
				//all animation done:
				if (imageAlpha == 0) {
					fadeAnimation.cancel();
				}
				previewPaint.setAlpha(imageAlpha);
			}

			canvas.drawBitmap(previewBitmap, previewSrcRect, previewDstRect, previewPaint);
			// Testing the paint after drawing removes the preview as soon as its alpha is 0,
			// including a preview shown with alpha 0.
			if (previewPaint.getAlpha() == 0) {
				hidePreview(0);
			}
		}
	}

	public void showPreview(int puzzlePreviewAlphaLevel, int sizeDivisor) {
		final int alpha;

		// -1 selects the default alpha 95; any other value goes to the paint unchanged, and the
		// whole bitmap is stretched over viewRect, so init must have run.
		if (puzzlePreviewAlphaLevel == -1) {
			alpha = 95;
		} else {
			alpha = puzzlePreviewAlphaLevel;
		}

		previewPaint = new Paint();
		previewPaint.setAlpha(alpha);
		previewBitmap = createPreviewBitmap(sizeDivisor);
		previewDstRect = new Rect(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom);
		previewSrcRect = new Rect(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
		invalidate();
	}


	/**
	 * Creates a resized bitmap for preview display, adapting to the view's dimensions.
	 */
	public Bitmap createPreviewBitmap(int sizeDivisor) {
		// sizeDivisor divides the view size, for example 1080 / 3 = 360 px wide, and must not be
		// 0. The sample size is then capped at 4.
		int desiredWidth = viewRect.width() / sizeDivisor;
		int desiredHeight = viewRect.height() / sizeDivisor;

		int[] puzzleImageData = AppUtils.getImageSampleInfo(getContext(), puzzleImagePath, desiredWidth, desiredHeight);
		int sampleSize = puzzleImageData[0];

		// Cap the sample size.
		if (sampleSize > 4) {
			sampleSize = 4;
		}

		return AppUtils.loadScaledBitmap(getContext(), puzzleImagePath, desiredWidth, desiredHeight, sampleSize, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Releases bitmap and cached images
	 */
	public void dispose() {
		// Leaves pieces null so isReady turns false and drawing and touch handling stop until a
		// new list is supplied; the preview bitmap, the background and the piece cache in
		// PuzzlePieceUtils are cleared too.
		AppUtils.logInfo("PuzzleBoardView", "dispose");
		if (pieces != null) {
			for (int i = 0; i < pieces.size(); i++) {
				pieces.get(i).release();
			}
			pieces.clear();
			pieces = null;
		}

		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(null);
		} else {
			setBackgroundDrawable(null);
		}

		PuzzlePieceUtils.clearPieceCache();
	}

	private int placementCount = 0;

	private boolean isReady() {
		// Drawing and touch handling need both rects and a piece list; the non-short-circuit &
		// gives the same result as && here.
		return boardRect != null & viewRect != null & pieces != null;
	}

	public boolean hasSavedState() {
		return hasSavedStateFor(getContext(), metaDataPath, rotating, puzzleUuid);
	}

	private JSONObject getSavedStateJSONObject() {
		// Without a stored state it builds a skeleton with itemCount 0, an empty pieceList, the
		// current rotating flag and playDuration 1; a read or parse error gives an empty object.
		JSONObject itemStateNode = new JSONObject();
		try {
			if (hasSavedState()) {
				String contentState = AppUtils.readFileText(getStateHistoryFilePath());
				itemStateNode = new JSONObject(contentState);
			} else {
				itemStateNode.put("itemCount", 0);
				itemStateNode.put("pieceList", new JSONArray());
				itemStateNode.put("rotating", rotating);
				itemStateNode.put("playDuration", 1);
			}
		} catch (Exception e) {
			AppUtils.logDebug("PuzzleBoardView", "Error in getSavedStateJSONObject");
			itemStateNode = new JSONObject();
		}

		return itemStateNode;
	}

	public boolean saveCurrentState() {
		// Writes only when the board has pieces and pieceDropped is set; otherwise it deletes the
		// saved file and returns false. The state is rebuilt from the live list, and
		// getGamePlayDuration first adds the running stretch.
		if (getItemCount() > 0 && hasDroppedPiece()) {
			try {
				JSONObject itemStateNode = new JSONObject();
				itemStateNode.put("itemCount", pieces.size());
				itemStateNode.put("rotating", rotating);
				itemStateNode.put("pieceList", PuzzlePieceUtils.piecesToJson(pieces));
				itemStateNode.put("playDuration", getGamePlayDuration());
				final String jsonCode = itemStateNode.toString();
				if (jsonCode != null && jsonCode.length() > 0) {
					// Write state to disk
					AppUtils.writeTextFile(getStateHistoryFilePath(), jsonCode);
				}
				return true;
			} catch (Exception ex) {
				AppUtils.getExceptionMessage(ex);
				return false;
			}
		}
		AppUtils.logDebug("PuzzleBoardView", "saveCurrentState -> deleteSavedState");
		deleteSavedState();

		return false;
	}

	private String getStateHistoryFilePath() {
		return buildStateFilePath(getContext(), metaDataPath, rotating, puzzleUuid);
	}

	/**
	 * Slashes and dots in the metadata path and uuid become underscores so each forms one folder
	 * name, and rotating and non-rotating games get separate folders; for example metadata
	 * a/b.json and uuid x.y with rotation give history/a_b_json/rotating/x_y/puzzleBoard.tmp.
	 */
	private static String buildStateFilePath(Context context, String metaDataPath, boolean rotating, String puzzleUuid) {
		return AppUtils.getPuzzleHistoryPath(context) + "/" +
				metaDataPath.replace("/", "_").replace(".", "_") + "/" +
				(rotating ? "rotating" : "noneRotating") + "/" +
				puzzleUuid.replace("/", "_").replace(".", "_") + "/" + "puzzleBoard.tmp";
	}

	public static boolean hasSavedStateFor(Context context, String metaDataPath, boolean rotating, String puzzleUuid) {
		String historyContents = "";
		String path = buildStateFilePath(context, metaDataPath, rotating, puzzleUuid);
		// A save counts only if the file exists, is not empty, parses as JSON and has itemCount
		// above 0; a missing itemCount key makes getInt throw, which gives false.
		try {
			File file = new File(path);
			if (file.exists()) {
				historyContents = AppUtils.readFileText(path);
				if (historyContents != null && historyContents.length() > 0) {

					JSONObject itemStateNode = new JSONObject(historyContents);
					int itemCount = itemStateNode.getInt("itemCount");
					if (itemCount > 0) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			AppUtils.logDebug("PuzzleBoardView", "hasSavedState (static) -> " + historyContents);
			AppUtils.getExceptionMessage(ex);
		}

		return false;
	}


	/**
	 * Restores the pieces from the saved state.
	 *
	 * @return the number of pieces and the number of ids they contain
	 */
	public int[] loadSavedState(ArrayList<PuzzlePiece> backupPiecesList) {
		// Always replaces the list, with an empty one when nothing is stored or loading fails; on
		// success rotating and play time come from the file, overriding init, and pieceDropped is
		// set so a later save keeps the state. The result is {pieceCount, idCount}.
		pieces = new ArrayList<PuzzlePiece>();
		if (hasSavedState()) {
			try {
				pieceDropped = true;
				String savedJsonSource = AppUtils.readFileText(getStateHistoryFilePath());
				JSONObject json = new JSONObject(savedJsonSource);
				rotating = json.getBoolean("rotating");
				gamePlayDuration = json.optLong("playDuration");
				pieces = PuzzlePieceUtils.piecesFromJson(getContext(), json.getJSONArray("pieceList"), backupPiecesList, boardRect);
				if (isMainThread()) {
					invalidate();
				} else {
					postInvalidate();
				}
			} catch (Exception ex) {
				AppUtils.getExceptionMessage(ex);
				pieces = new ArrayList<PuzzlePiece>();
			}
		}
		int pieceCount = pieces.size();
		int idCount = 0;
		for (PuzzlePiece puzzlePiece : pieces) {
			idCount += puzzlePiece.countIds();
		}
		return new int[]{pieceCount, idCount};
	}

	public static void deleteSavedStateFor(Context context, String metaDataPath, boolean rotating, String puzzleUuid) {
		String path = buildStateFilePath(context, metaDataPath, rotating, puzzleUuid);
		AppUtils.deleteRecursively(path);
	}

	public void deleteSavedState() {
		AppUtils.deleteRecursively(getStateHistoryFilePath());
	}

	/**
	 * Removes unlocked pieces from the board; unless {@code includeAll} is set,
	 * pieces for which {@code isGroupLargerThan(1)} holds stay.
	 */
	private ArrayList<PuzzlePiece> takeUnlockedPieces(boolean includeAll) {
		// Walks from the end so removals don't shift unvisited items, and inserts at the front of
		// the result so it keeps the board order.
		ArrayList<PuzzlePiece> result = new ArrayList<PuzzlePiece>();
		if (pieces != null && pieces.size() > 0) {
			for (int i = pieces.size() - 1; i >= 0; i--) {
				PuzzlePiece puzzlePiece = pieces.get(i);
				if (!puzzlePiece.isLocked()) {
					if (includeAll) {
						result.add(0, pieces.remove(i));
					} else if (!puzzlePiece.isGroupLargerThan(1)) {
						result.add(0, pieces.remove(i));
					}
				}
			}
			if (result.size() > 0) {
				invalidate();
			}
		}
		return result;
	}

	/**
	 * Animates the movable pieces off the board and hands them to the callback afterwards.
	 */
	public void returnPiecesToInventory(final ResultCallback callback, final boolean includeAll) {
		// The callback is posted only when at least one piece was animated.
		if (pieces != null && pieces.size() > 0) {
			boolean animated = false;
			for (int i = pieces.size() - 1; i >= 0; i--) {
				PuzzlePiece puzzlePiece = pieces.get(i);
				// Only unlocked single pieces, not groups larger than 1, fade toward the right
				// edge over 450 ms; with includeAll the callback later also receives unlocked
				// groups that were not animated.
				if (!puzzlePiece.isLocked() && !puzzlePiece.isGroupLargerThan(1)) {
					int targetX = boardRect.width();
					int targetY = (int) Math.round(Math.random() * boardRect.height());
					pieces.get(i).startFade(450, targetX, targetY, false);
					animated = true;
				}
			}
			if (animated) {
				invalidate();
				// After 300 ms the pieces still unlocked at that moment are taken off the board
				// and handed to the callback.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						callback.onResult(takeUnlockedPieces(includeAll));
					}
				}, 300L);
			}
		}
	}

	public void stopBackgroundMusic() {
		// Releases the player only while it reports playing; an exception clears the reference.
		try {
			if (backgroundMusic != null) {
				if (backgroundMusic.isPlaying()) {
					backgroundMusic.release();
					backgroundMusic.setOnCompletionListener(null);
					backgroundMusic = null;
				}
			}
		} catch (Exception ex) {
			AppUtils.logInfo("PuzzleBoardView", "turnBackgroundMusicOff Error");
			backgroundMusic = null;
		}
	}

	public void startBackgroundMusic() {
		try {
			// Does nothing while a player exists; otherwise reads the music switch, default on,
			// and the asset name, with a default, from PreferenceStore before starting playback.
			if (backgroundMusic == null) {
				if (PreferenceStore.getInstance(getContext()).getBoolean("isInGameBackgroundMusicOn", true)) {
					String assetName = PreferenceStore.getInstance(getContext()).getString("board_background_music_path", "music_game_background_1");

					backgroundMusic = SoundManager.getInstance(
							getContext()).playMusic(assetName, true);

				}
			}
		} catch (Exception ex) {
			AppUtils.logInfo("PuzzleBoardView", "turnBackgroundMusicOn Error");
			backgroundMusic = null;
		}

	}

	private void rotatePiece(PuzzlePiece puzzlePiece, boolean playSound) {
		// Rotation can complete a fit, so after turning an unlocked piece it runs the same merge
		// step as a drop; unlike a drop, a miss plays no sound, and playSound false passes the
		// name no_sound.
		if (puzzlePiece != null && rotating) {
			if (!puzzlePiece.isLocked()) {
				puzzlePiece.rotate90();
				playSound(0, playSound ? "puzzle_piece_rotate" : "no_sound");
				PuzzlePiece resultPiece = mergeWithNeighbors(puzzlePiece);
				if (resultPiece != null) {
					acknowledgeCorrectPlacement(resultPiece, puzzlePiece);
					notifyCompletion();
				}
				invalidate();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// A click rotates the piece selected by the preceding down, only in rotating mode; the
		// size check covers a list that changed since then.
		if (selectedIndex > -1 && rotating) {
			if (pieces != null && selectedIndex < pieces.size()) {
				PuzzlePiece puzzlePiece = pieces.get(selectedIndex);
				if (!puzzlePiece.isLocked()) {

					AppUtils.logDebug("PuzzleBoardView", "onClick");
					rotatePiece(puzzlePiece, true);
				}
			}
		}
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Ensures a non-null list once the view has a size, so from then until dispose isReady
		// depends only on the rects.
		super.onSizeChanged(w, h, oldw, oldh);

		if (pieces == null) {
			pieces = new ArrayList<PuzzlePiece>();
		}
	}

	private int findPieceIndexAt(int x, int y, int currentIndex, boolean checkLockedItemOnly) {
		// Searches from the top of the draw order, skipping currentIndex, and returns the first
		// hit whose locked state matches the request: unlocked pieces normally, locked ones with
		// checkLockedItemOnly; hitTest uses the container's scale factor, so dragContainer must be
		// set.
		if (isValidCoordinate(x, y)) {
			if (pieces != null) {
				for (int i = pieces.size() - 1; i >= 0; i--) {
					if (i != currentIndex && pieces.get(i).hitTest(x, y, dragContainer.getScaleFactor())) {
						if ((!pieces.get(i).isLocked() && !checkLockedItemOnly) ||
								(pieces.get(i).isLocked() && checkLockedItemOnly))
							return i;
					}
				}
			}
		}
		return -1;
	}


	public PuzzlePiece getPieceAt(int index) {
		// Returns null when index is not below the piece count, including when the list is null.
		return getItemCount() > index ? pieces.get(index) : null;
	}

	/**
	 * Checks whether a piece with the same ids is already on the board.
	 */
	public boolean containsPiece(PuzzlePiece dropped) {
		if (pieces != null && pieces.size() > 0) {
			for (PuzzlePiece puzzlePiece : pieces) {
				if (puzzlePiece.matchesIds(dropped)) {
					return true;
				}
			}
		}
		return false;
	}

	//debug
	private String describePiece(PuzzlePiece puzzlePiece) {
		// Builds a log string with the image's width, height and density, or NA when there is no
		// piece or image.
		String result = "NA";
		if (puzzlePiece != null) {
			try {
				if (puzzlePiece.getImage() != null) {
					result = "w: " + puzzlePiece.getImage().getWidth() +
							" h: " + puzzlePiece.getImage().getHeight() +
							" d: " + puzzlePiece.getImage().getDensity();
				}

			} catch (Exception ex) {
				AppUtils.getExceptionMessage(ex);
			}
		}
		return result;
	}

	private void acknowledgeIncorrectPlacement(PuzzlePiece puzzlePiece) {
		AppUtils.logDebug("PuzzleBoardView", "acknowledgeIncorrectlyPlacedPiece");
		playSound(0, "puzzle_piece_put");
	}

	private void acknowledgeCorrectPlacement(PuzzlePiece puzzlePiece, PuzzlePiece droppedPiece) {
		AppUtils.logDebug("PuzzleBoardView", "acknowledgeCorrectlyPlacedPiece " + describePiece(puzzlePiece));
		// The glow runs on the merged result and also receives the piece that was dropped; the
		// connect sound follows after 50 ms.
		puzzlePiece.startGlow(400, droppedPiece);
		playSound(50, "puzzle_piece_connect_1");
	}

	private void configureBoardRects(Rect boardRect, Rect viewRect) {
		// The rects are kept by reference; the border paint is created only when their sizes
		// differ, so onDraw draws no outline when the board fills the view.
		this.boardRect = boardRect;
		this.viewRect = viewRect;

		if (this.boardRect.width() != this.viewRect.width() || this.boardRect.height() != this.viewRect.height()) {
			// Outline the board when it doesn't fill the view
			int borderWidth = AppUtils.dpToPx(getContext(), 4);
			borderPaint = new Paint();
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(Color.argb(100, 255, 255, 255));
			borderPaint.setAntiAlias(false);
			borderPaint.setStyle(Paint.Style.STROKE);
		}
	}

	private void playSound(long delay, String soundResourceName) {
		// The delay is passed to SoundManager with the sound name.
		SoundManager.getInstance(getContext()).playSound(soundResourceName, delay);

	}

	public long getGamePlayDuration() {
		// Adds the running stretch first, so the result includes the time up to now.
		updatePlayDuration();
		return gamePlayDuration;
	}

	/**
	 * Called from notifyCompletion when isCompletionCandidate holds after a merge.
	 */
	public interface PuzzleBoardCompleteListener {
		void onBoardComplete();
	}

	/**
	 * Called by notifySaveEvery when the placement count reaches a multiple of its interval.
	 */
	public interface PuzzleBoardSaveRequestListener {
		void onSaveRequested();
	}

	private void placeRandomPiece(final int randomPieceIndex, final int randomX, final int randomY) {
		// Skips out-of-range indexes, locked pieces and re-entry while placingPiece is set.
		if (randomPieceIndex < 0 || randomPieceIndex >= pieces.size()) {
			return;
		}
		PuzzlePiece puzzlePiece = pieces.get(randomPieceIndex);
		if (puzzlePiece.isLocked() || placingPiece) {
			return;
		}

		placingPiece = true;

		pieceDropped = true;
		puzzlePiece.setTop(randomY);
		puzzlePiece.setLeft(randomX);

		puzzlePiece.drop(randomX, randomY);


		PuzzlePiece resultPiece = mergeWithNeighbors(puzzlePiece);
		if (resultPiece != null) {
			acknowledgeCorrectPlacement(resultPiece, puzzlePiece);
			notifyCompletion();
		} else if (rotating) {
			// A null result means an unsnapped piece joined nothing, so the list is unchanged and
			// the index still names the same piece; rotating it silently runs the merge check once
			// more.
			rotatePiece(pieces.get(randomPieceIndex), false);
		}
		notifySaveEvery(250);
		invalidate();

		placingPiece = false;
	}

	public void autoShuffle(final Handler handler, final boolean generateMoveSequence) throws InterruptedException {
		// Blocks the calling thread, posting one random move every 20 ms until one piece is left
		// or stopRequested is set; on the handler's own thread the posted moves could not run
		// while the loop waits.
		if (pieces == null || pieces.size() <= 0) {
			return;
		}

		stopRequested = false;
		placingPiece = false;

		// The move list is saved before the loop and again after it ends.
		saveRandomMoves();

		while (pieces.size() > 1 && !stopRequested) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Move a random piece to a random point on the board
					if (pieces != null) {
						// The index is rounded from [0, size - 1], so the first and last pieces
						// are half as likely as the others; for 3 pieces the odds are 0.25, 0.5
						// and 0.25. x and y span 0 to the board size inclusive.
						final int randomPieceIndex = (int) Math.round(Math.random() * (pieces.size() - 1));
						final int randomX = (int) Math.round(Math.random() * boardRect.width());
						final int randomY = (int) Math.round(Math.random() * boardRect.height());
						try {
							// A move is recorded before it is applied, including moves that
							// placeRandomPiece then skips.
							if (generateMoveSequence) {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("randomPieceIndex", randomPieceIndex);
								jsonObject.put("randomX", randomX);
								jsonObject.put("randomY", randomY);
								randomMoves.put(jsonObject);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						placeRandomPiece(randomPieceIndex, randomX, randomY);
					}

				}
			});

			// The 20 ms pause sets the pace at which moves are posted.
			Thread.sleep(20);
		}

		saveRandomMoves();
	}
}
