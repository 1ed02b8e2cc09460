/*
 * Models one jigsaw piece, or a group of joined pieces, on a board: its bitmap, its current
 * position, its target position in the source image, its group bounds, its rotation and its lock
 * state. It also does hit testing, fit detection and drawing for the piece. Moves, drops and
 * rotations all pass through getClampedRect, which pulls left/top back onto the board and rewrites
 * one reused rect that it hands to callers. fitsOver decides whether two pieces join, using target
 * rects, centre distance and per-pixel alpha overlap. The draw methods sample glow, dim and fade
 * AlphaAnimations against the wall clock each frame; startGlow, startDim and startFade begin them.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;

public class PuzzlePiece {

    // drawable
    private Bitmap image;
    /**
     * Alpha-only mask of image, built lazily by drawFaded or drawGlow and dropped by recycleShadow
     * so it is rebuilt after a rotation.
     */
    private Bitmap shadowImage;

    // collision detection
    private int overlapThreshold = 20;
    /**
     * Distance in pixels that hitTest probes around a touch point that lands on a transparent
     * pixel.
     */
    private int touchThreshold = 20;
    /**
     * Largest centre distance that still counts as a fit or a snap; init reads it from resources
     * and caps it at half the piece's larger side.
     */
    private int snapThreshold = 150;

    // drop shadow settings
    private int dragShadowThickness = 8;
    /**
     * Offset of the resting drop shadow; dragShadowThickness is the larger offset used while
     * dragging.
     */
    private int shadowThickness = 2;
    /**
     * One lazily created Paint shared by the shadow, dim, fade and glow drawing, so each user sets
     * its colour and shader before drawing.
     */
    private Paint paint;
    /**
     * Offset from the piece's top-left corner to the point being dragged; -1 means no drag is set.
     */
    private int dragOffsetX = -1;
    private int dragOffsetY = -1;

    // detect a touch accurately, even if piece is very small
    private int minTouchSize = 150;

    // animations
    private AlphaAnimation glowAnimation;
    /**
     * Each animation has a Transformation that receives its current alpha whenever it is sampled
     * at draw time.
     */
    private Transformation glowTransformation;
    private AlphaAnimation dimAnimation;
    private Transformation dimTransformation;
    private AlphaAnimation fadeAnimation;
    private Transformation fadeTransformation;

    // reused clamped rect and the piece's group
    private Rect currentRect;
    /**
     * -1 until a group is assigned; init resets it.
     */
    private int groupId = -1;

    // game board size
    private int boardWidth;
    private int boardHeight;

    // tracking variables
    private boolean locked;

    // piece positioning in the source image.
    private Rect targetRect;
    private Rect boundsRect;

    /**
     * Stored by reference and set only by the first constructor; the second constructor leaves it
     * null.
     */
    private int[] tileIndices;

    // the current location of this puzzle piece
    private int left;
    private int top;
    private int width;
    private int height;

    /**
     * rotateBy keeps this at 0, 90, 180 or 270; setAngle writes any value as given.
     */
    private int angle;

    // overlap area used by the glow effect
    private Rect intersectRect = new Rect();

    // point the fade animation moves the piece from or toward
    private float touchX = -1;
    /**
     * -1 in both coordinates means no touch point; isFading resets both to -1 whenever no fade is
     * running.
     */
    private float touchY = -1;

    // whether the piece lies on the board's border
    private boolean edge;

    // '|'-separated ids of the pieces joined in this piece
    private String pieceIds;

    /**
     * Builds a piece whose target is its starting position. Rotation runs after init, so width,
     * height and the target rect are rotated from the unrotated image. Only 90, 180 or 270 takes
     * effect.
     */
    public PuzzlePiece(Context context, String pieceIds, int boardWidth, int boardHeight, Bitmap image,
                       int left, int top, int width, int height, int angle, int[] tileIndices) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.tileIndices = tileIndices;

        init(context, pieceIds, image, left, top, left, top);
        // Must follow init, because touchesBoardEdge reads the boundsRect that init builds.
        setEdge(touchesBoardEdge(left, top));

        if (angle != 0) {
            this.rotateBy(angle);
        }
    }

    /**
     * Clamps left/top so the piece lies on the board, then writes the result into one reused rect.
     * Every call returns the same instance, so a later call overwrites values a caller still
     * holds. Example: board width 1000, piece width 200, left 900 gives left 800 and a rect from
     * 800 to 1000. A board size of 0 skips the right/bottom clamp. That clamp runs last, so a
     * piece wider than the board ends with a negative left.
     */
    private Rect getClampedRect() {
        if (currentRect == null) {
            currentRect = new Rect();
        }

        // don't let it wander out of bounds or destroying the rect b/c it slightly overflows
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (left + width > boardWidth && boardWidth > 0) {
            left = boardWidth - width;
        }
        if (top + height > boardHeight && boardHeight > 0) {
            top = boardHeight - height;
        }

        currentRect.left = left;
        currentRect.top = top;
        currentRect.right = currentRect.left + width;
        currentRect.bottom = currentRect.top + height;

        return currentRect;
    }

    /**
     * True only on API 19, 20 and 21; drawGlow and drawFaded use simpler drawing on these levels.
     */
    private boolean isLegacyDevice() {
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.KITKAT:
            case Build.VERSION_CODES.KITKAT_WATCH:
            case Build.VERSION_CODES.LOLLIPOP:
                return true;

            default:
                return false;
        }
    }

    /**
     * Called only for the side effect of clamping left/top; the returned rect is ignored.
     */
    private void updateRect() {
        // To force bounds
        getClampedRect();
    }

    /**
     * Requires a non-null image, because width and height come from it. The target rect and bounds
     * rect both start at targetLeft/targetTop with the bitmap's size. Dimension resources are
     * rounded to the nearest pixel by adding 0.5; minTouchSize is truncated instead.
     */
    private void init(Context context, String pieceIds, Bitmap image, int left, int top, int targetLeft, int targetTop) {
        this.image = image;
        this.pieceIds = pieceIds;
        this.left = left;
        this.top = top;
        groupId = -1;
        width = image.getWidth();
        height = image.getHeight();
        locked = false;
        edge = false;

        targetRect = new Rect();
        targetRect.left = targetLeft;
        targetRect.top = targetTop;
        targetRect.right = targetRect.left + width;
        targetRect.bottom = targetRect.top + height;

        // set once, and then expanded by 'group' of pieces
        boundsRect = new Rect();
        boundsRect.left = targetLeft;
        boundsRect.top = targetTop;
        boundsRect.right = boundsRect.left + width;
        boundsRect.bottom = boundsRect.top + height;

        overlapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_overlap_pixel_threshold) + 0.5);
        touchThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_touch_pixel_threshold) + 0.5);
        snapThreshold = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_snap_to_place_threshold) + 0.5);
        dragShadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_drag_thickness) + 0.5);
        shadowThickness = (int) (context.getResources().getDimension(R.dimen.puzzle_piece_drop_shadow_thickness) + .5);
        minTouchSize = (int) context.getResources().getDimension(R.dimen.puzzle_piece_smallest_touchable_size);

        // Example: with a 120x80 piece and a resource value of 150, snapThreshold becomes 60.
        if (snapThreshold > Math.max(width, height) / 2) {
            snapThreshold = Math.max(width, height) / 2;
        }
    }

    /**
     * Uses this piece's own threshold and measures against boundsRect, as isWithinSnap does.
     */
    public boolean isSnapped() {
        return isWithinSnap(snapThreshold);
    }

    public boolean isLocked() {
        return locked;
    }

    public void rotate90() {
        rotateBy(90);
    }

    /**
     * drop subtracts these offsets, so the pointer position becomes the piece's bottom centre.
     */
    public void beginDrag() {
        // Anchor the drag at the bottom centre of the piece
        dragOffsetX = getWidth() / 2;
        dragOffsetY = getHeight();
    }

    /**
     * Moves the piece back to the top-left corner of its bounds, then clamps it; drop uses this
     * for locked pieces.
     */
    public void restoreToBounds() {
        top = getBoundsRect().top;
        left = getBoundsRect().left;
        updateRect();
    }

    /**
     * Saves only the ids, lock state, position and angle; size, target, group and edge flag are
     * not written.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();

        result.put("ids", pieceIds);
        result.put("locked", locked);
        result.put("left", left);
        result.put("top", top);
        result.put("angle", angle);

        return result;
    }

    /**
     * Rechecks a locked piece: the lock is cleared unless the piece is an edge piece and is within
     * snap distance. Unlocked pieces are left unchanged.
     */
    public void validateLock() {
        if (locked) {
            if (!isEdge() || !isSnapped()) {

                locked = false;
                AppUtils.logDebug("PuzzlePiece", "locked piece must be edge and in correct area! isEdge:" + isEdge() + " ids:" + getPieceIds());

            } else {
                locked = true;
            }
        }
    }

    /**
     * The next drawFaded or drawGlow call rebuilds the mask from the current image.
     */
    public void recycleShadow() {
        if (shadowImage != null) {
            shadowImage.recycle();
            shadowImage = null;
        }
    }

    /**
     * After this getImage returns null; draw and drawShadow then draw nothing, and hitTest returns
     * false.
     */
    public void recycleImage() {
        if (image != null) {
            image.recycle();
            image = null;
        }
    }

    public Bitmap getImage() {
        return image;
    }

    public Bitmap getShadowImage() {
        return shadowImage;
    }

    /**
     * Pieces are equal when their id strings match, ignoring case.
     */
    @Override
    public boolean equals(Object aThat) {
        if (!(aThat instanceof PuzzlePiece) || aThat == null) {
            return false;
        }

        PuzzlePiece that = (PuzzlePiece) aThat;
        return this.getPieceIds().equalsIgnoreCase(that.getPieceIds());
    }

    public int getBoardHeight() {
        return boardHeight;
    }

    public int getBoardWidth() {
        return boardWidth;
    }

    public int getDragOffsetX() {
        return dragOffsetX;
    }

    /**
     * Hashes the id string, so pieces with identical id strings hash alike.
     */
    @Override
    public int hashCode() {
        return getPieceIds().hashCode();
    }

    public int getDragOffsetY() {
        return dragOffsetY;
    }

    public Rect getBoundsRect() {
        return boundsRect;
    }

    public int getHeight() {
        return height;
    }

    public String getPieceIds() {
        return pieceIds;
    }

    /**
     * Example: ids "a|b|c" with count 2 returns true.
     */
    public boolean isGroupLargerThan(int count) {
        return countIds() > count;
    }

    /**
     * Counts the non-empty '|'-separated ids; "a||b|" counts 2, because empty segments are
     * skipped.
     */
    public int countIds() {
        int result = 0;
        String[] ids = this.getPieceIds().split("\\|");

        for (String id : ids) {
            if (id != null && id.length() > 0) {
                result += 1;
            }
        }

        return result;
    }

    public int getLeft() {
        return left;
    }

    public int[] getTileIndices() {
        return tileIndices;
    }

    public int getAngle() {
        return angle;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getTargetLeft() {
        return getTargetRect().left;
    }

    /**
     * Get intended target rect of the piece
     */
    public Rect getTargetRect() {
        return targetRect;
    }

    public int getTargetTop() {
        return getTargetRect().top;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    /**
     * True only between the start and the end of the dim animation; drawFaded advances it by
     * sampling it.
     */
    public boolean isDimming() {
        return (dimTransformation != null && dimAnimation != null && dimAnimation.hasStarted() && !dimAnimation.hasEnded());
    }

    public boolean isGlowing() {
        return (glowTransformation != null && glowAnimation != null && glowAnimation.hasStarted() && !glowAnimation.hasEnded());
    }

    /**
     * Besides reporting the fade, this forgets the touch point when no fade is running. A fade
     * started afterwards therefore needs startFade to set the point again.
     */
    public boolean isFading() {
        if (fadeTransformation != null && fadeAnimation != null) {
            if (fadeAnimation.hasStarted() && !fadeAnimation.hasEnded()) {
                return true;
            }
        }

        touchX = -1;
        touchY = -1;
        return false;
    }

    public boolean isEdge() {
        return edge;
    }

    /**
     * Does nothing on a locked piece or for any delta other than 90, 180 or 270. The angle wraps
     * by one subtraction, so 270 plus 270 gives 180. The new top-left corner comes from rotating
     * the clamped rect about its own centre.
     */
    private void rotateBy(int delta) {
        if (!isLocked()) {
            if (delta == 90 || delta == 180 || delta == 270) {
                angle += delta;
                if (angle >= 360) {
                    angle -= 360;
                }

                Matrix matrix = new Matrix();
                RectF rectF;
                Rect rect = getClampedRect();

                // Example at 90 degrees: a 200x100 piece at (0,0) has centre (100,50) and maps to
                // (50,-50)-(150,150). That gives left 50 and top -50, and the later clamp moves
                // top to 0.
                matrix.setRotate(delta, rect.exactCenterX(), rect.exactCenterY());
                rectF = new RectF(rect);
                matrix.mapRect(rectF);
                top = (int) rectF.top;
                left = (int) rectF.left;

                image = AppUtils.rotateBitmap(getImage(), delta);
                width = getImage().getWidth();
                height = getImage().getHeight();

                // The target rect rotates about the origin, so it lives in the rotated frame. At
                // 90 degrees, (10,20)-(110,70) becomes (-70,10)-(-20,110). fitsOver compares
                // targets only between pieces with equal angles, so both targets are in the same
                // frame.
                matrix.setRotate(delta, 0, 0);
                rectF = new RectF(getTargetRect());
                matrix.mapRect(rectF);
                rectF.round(getTargetRect());

                // Re-clamp to the board
                getClampedRect();
                // The mask was built from the old orientation, so it is dropped to be rebuilt.
                recycleShadow();
            }
        }
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setTop(int top) {
        this.top = top;
    }

    /**
     * Reuses and restarts a single animation. Alpha runs from 1 to 0, and drawFaded turns that
     * into a dip in opacity and back.
     */
    public void startDim(int timeMSec) {
        if (dimTransformation == null) {
            dimTransformation = new Transformation();
        }
        if (dimAnimation == null) {
            dimAnimation = new AlphaAnimation(1.0f, 0.0f);
        }
        dimAnimation.setDuration(timeMSec);
        dimAnimation.start();
        dimAnimation.getTransformation(System.currentTimeMillis(), dimTransformation);
    }

    /**
     * x and y are image coordinates; any point outside the bitmap counts as transparent.
     */
    private boolean isOpaqueAt(int x, int y) {
        if (x > -1 && x < width && y > -1 && y < height) {
            return (Color.alpha(getImage().getPixel(x, y)) > 0);
        }

        return false;
    }

    /**
     * Whether the given position lies on or near the border of the board, measured against the boundsRect
     */
    private boolean touchesBoardEdge(int left, int top) {
        return (getBoundsRect().left == left || getBoundsRect().top == top || getBoundsRect().right + 10 > boardWidth - left || getBoundsRect().bottom + 10 > boardHeight - top);
    }

    /**
     * Sets the current mouseX Y onto the piece so we can drag the piece and anchor the same spot on the puzzle piece
     */
    public void setDragPoint(int x, int y) {
        // Stores where the touch falls inside the piece, so drop can keep that same spot under the
        // finger.
        dragOffsetX = x - left;
        dragOffsetY = y - top;
    }

    public void setDragOffset(int x, int y) {
        dragOffsetX = x;
        dragOffsetY = y;
    }

    /**
     * Draw the piece with its drop shadow while it is dragged
     */
    public void drawShadow(Canvas canvas, int left, int top) {
        // Any exception while drawing is caught and passed to AppUtils.getExceptionMessage, so it
        // does not propagate out of the draw call.
        try {
            // Uses a larger offset and a darker shadow (alpha 85) than the resting draw (alpha
            // 60).
            drawFaded(canvas, left, top, dragShadowThickness, Color.argb(85, 0, 0, 0));
        } catch (Exception exc) {
            AppUtils.getExceptionMessage(exc);
        }
    }

    /**
     * Apply rotation to the puzzle piece so it matches at the given angle
     *
     * @param delta 0, 90, 180, or 270; zero does nothing
     */
    public void rotateIfNonZero(int delta) {
        if (delta != 0) {
            rotateBy(delta);
        }
    }

    /**
     * See if this piece fits against the given piece at its current position
     */
    public boolean fitsOver(PuzzlePiece tile) {
        // Five tests must all pass. The angles must be equal. The target rects must touch within 1
        // pixel. The position this piece would need, given the other piece's offset from its own
        // target, must lie on the board with 1 pixel of slack. This piece's current centre must
        // fall inside that position, closer than snapThreshold. More than overlapThreshold opaque
        // pixels must overlap. Both pieces' positions get clamped as a side effect.
        Rect irThis;
        Rect irOther;

        // Save some processing when angles differ.
        if (getAngle() != tile.getAngle()) {
            return false;
        } else {
            irThis = getClampedRect();
            irOther = tile.getClampedRect();
        }

        Rect tarOther = tile.getTargetRect();

        // Inflating by 1 lets targets that only share an edge count as intersecting. intersect
        // changes only the inflated copy, not targetRect.
        if (inflateRect(getTargetRect(), 1).intersect(tarOther)) {
            // Where the tile's position relative to its target rect should be if we are to place it.
            Rect irAdjustedFitTarget = new Rect();

            // Example: this target is (100,0)-(200,100), and the other's target (0,0)-(100,100)
            // sits at (30,40). The fit rect is (130,40)-(230,140), with centre (180,90). If this
            // piece sits at (140,50), its centre (190,100) lies inside, at distance 14.
            irAdjustedFitTarget.left = getTargetRect().left - (tarOther.left - irOther.left);
            irAdjustedFitTarget.top = getTargetRect().top - (tarOther.top - irOther.top);
            irAdjustedFitTarget.right = getTargetRect().right - (tarOther.left - irOther.left);
            irAdjustedFitTarget.bottom = getTargetRect().bottom - (tarOther.top - irOther.top);

            // Not even close?
            if (irAdjustedFitTarget.left < 0 || irAdjustedFitTarget.top < 0 || irAdjustedFitTarget.left + width > boardWidth + 1 || irAdjustedFitTarget.top + height > boardHeight + 1) {
                return false;
            } else if (irAdjustedFitTarget.contains(irThis.centerX(), irThis.centerY())) {
                // The piece is close to the target  location? Then check its pixels.
                int distance = centerDistance(irAdjustedFitTarget, irThis);

                if (distance < snapThreshold && overlapsPixels(tile, overlapThreshold)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds a piece with an explicit target. It does no rotation and no edge check, and
     * tileIndices stays null.
     */
    public PuzzlePiece(Context context, String pieceIds, int boardWidth, int boardHeight, Bitmap image,
                       int left, int top, int targetLeft, int targetTop) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;

        init(context, pieceIds, image, left, top, targetLeft, targetTop);
    }

    /**
     * Frees both bitmaps; afterwards the piece neither draws nor registers touches.
     */
    public void release() {
        recycleImage();
        recycleShadow();
    }

    /**
     * Works in board coordinates; scale is the factor by which the board is displayed. If the
     * scaled piece is smaller than minTouchSize on a side, the touch rect grows by the shortfall,
     * split between both sides. Example: width 100, scale 1, minimum 150 gives x2 -50 and an inset
     * of -25 per side, so the rect is 150 wide. The pixel tests still need opaque pixels, so only
     * points within touchThreshold of the piece's opaque pixels can hit.
     */
    public boolean hitTest(int x, int y, float scale) {
        boolean result = false;
        if (getImage() != null && !getImage().isRecycled()) {
            Rect clamped = getClampedRect();

            // Copied so that the inset does not change the shared currentRect.
            Rect rect = new Rect(clamped.left, clamped.top, clamped.right, clamped.bottom);
            if (rect.width() * scale < minTouchSize || rect.height() * scale < minTouchSize) {
                int x2 = (int) (rect.width() * scale) - minTouchSize;
                int y2 = (int) (rect.height() * scale) - minTouchSize;

                // If the piece is really small, we have to make sure the user can hit it
                rect.inset((x2 > 0 ? 0 : x2) / 2, (y2 > 0 ? 0 : y2) / 2);
            }

            // first check the anchor/drag point for an opaque pixel
            if (rect.contains(x, y)) {
                // Converts to image coordinates, using the left/top that getClampedRect has just
                // clamped.
                x = x - left;
                y = y - top;
                result = isOpaqueAt(x, y);

                // if a transparent pixel was touched, try the points touchThreshold away in eight directions
                if (!result) {
                    result = isOpaqueAt(x + touchThreshold, y);
                }
                if (!result) {
                    result = isOpaqueAt(x, y + touchThreshold);
                }
                if (!result) {
                    result = isOpaqueAt(x - touchThreshold, y);
                }
                if (!result) {
                    result = isOpaqueAt(x, y - touchThreshold);
                }
                if (!result) {
                    result = isOpaqueAt(x - touchThreshold, y - touchThreshold); // case: shifted left diagonal up
                }
                if (!result) {
                    result = isOpaqueAt(x + touchThreshold, y - touchThreshold); // case: shifted right diagonal up
                }

                if (!result) {
                    result = isOpaqueAt(x - touchThreshold, y + touchThreshold); // case: shifted left diagonal down
                }
                if (!result) {
                    result = isOpaqueAt(x + touchThreshold, y + touchThreshold); // case: shifted right diagonal down
                }
            }
        }

        return result;
    }

    /**
     * Euclidean distance between the two centres, truncated; offsets of 3 and 4 give 5.
     */
    private int centerDistance(Rect piece1, Rect piece2) {
        int x = Math.abs(piece1.centerX() - piece2.centerX());
        int y = Math.abs(piece1.centerY() - piece2.centerY());

        // Pythagorean theorem
        return (int) Math.sqrt(x * x + y * y);
    }

    /**
     * left/top here are the pointer position, and the stored drag offset is subtracted to get the
     * piece's corner. Both offsets then go back to -1 until beginDrag, setDragPoint or
     * setDragOffset sets them again. A locked piece does not move and returns to its bounds
     * instead.
     */
    public void drop(int left, int top) {
        if (!isLocked()) {
            this.left = left - dragOffsetX;
            this.top = top - dragOffsetY;

            dragOffsetX = -1;
            dragOffsetY = -1;

            // To force bounds
            updateRect();
        } else {
            restoreToBounds();
        }
    }

    /**
     * Only edge pieces can be dropped on the perimeter rect
     */
    public void setEdge(boolean value) {
        edge = value;
    }

    /**
     * Draw the piece; with the glow effect while it runs, else with its normal drop shadow
     */
    public void draw(Canvas canvas, int left, int top) {
        // The glow alpha is passed on as 0 to 100, and drawGlow turns it into the glow strength.
        try {
            if (getImage() != null && !getImage().isRecycled()) {
                if (isGlowing()) {
                    glowAnimation.getTransformation(System.currentTimeMillis(), glowTransformation);
                    drawGlow(canvas, left, top, (int) (glowTransformation.getAlpha() * 100.0f));
                } else {
                    drawFaded(canvas, left, top, shadowThickness, Color.argb(60, 0, 0, 0));
                }
            }
        } catch (Exception exc) {
            AppUtils.getExceptionMessage(exc);
        }
    }

    /**
     * Whether the piece is within the snap threshold
     */
    public boolean isWithinSnap(int snapThreshold) {
        // A rotated piece never snaps. Otherwise the centre of the clamped rect is compared with
        // the centre of boundsRect: a piece 30 right and 40 down from its bounds is 50 away, and
        // snaps only if the threshold exceeds 50.
        if (this.angle != 0) {
            return false;
        }

        Rect rcPiece = getClampedRect();
        return (centerDistance(getBoundsRect(), rcPiece) < snapThreshold);
    }

    /**
     * Whether any opaque pixels overlap with limit `threshold`; comparison is against board's target rect.
     */
    private boolean overlapsPixels(PuzzlePiece tile, int threshold) {
        // Works in target, that is source-image, coordinates. Each row of the shared area is read
        // from each bitmap at its offset from that piece's own target, and pixels opaque in both
        // are counted. The result is true as soon as the count exceeds threshold, so 20 needs 21
        // such pixels. setIntersect fails when the targets only touch, and then the result is
        // false. The loop stops if either bitmap is gone.
        int overlapPixelCount = 0;
        int[] rowPieceThis;
        int[] rowPieceOther;
        Rect rcIntersect = new Rect();
        Rect rcc = tile.getTargetRect();

        if (rcIntersect.setIntersect(this.getTargetRect(), rcc)) {

            rowPieceThis = new int[rcIntersect.width()];
            rowPieceOther = new int[rcIntersect.width()];

            // Compare the overlapping area one row at a time.
            for (int y = rcIntersect.top; y < rcIntersect.bottom; y++) {
                if (getImage() == null || tile.getImage() == null || getImage().isRecycled() || tile.getImage().isRecycled()) {
                    break;
                }

                // Copy each row from drawable bitmap into a integer array so we can compare pixels one-by-one.
                getImage().getPixels(rowPieceThis, 0, rcIntersect.width(), rcIntersect.left - getTargetLeft(), y - getTargetTop(), rcIntersect.width(), 1);
                tile.getImage().getPixels(rowPieceOther, 0, rcIntersect.width(), rcIntersect.left - tile.getTargetLeft(), y - tile.getTargetTop(), rcIntersect.width(), 1);

                // Insignificant amount of overlap is okay.
                for (int x = 0; x < rowPieceThis.length; x++) {
                    if (Color.alpha(rowPieceThis[x]) > 0 && Color.alpha(rowPieceOther[x]) > 0) {
                        if (++overlapPixelCount > threshold) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns a new rect; the input is not changed.
     */
    private Rect inflateRect(Rect rect, int size) {
        Rect result = new Rect();

        result.left = rect.left - size;
        result.top = rect.top - size;
        result.right = rect.right + size;
        result.bottom = rect.bottom + size;

        return result;
    }

    /**
     * Show glow effect for piece overlap
     */
    public void startGlow(int timeMSec, PuzzlePiece piece) {
        // Stores the overlap of both pieces' clamped rects, in board coordinates, for drawGlow. If
        // they do not overlap, no glow starts and any earlier glow keeps its state.
        if (intersectRect.setIntersect(getClampedRect(), piece.getClampedRect())) {
            if (glowTransformation == null) {
                glowTransformation = new Transformation();
            }
            if (glowAnimation == null) {
                glowAnimation = new AlphaAnimation(0.0f, 1.0f);
            }
            glowAnimation.setDuration(timeMSec);
            glowAnimation.start();
            glowAnimation.getTransformation(System.currentTimeMillis(), glowTransformation);
        }
    }

    /**
     * Draws the image, then a white glow over it. The 0 to 100 input becomes 200 - 1.5 × alpha, so
     * the glow starts at 200 and falls to 50 as the animation completes.
     */
    private void drawGlow(Canvas canvas, int left, int top, int alpha) {
        if (getImage() != null && !getImage().isRecycled()) {
            canvas.drawBitmap(getImage(), left, top, null);

            // The overlap rect relative to this piece's own stored position, used as the gradient
            // centre on API 20 to 28.
            int openLeft = intersectRect.left - this.left;
            int openTop = intersectRect.top - this.top;
            int openRight = openLeft + intersectRect.width();
            int openBottom = openTop + intersectRect.height();
            alpha = 200 - (int) (alpha * 1.5);

            if (alpha > 0) {
                int cx = intersectRect.centerX();
                int cy = intersectRect.centerY();

                if (paint == null) {
                    paint = new Paint();
                }
                if (shadowImage == null) {
                    shadowImage = getImage().extractAlpha();
                }

                paint.setColor(Color.WHITE);

                // On API 20-28 the gradient centre is given relative to the piece
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    cx = (openLeft + openRight) / 2;
                    cy = (openTop + openBottom) / 2;
                }

                if (intersectRect.height() > 0 && getShadowImage() != null && !getShadowImage().isRecycled()) {
                    if (!isLegacyDevice()) {
                        // The radius is the overlap height. Drawing the alpha mask with this
                        // shader puts the gradient only where the piece is opaque.
                        RadialGradient gradient = new RadialGradient(cx, cy, intersectRect.height(), Color.argb(alpha, 255, 255, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP);

                        paint.setShader(gradient);
                        canvas.drawBitmap(getShadowImage(), left, top, paint);
                    } else {
                        // API 19-21: draw concentric circles instead of a gradient
                        paint.setColor(Color.argb(alpha / 4, 255, 255, 245));
                        canvas.drawCircle(intersectRect.centerX(), intersectRect.centerY(), intersectRect.height() / 6, paint);
                        paint.setColor(Color.argb(alpha / 5, 255, 255, 250));
                        canvas.drawCircle(intersectRect.centerX(), intersectRect.centerY(), intersectRect.height() / 3, paint);
                        paint.setColor(Color.argb(alpha / 8, 255, 255, 255));
                        canvas.drawCircle(intersectRect.centerX(), intersectRect.centerY(), intersectRect.height() / 2, paint);
                    }
                }
            }
        }
    }

    /**
     * fadeIn true fades in (alpha 0 to 1), so the piece moves from the touch point to its place; false
     * fades out toward the touch point. Each call makes a new animation.
     */
    public void startFade(int timeMSec, float touchX, float touchY, boolean fadeIn) {
        // Stores the point the piece moves from (fade in) or toward (fade out). A new
        // AlphaAnimation replaces the old one each call, while the Transformation is reused.
        this.touchX = touchX;
        this.touchY = touchY;

        if (fadeTransformation == null) {
            fadeTransformation = new Transformation();
        }
        if (!fadeIn) {
            fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        } else {
            fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        }
        fadeAnimation.setDuration(timeMSec);
        fadeAnimation.start();
        fadeAnimation.getTransformation(System.currentTimeMillis(), fadeTransformation);
    }

    /**
     * See if every id of the given piece is also one of this piece's ids
     */
    public boolean matchesIds(PuzzlePiece piece) {
        // Null gives false. Identical strings, ignoring case, give true. Otherwise every non-empty
        // id of piece must appear among this piece's ids, ignoring case and order. "a|b|c" against
        // "c|a" is true, and against "a|d" is false.
        boolean result = false;

        if (piece != null) {
            result = true;

            if (!this.getPieceIds().equalsIgnoreCase(piece.getPieceIds())) {

                // single ids on both sides
                if (this.getPieceIds().indexOf("|") == -1 && piece.getPieceIds().indexOf("|") == -1) {
                    result = this.getPieceIds().equalsIgnoreCase(piece.getPieceIds());
                } else {

                    // piecewise comparison, ordering unimportant
                    result = false;
                    String[] pieceIdArray = this.getPieceIds().split("\\|");
                    String[] otherIdArray = piece.getPieceIds().split("\\|");

                    for (String pieceId : otherIdArray) {
                        if (pieceId != null && pieceId.length() > 0) {
                            result = false;

                            for (String thisId : pieceIdArray) {
                                if (thisId != null && thisId.length() > 0) {
                                    if (pieceId.equalsIgnoreCase(thisId)) {
                                        result = true;
                                        break;
                                    }
                                }
                            }

                            if (!result) {
                                break;
                            }
                        }
                    }
                }
            }

        }

        return result;
    }

    /**
     * Normally draws the shadow mask offset by shadowThickness in darkBoxColor, then the image on
     * top. During a dim or fade it draws only the image, with its opacity taken from the paint's
     * alpha, held between 75 and 225.
     */
    private void drawFaded(Canvas canvas, int left, int top, int shadowThickness, int darkBoxColor) {
        if (getImage() != null && !getImage().isRecycled()) {
            int alpha = 255;

            if (paint == null) {
                paint = new Paint();
            }
            if (shadowImage == null) {
                shadowImage = getImage().extractAlpha();
            }

            paint.setColor(darkBoxColor);
            // Cleared because drawGlow may have left a gradient on the shared paint.
            paint.setShader(null);

            if (!isDimming() && !isFading()) {
                if (getShadowImage() != null && !getShadowImage().isRecycled()) {
                    // API 19-21 draw the piece itself as its shadow
                    if (!isLegacyDevice()) {
                        canvas.drawBitmap(getShadowImage(), left + shadowThickness, top + shadowThickness, paint);
                    } else {
                        canvas.drawBitmap(getImage(), left + shadowThickness, top + shadowThickness, paint);
                    }
                }

                canvas.drawBitmap(getImage(), left, top, null);
            } else {
                if (isDimming()) {
                    dimAnimation.getTransformation(System.currentTimeMillis(), dimTransformation);
                    // Dim alpha goes from 200 to 0, and |a - 100| × 2.55 turns it into 255, down
                    // to 0 at the halfway point, and back to 255. The clamp below then limits this
                    // to 225 at the ends and 75 in the middle.
                    alpha = (int) (200.0f * dimTransformation.getAlpha());

                    // fades out and back in over the animation
                    alpha = (int) ((alpha > 100 ? alpha - 100 : 100 - alpha) * 2.55);
                } else if (isFading()) {
                    fadeAnimation.getTransformation(System.currentTimeMillis(), fadeTransformation);
                    alpha = (int) (255.0f * fadeTransformation.getAlpha());

                    if (touchX != -1 && touchY != -1) {
                        float animVal = 100.0f * fadeTransformation.getAlpha();

                        // Interpolates from the touch point at alpha 0 to the given position at
                        // alpha 1. Example: touchX 500, left 100 and alpha 0.5 give 500 - 4 × 50 =
                        // 300.
                        left = (int) (touchX - (((touchX - left) / 100.0f) * animVal));
                        top = (int) (touchY - (((touchY - top) / 100.0f) * animVal));
                    }
                }

                if (alpha < 75) {
                    alpha = 75;
                }
                if (alpha > 225) {
                    alpha = 225;
                }

                paint.setColor(Color.argb(alpha, 0, 0, 0));
                canvas.drawBitmap(getImage(), left, top, paint);
            }
        }
    }

    /**
     * Sets the bounds to the union of both rects
     */
    public void expandBounds(Rect rect, Rect curRect) {
        boundsRect.left = Math.min(rect.left, curRect.left);
        boundsRect.top = Math.min(rect.top, curRect.top);
        boundsRect.right = Math.max(rect.right, curRect.right);
        boundsRect.bottom = Math.max(rect.bottom, curRect.bottom);
    }

    /**
     * Locking succeeds only for an edge piece within snap distance. Asking to lock an
     * already-locked piece rechecks it through validateLock. Passing false always unlocks.
     */
    public void setLocked(boolean locked) {

        if (locked) {
            if (!this.locked) {
                if (!isEdge() || !isSnapped()) {

                    this.locked = false;
                    AppUtils.logDebug("PuzzlePiece", "locked piece must be edge and in correct area! isEdge:" + isEdge() + " ids:" + getPieceIds());

                } else {
                    this.locked = true;
                }
            } else {
                validateLock();
            }
        } else {
            this.locked = false;
        }
    }

    public void setLeft(int left) {
        this.left = left;
    }

    /**
     * Position this piece so its offset from its target equals that of other. If other's target left
     * is 100 and it sits at 130, this piece goes to its target left plus 30.
     */
    public void alignTo(PuzzlePiece other) {
        // The other piece's position is clamped before it is read, and this piece's result is
        // clamped to the board afterwards.
        Rect rcThat = other.getClampedRect();
        Rect targetRect = other.getTargetRect();

        left = getTargetRect().left - (targetRect.left - rcThat.left);
        top = getTargetRect().top - (targetRect.top - rcThat.top);
        updateRect();
    }
}
