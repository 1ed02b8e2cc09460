/*
 * Runs a custom touch-driven drag of a PuzzlePiece over a single child view, and draws the piece
 * itself on top of the child instead of using a system drag shadow. startDrag collects the
 * DropTarget views in the child tree and keeps those that accept ACTION_DRAG_STARTED.
 * dispatchTouchEvent then feeds move events to setDragXY and sends ACTION_DRAG_LOCATION to the
 * targets under the finger, until up or cancel calls drop. drop offers ACTION_DROP to a hit
 * target, falls back to ACTION_DRAG_ENDED, and then clears the drag state. When customDragEnabled
 * is false, startDrag uses the platform drag-and-drop instead, and dispatchDragEvent tracks the
 * position.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;

public class DragContainer extends ViewGroup {

  /**
   * Receives a text tag for each start or drop outcome, whether that outcome took the expected
   * path, and the piece's countIds() value, which is 0 when there is no piece.
   */
  public interface DragStatusListener {
    void onStatus(String status, boolean isNormal, int pieceId);
  }

  /**
   * Keeps the base builder's shadow size and touch point but draws nothing, so the platform drag
   * in the fallback path shows no image.
   */
  private static class NoShadowBuilder extends DragShadowBuilder {
    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
      super.onProvideShadowMetrics(shadowSize, touchPoint);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
      // No shadow is drawn; the container draws the dragged piece itself
    }

    private NoShadowBuilder(View v) {
      super(v);
    }
  }

  private PuzzlePiece dragPiece;
  /**
   * Drag point in this container's coordinates; setDragXY may move dragY upward for small pieces.
   */
  private float dragX, dragY;
  /**
   * Screen coordinates of the last touch that fell inside this view; hit tests and target-relative
   * drop points use these.
   */
  private float dragRawX, dragRawY;
  /**
   * Set by setScaleAndOffset; startY also limits the small-piece lift near the bottom edge, and
   * both feed the piece position written back in drawDragged.
   */
  private int startX, startY;
  private boolean dragging;
  private List<DropTarget> dropTargets = new ArrayList<>();
  private float scaleFactor = 1.0f;
  /**
   * True only while startDrag is polling targets, so a startDrag call made from inside acceptDrop
   * is refused.
   */
  private boolean starting = false;
  private boolean customDragEnabled = true;
  /**
   * This view's screen rectangle, computed on the first touch of a drag and cleared by reset so
   * the next drag recomputes it.
   */
  private Rect dragBounds = null;
  /**
   * -1 until it is loaded from the dimension resource by the first small-piece check.
   */
  private int touchableSize = -1;

  public boolean loggingEnabled = false;

  /**
   * Exceptions thrown by the listener are swallowed, so status reporting never interrupts drag
   * handling.
   */
  private void reportStatus(String status, boolean is_normal, PuzzlePiece piece) {
    try {
      if (statusListener != null)
        statusListener.onStatus(status, is_normal, piece == null ? 0 : piece.countIds());
    } catch (Exception e) {
      AppUtils.getExceptionMessage(e);
    }
  }

  private DragStatusListener statusListener = null;

  public void setStatusListener(DragStatusListener statusListener) {
    this.statusListener = statusListener;
  }

  /**
   * Runs at drag start, after every drop and after every failed start.
   */
  private void reset() {
    dragBounds = null;
    dropTargets.clear();
  }

  public interface DropTarget {
    boolean acceptDrop(DropInfo info);
  }

  /**
   * x and y stay -1 when the target is not a View; mode holds one of the DragEvent action
   * constants.
   */
  public class DropInfo {
    // x/y: drag point relative to the target view
    PuzzlePiece piece;
    int x = -1;
    int y = -1;
    int mode = -1;
    boolean force = false;

    public void setMode(int mode) {
      this.mode = mode;
    }

    public void setX(int x) {
      this.x = x;
    }

    public void setY(int y) {
      this.y = y;
    }

    public int getX() {
      return x;
    }

    public int getY() {
      return y;
    }

    public void setForce(boolean forced) {
      force = forced;
    }

    public PuzzlePiece getPiece() {
      return piece;
    }

    public boolean isForce() {
      return force;
    }

    public void setPiece(PuzzlePiece piece) {
      this.piece = piece;
    }

    public int getMode() {
      return mode;
    }

  }

  /**
   * Targets are tried in collection order, and only one under the raw touch point is offered the
   * drop; the first that returns true ends the loop. If none accepts, every target gets
   * ACTION_DRAG_ENDED whatever its position, and the status is marked bad if any of them returns
   * false. The drag state is cleared in every case.
   */
  private void drop() {
    boolean ended = false;
    for (DropTarget target : dropTargets) {
      if (dispatchToTarget(target, dragPiece, DragEvent.ACTION_DROP, false, true)) {
        reportStatus("Drop/DragEnd DROP", true, dragPiece);
        ended = true;
        break;
      }
    }

    if (!ended) {
      if (dispatchToAll(dropTargets, dragPiece, DragEvent.ACTION_DRAG_ENDED, false, false)) {
        reportStatus("Drop/DragEnd ENDED", true, dragPiece);
      } else {
        reportStatus("Drop/DragEnd ENDED bad", false, dragPiece);
      }
    }
    dragging = false;
    dragPiece = null;
    reset();
  }

  /**
   * Touches outside this view's screen bounds are ignored, so the drag point keeps its last inside
   * position. Example: bounds left 0, top 100 and raw (50, 400) give dragX 50 and dragY 300.
   */
  private void setDragXY(MotionEvent ev) {
    if (dragBounds == null) {
      dragBounds = new Rect();
      int[] coords = new int[2];
      getDrawingRect(dragBounds);
      getLocationOnScreen(coords);
      dragBounds.offset(coords[0], coords[1]);
    }
    if (dragBounds == null || ev == null || !dragBounds.contains((int) ev.getRawX(), (int) ev.getRawY())) {
      return;
    }
    dragRawX = ev.getRawX();
    dragRawY = ev.getRawY();
    dragX = dragRawX - dragBounds.left;
    dragY = dragRawY - dragBounds.top;

    // Shift small pieces upwards on each touch action
    // so that the smallest possible dragging area of a puzzle piece can be guaranteed
    if (dragPiece != null) {
      if (touchableSize == -1) {
        touchableSize = (int) getContext().getResources().getDimension(R.dimen.puzzle_piece_smallest_touchable_size);
      }
      int scaledWidth = Math.round(Math.max(dragPiece.getWidth(), dragPiece.getHeight()) * scaleFactor);
      if (scaledWidth < touchableSize) {
        // The lift is capped at half the touchable size, at the touchable size minus the piece
        // height, and at the piece height itself. Example: touchableSize 96, a 40x30 piece, scale
        // 1: scaledWidth 40 < 96, min(48, 66) = 48, then min(48, 30) = 30, so with room on both
        // sides dragY 300 becomes 270.
        int desiredOverlappedWidth = Math.min(touchableSize / 2, touchableSize - dragPiece.getHeight());
        desiredOverlappedWidth = Math.min(desiredOverlappedWidth, dragPiece.getHeight());
        // Near the bottom edge, the lift is capped at the distance left below the point and never
        // goes below zero.
        if (getHeight() - (startY + dragY) < (desiredOverlappedWidth * 2)) {
          desiredOverlappedWidth = Math.min(desiredOverlappedWidth, (int) (getHeight() - (dragY + startY)));
          desiredOverlappedWidth = desiredOverlappedWidth < 0 ? 0 : desiredOverlappedWidth;
        } else if (desiredOverlappedWidth > dragY - (scaledWidth / 4)) {//x>0
          desiredOverlappedWidth = (int) (dragY - 0 - (scaledWidth / 4));
          desiredOverlappedWidth = desiredOverlappedWidth < 0 ? 0 : desiredOverlappedWidth;
        }
        dragY -= desiredOverlappedWidth;
      }
    }
  }

  /**
   * Serves the platform drag path: it subtracts this view's screen position from the event
   * coordinates, toggles dragging, redraws, and still forwards the event to the children.
   */
  @Override
  public boolean dispatchDragEvent(DragEvent event) {
    int[] coordinates = new int[2];
    getLocationOnScreen(coordinates);

    switch (event.getAction()) {
      case DragEvent.ACTION_DRAG_STARTED:
        dragX = event.getX() - coordinates[0];
        dragY = event.getY() - coordinates[1];
        dragging = true;
        break;

      case DragEvent.ACTION_DRAG_LOCATION:
        dragX = event.getX() - coordinates[0];
        dragY = event.getY() - coordinates[1];
        break;

      case DragEvent.ACTION_DROP:
        dragX = event.getX() - coordinates[0];
        dragY = event.getY() - coordinates[1];
        dragging = false;
        break;

      case DragEvent.ACTION_DRAG_ENDED:
        dragging = false;
        break;
    }
    invalidate();

    return super.dispatchDragEvent(event);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);

    // The piece is drawn after the children so that it appears above them; save and restore stop
    // drawDragged's translate and scale from leaking out.
    if (dragging && dragPiece != null) {
      canvas.save();
      drawDragged(canvas);
      canvas.restore();
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // While a custom drag is active, this container handles the events before the children see
    // them.
    if (customDragEnabled && dragging && dragPiece != null) {
      switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_CANCEL:
        // Cancel is handled like up, so an interrupted gesture still ends in drop().
        case MotionEvent.ACTION_UP:
          setDragXY(ev);
          drop();
          invalidate();
          // After the break, the up or cancel event still reaches super.dispatchTouchEvent below.
          break;
        case MotionEvent.ACTION_MOVE:
          setDragXY(ev);
          // Only targets under the touch point get location updates, and their results are
          // ignored.
          dispatchToAll(dropTargets, dragPiece, DragEvent.ACTION_DRAG_LOCATION, false, true);
          invalidate();
          return true;
        case MotionEvent.ACTION_DOWN:
        // A new down or extra pointers are consumed so that the children never receive them
        // mid-drag.
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_POINTER_2_DOWN:
        case MotionEvent.ACTION_POINTER_2_UP:
          AppUtils.logInfo("DragContainer", "dispatchTouchEvent consume & ignore action:" + ev.getAction());
          return true;
        default:
          setDragXY(ev);
          AppUtils.logInfo("DragContainer", "dispatchTouchEvent pass-through action:" + ev.getAction());
          return super.dispatchTouchEvent(ev);
      }
    }
    return super.dispatchTouchEvent(ev);
  }

  public DragContainer(Context context) {
    super(context, null);
  }

  public DragContainer(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DragContainer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Ends an active drag as a drop and also clears the listener; setStatusListener must be called
   * again for later drags to report.
   */
  public void cancelDrag() {
    if (customDragEnabled) {
      if (dragging && dropTargets != null) {
        drop();
        dragBounds = null;
        statusListener = null;
      }
    }
  }

  public boolean isDragging() {
    return dragging;
  }

  /**
   * Returns true only when at least one target accepted ACTION_DRAG_STARTED. Targets are polled in
   * reverse index order so that refusing ones can be removed during the loop. On success, the
   * piece's left and top are shifted by its drag offset. The bad 3 branch covers a null piece or a
   * drag that is already running or starting, and it is reported as normal.
   */
  public boolean startDrag(View source, ClipData data, PuzzlePiece piece, int flag, String title) {
    if (!customDragEnabled) {
      dragPiece = piece;
      // Versions above N use startDragAndDrop; older ones use startDrag.
      if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
        return source.startDragAndDrop(data, new NoShadowBuilder(source), piece, flag);
      return source.startDrag(data, new NoShadowBuilder(source), piece, flag);
    }

    if (!dragging && !starting && piece != null) {
      starting = true;
      reset();
      // Only the first child is searched, matching the single-child rule in onMeasure.
      collectDropTargets(getChildAt(0));
      if (dropTargets.size() > 0) {
        for (int i = dropTargets.size() - 1; i >= 0; i--) {
          if (!dispatchToTarget(dropTargets.get(i), piece, DragEvent.ACTION_DRAG_STARTED, false, false)) {
            dropTargets.remove(i);
          }
        }
        if (dropTargets.size() > 0) {
          starting = false;
          dragging = true;
          dragPiece = piece;
          dragPiece.setLeft(dragPiece.getLeft() + dragPiece.getDragOffsetX());
          dragPiece.setTop(dragPiece.getTop() + dragPiece.getDragOffsetY());
          reportStatus("startDrag " + title, true, piece);
          return true;
        } else {
          starting = false;
          dragging = false;
          dragPiece = null;
          reset();
          reportStatus("startDrag bad 1 " + title, false, piece);
          return false;
        }
      }
      starting = false;
      dragging = false;
      dragPiece = null;
      reset();
      reportStatus("startDrag bad 2 " + title, false, piece);
      return false;
    }

    reportStatus("startDrag bad 3 " + title, true, piece);
    return false;
  }

  public void setScaleAndOffset(float scale, int offsetX, int offsetY) {
    scaleFactor = scale;
    startX = offsetX;
    startY = offsetY;
  }

  public float getScaleFactor() {
    return scaleFactor;
  }

  protected float getDragY() {
    return dragY;
  }

  protected float getDragX() {
    return dragX;
  }

  protected float getDragRawY() {
    return dragRawY;
  }

  protected float getDragRawX() {
    return dragRawX;
  }

  /**
   * Translates so that the piece's drag-offset point lands on the drag point, scales around the
   * piece centre, and draws the piece. It then stores a left and top derived from the transformed
   * clip bounds, the start offsets and the drag offset.
   */
  protected void drawDragged(Canvas canvas) {
    int height = dragPiece.getHeight();
    int width = dragPiece.getWidth();
    int x = dragPiece.getDragOffsetX();
    int y = dragPiece.getDragOffsetY();

    canvas.translate((int) (getDragX()) - x, (int) (getDragY()) - y);
    canvas.scale(scaleFactor, scaleFactor, width / 2, height / 2);
    dragPiece.drawShadow(canvas, 0, 0);
    dragPiece.setLeft(startX - canvas.getClipBounds().left + x);
    dragPiece.setTop(startY - canvas.getClipBounds().top + y);
  }

  /**
   * The single child fills the whole container.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    View view = getChildAt(0);

    view.layout(0, 0, r - l, b - t);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Layout and drop-target collection both use child 0 only, so exactly one child is required.
    if (getChildCount() != 1)
      throw new IllegalStateException("Only Support One Child");

    View child = getChildAt(0);
    measureChild(child, widthMeasureSpec, heightMeasureSpec);

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Depth-first search; a view that is a DropTarget is added without searching its own children.
   */
  private void collectDropTargets(View view) {
    if (view instanceof DropTarget) {
      dropTargets.add((DropTarget) view);
    } else if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      int count = viewGroup.getChildCount();
      for (int i = 0; i < count; i++) {
        collectDropTargets(viewGroup.getChildAt(i));
      }
    }
  }

  /**
   * Every target receives the event even after one returns false. The result is true only when all
   * targets return true, and it is true for an empty list.
   */
  private boolean dispatchToAll(List<DropTarget> dropTargets, PuzzlePiece piece, int dropType, boolean isForce, boolean checkTarget) {
    boolean result = true;
    for (DropTarget target : dropTargets) {
      result &= dispatchToTarget(target, piece, dropType, isForce, checkTarget);
    }

    return result;
  }

  /**
   * Returns false for a null target or piece, a miss, or an exception from the target; with
   * checkTarget false, the position test is skipped.
   */
  private boolean dispatchToTarget(DropTarget target, PuzzlePiece piece, int dropType, boolean isForce, boolean checkTarget) {
    boolean result = false;
    try {
      if (target != null && piece != null) {
        if (isTargetHit(target, checkTarget)) {
          DropInfo info = new DropInfo();
          Point dropPt = toTargetPoint(target, getDragRawX(), getDragRawY());
          info.setX(dropPt.x);
          info.setY(dropPt.y);

          info.setMode(dropType);
          info.setForce(isForce);
          info.setPiece(piece);

          result = target.acceptDrop(info);
        }
      }
    } catch (Exception e) {
      AppUtils.getExceptionMessage(e);
    }
    return result;
  }

  /**
   * Example: raw (300, 500) with the target at screen (100, 200) gives (200, 300); a target that
   * is not a View gets (-1, -1).
   */
  private Point toTargetPoint(DropTarget target, float screenRawX, float screenRawY) {
    Point dropPt = new Point(-1, -1);
    try {
      if (target instanceof View) {
        View targetView = (View) target;
        int[] coords = new int[2];
        targetView.getLocationOnScreen(coords);
        dropPt.set((int) (screenRawX - coords[0]), (int) (screenRawY - coords[1]));
      }
    } catch (Exception e) {
      AppUtils.getExceptionMessage(e);
    }
    return dropPt;
  }

  private boolean isTargetHit(DropTarget target, boolean checkTarget) {
    boolean result = false;
    try {
      result = (!checkTarget || (target != null && target instanceof View && isPointInView((View) target, (int) getDragRawX(), (int) getDragRawY())));
    } catch (Exception e) {
      AppUtils.getExceptionMessage(e);
    }
    return result;
  }

  /**
   * Tests the view's drawing rectangle moved to screen coordinates, the same test setDragXY
   * applies to this container.
   */
  private boolean isPointInView(View view, int x, int y) {
    boolean result = false;
    if (view != null) {
      Rect bounds = new Rect();
      int[] coords = new int[2];
      view.getDrawingRect(bounds);
      view.getLocationOnScreen(coords);
      bounds.offset(coords[0], coords[1]);
      result = bounds.contains(x, y);
    }
    return result;
  }

}
