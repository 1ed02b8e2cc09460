package tek.games.net.jigsawpuzzle.ui.components.imageCropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.Callable;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Shows the user's photo behind a fixed crop frame (with the rule-of-thirds grid). The photo can
 * be dragged, zoomed, rotated and flipped; cropAndSave saves the framed part as a JPEG.
 *
 * The framed region is kept in the coordinates of the scaled image (CroppableImage): at zoom 1 it
 * is the largest region of the frame's aspect ratio that fits into the image, and each zoom step
 * makes it smaller.
 */
public class CropperImageView extends View {

    private static final float ZOOM_STEP = 1.25f;
    private static final float MAX_ZOOM = 4f;
    private static final int FRAME_MARGIN_PX = 8;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint();
    private final Rect frame = new Rect();
    private CropGridOverlay gridOverlay;
    private CroppableImage image;
    private int gridWidth = 1;
    private int gridHeight = 1;
    private float zoom = 1f;
    private float centerX;
    private float centerY;
    private float lastTouchX;
    private float lastTouchY;
    // True while a transformation runs on the worker thread: the bitmap is then being replaced.
    private volatile boolean busy = false;

    public CropperImageView(Context context) {
        this(context, null);
    }

    public CropperImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropperImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shadePaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3f);
        framePaint.setColor(0xFFFFFFFF);
        gridOverlay = new CropGridOverlay();
        gridOverlay.setCallback(this);
    }

    /**
     * Sets the width and height (in pixels) the cropped puzzle image is made for; the crop frame
     * takes their aspect ratio.
     */
    public void setGridSize(int width, int height) {
        gridWidth = Math.max(1, width);
        gridHeight = Math.max(1, height);
        updateFrame();
    }

    /**
     * Loads the photo, sampled down towards the grid size, and frames its centre.
     */
    public void setImageUri(Uri imageUri) {
        release();
        image = new CroppableImage(getContext(), imageUri, gridWidth, gridHeight);
        if (image.isInvalid()) {
            image = null;
        }
        zoom = 1f;
        centerImage();
        invalidate();
    }

    public void rotateClockwise(ResultCallback callback) {
        transform(callback, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                image.rotateRight();
                centerImage();
                return true;
            }
        });
    }

    public void rotateCounterClockwise(ResultCallback callback) {
        transform(callback, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                image.rotateLeft();
                centerImage();
                return true;
            }
        });
    }

    public void flipHorizontal(ResultCallback callback) {
        transform(callback, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                image.flipHorizontal();
                centerX = image.getScaledWidth() - centerX;
                return true;
            }
        });
    }

    public void flipVertical(ResultCallback callback) {
        transform(callback, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                image.flipVertical();
                centerY = image.getScaledHeight() - centerY;
                return true;
            }
        });
    }

    public void zoomIn() {
        setZoom(zoom * ZOOM_STEP);
    }

    public void zoomOut() {
        setZoom(zoom / ZOOM_STEP);
    }

    /**
     * Crops the framed part of the photo and saves it as a JPEG at savePath, at most maxWidth
     * pixels wide (kept in the grid's aspect ratio) and about maxSizeKb kilobytes. The callback
     * gets Boolean true on success, on the main thread.
     */
    public void cropAndSave(final String savePath, final int maxWidth, final int maxSizeKb,
                            final ResultCallback callback) {
        final Rect region = getCropRegion();
        final int saveHeight = Math.round(maxWidth * (float) gridHeight / gridWidth);
        transform(callback, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean saved = image.cropAndSave(region, savePath, saveHeight, maxSizeKb);
                zoom = 1f;
                centerImage();
                return saved;
            }
        });
    }

    /**
     * Frees the photo; the view shows nothing until another image is set.
     */
    public void release() {
        if (image != null) {
            image.recycleBitmap();
            image = null;
        }
    }

    /**
     * The framed region in scaled-image coordinates, or null without an image.
     */
    Rect getCropRegion() {
        if (image == null) {
            return null;
        }
        float width = getRegionWidth();
        float height = width * gridHeight / gridWidth;
        int left = Math.round(centerX - width / 2f);
        int top = Math.round(centerY - height / 2f);
        return new Rect(left, top, left + Math.round(width), top + Math.round(height));
    }

    /**
     * Runs an image operation off the main thread, one at a time, and reports Boolean success to
     * the callback on the main thread.
     */
    private void transform(final ResultCallback callback, final Callable<Boolean> operation) {
        if (busy || image == null) {
            callback.onResult(false);
            return;
        }
        busy = true;
        invalidate();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    success = operation.call() && !image.isInvalid();
                } catch (Exception ex) {
                    success = false;
                }
                final boolean result = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                        if (image != null && image.isInvalid()) {
                            image = null;
                        }
                        clampCenter();
                        showGrid();
                        invalidate();
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    private float getRegionWidth() {
        float fit = Math.min((float) image.getScaledWidth() / gridWidth,
                (float) image.getScaledHeight() / gridHeight);
        return gridWidth * fit / zoom;
    }

    private void setZoom(float newZoom) {
        zoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        if (image != null && !busy) {
            clampCenter();
            showGrid();
        }
        invalidate();
    }

    private void centerImage() {
        if (image != null) {
            centerX = image.getScaledWidth() / 2f;
            centerY = image.getScaledHeight() / 2f;
        }
    }

    /**
     * Keeps the framed region inside the image.
     */
    private void clampCenter() {
        if (image == null) {
            return;
        }
        float halfWidth = getRegionWidth() / 2f;
        float halfHeight = halfWidth * gridHeight / gridWidth;
        centerX = Math.max(halfWidth, Math.min(image.getScaledWidth() - halfWidth, centerX));
        centerY = Math.max(halfHeight, Math.min(image.getScaledHeight() - halfHeight, centerY));
    }

    private void updateFrame() {
        int availableWidth = getWidth() - 2 * FRAME_MARGIN_PX;
        int availableHeight = getHeight() - 2 * FRAME_MARGIN_PX;
        if (availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        float scale = Math.min((float) availableWidth / gridWidth, (float) availableHeight / gridHeight);
        int width = Math.round(gridWidth * scale);
        int height = Math.round(gridHeight * scale);
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        frame.set(left, top, left + width, top + height);
        showGrid();
    }

    /**
     * Setting the bounds shows the grid again and restarts its fade.
     */
    private void showGrid() {
        gridOverlay.setBounds(frame);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateFrame();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == gridOverlay || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null && !busy && frame.width() > 0) {
            Drawable drawable = image.getDrawable();
            float displayScale = frame.width() / getRegionWidth();
            float halfHeight = getRegionWidth() * gridHeight / gridWidth / 2f;
            int left = Math.round(frame.left - (centerX - getRegionWidth() / 2f) * displayScale);
            int top = Math.round(frame.top - (centerY - halfHeight) * displayScale);
            drawable.setBounds(left, top, left + Math.round(image.getScaledWidth() * displayScale),
                    top + Math.round(image.getScaledHeight() * displayScale));
            drawable.draw(canvas);
        }
        // darken everything outside the crop frame
        canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
        gridOverlay.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image == null || busy) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                showGrid();
                return true;
            case MotionEvent.ACTION_MOVE:
                // dragging the photo moves the framed region the other way
                float displayScale = frame.width() / getRegionWidth();
                centerX -= (event.getX() - lastTouchX) / displayScale;
                centerY -= (event.getY() - lastTouchY) / displayScale;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                clampCenter();
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
