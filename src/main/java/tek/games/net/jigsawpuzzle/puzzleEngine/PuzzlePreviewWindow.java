package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.audio.SoundManager;
import app.util.AppUtils;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.DraggableLinearLayout;

/**
 * Floating, draggable window that shows the puzzle image with a dashed box marking the zoomed part
 * of the board. It can be minimized to a small panel, and a tap on that panel brings it back.
 */
public class PuzzlePreviewWindow extends DraggableLinearLayout {

    private int imageWidth = 0;
    private int imageHeight = 0;
    private CompositeButton closeButton;
    private CompositeButton minimizeButton;
    private LinearLayout maximizePanel;
    private ImageView previewImage;
    private boolean hasImage;
    private Paint borderPaint;
    private Rect zoomRect;
    private Rect baseBounds;
    private CloseListener closeListener;
    private float imageScale;

    public interface CloseListener {
        void onClose();
    }

    public PuzzlePreviewWindow(Context context) {
        super(context);
        initViews();
    }

    public PuzzlePreviewWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PuzzlePreviewWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Returns whether a preview image has been set.
     *
     * @return true if a preview image is loaded
     */
    public boolean isImageLoaded() {
        return hasImage;
    }

    /**
     * Hides the entire window and clears the preview image
     */
    public void hide(){
        // Only the bitmap is dropped. imageWidth and imageHeight are kept, so setImageScale still
        // resizes after hide.
        hasImage = false;
        setVisibility(GONE);
        if(previewImage != null){
            previewImage.setImageBitmap(null);
        }
    }

    /**
     * Makes this visible again by toggling the correct views
     */
    public void restore(){
        // Make the visible elements visible again
        previewImage.setVisibility(VISIBLE);
        closeButton.setVisibility(VISIBLE);
        minimizeButton.setVisibility(VISIBLE);
        // Hide the maximize panel
        maximizePanel.setVisibility(GONE);
        // Show the whole panel
        setVisibility(VISIBLE);
        // Fade it in
        setAlpha(0.0f);
        long duration = 500;
        animate().alpha(1.0f).setDuration(duration);
    }

    // Inflates the layout, sets up the zoom border paint and wires the buttons
    private void initViews() {
        inflate(getContext(), R.layout.puzzle_preview_window, this);
        borderPaint = new Paint();
        borderPaint.setStrokeWidth(AppUtils.dpToPx(getContext(), 2));
        borderPaint.setColor(Color.argb(255, 255, 215, 0));
        // Dash pattern of 1 pixel drawn and 2 pixels skipped.
        borderPaint.setPathEffect(new DashPathEffect(new float[]{1.0f, 2.0f}, 0.0f));
        borderPaint.setAntiAlias(false);
        borderPaint.setStyle(Paint.Style.STROKE);
        hasImage = false;
        zoomRect = new Rect();
        previewImage = (ImageView) findViewById(R.id.imgPreviewHolder);
        closeButton = (CompositeButton) findViewById(R.id.btnPreviewClose);
        minimizeButton = (CompositeButton) findViewById(R.id.btnPreviewMinimize);
        maximizePanel = (LinearLayout) findViewById(R.id.pnlPreviewMaximize);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, a close click is ignored and not tracked.
                if (closeListener != null) {
                    playSound(50,"button_click");
                    closeListener.onClose();
                }
            }
        });
        minimizeButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                // hide the preview image itself, and all of its associated
                // buttons and border
                playSound(50,"button_click");
                previewImage.setVisibility(GONE);
                closeButton.setVisibility(GONE);
                minimizeButton.setVisibility(GONE);
                // Show the maximize option
                maximizePanel.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Unlike hide, this leaves hasImage unchanged, so isImageLoaded can still report true.
     */
    public void clearImage() {
        if (previewImage != null) {
            previewImage.setImageDrawable(null);
        }
    }

    /**
     * baseBounds is the origin that bounding boxes are offset from. Until this is called,
     * setZoomBoundingBox does nothing.
     */
    public void setBaseBoundsAndListener(Rect baseBounds, CloseListener closeListener) {
        this.baseBounds = baseBounds;
        this.closeListener = closeListener;
    }

    /**
     * Sets the image to preview and sizes the image view by the device scale
     * @param image the bitmap to show
     * @param scale the board scale
     * @param deviceScale the device scale
     */
    public void setPreviewImage(Bitmap image, float scale, float deviceScale) {

        // The negated comparisons also reject NaN, as well as zero and negative scales. In those
        // cases the previous image, size and scale are kept.
        if (!(deviceScale > 0.0f) ||
                image == null ||
                !(scale > 0.0f)) {
            return;
        }

        try {
            // Set the image to the new size..
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            // The preview view is the bitmap size times deviceScale. For example, a 400x300 bitmap
            // at deviceScale 0.5 gets a 200x150 view.
            int scaledWidth = Math.round((imageWidth * deviceScale));
            int scaledHeight = Math.round((imageHeight * deviceScale));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledWidth, scaledHeight);
            previewImage.setLayoutParams(params);
            previewImage.setImageBitmap(image);

            // Mark the image as loaded
            hasImage = true;

            // Sets the image scale
            imageScale = (scale / deviceScale);
        } catch(Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * Sets the image scale (and resizes the image view)
     * @param scale the board scale
     * @param deviceScale the device scale
     */
    public void setImageScale(float scale, float deviceScale) {

        try {

            // imageWidth and imageHeight start at 0, so this does nothing until setPreviewImage
            // has succeeded once.
            if(!(deviceScale > 0.0f) ||
                    imageWidth <= 0 ||
                    imageHeight <= 0 ||
                    !(scale > 0.0f)) {
                return;
            }

            // Resizes the image
            int scaledWidth = Math.round((imageWidth * deviceScale));
            int scaledHeight = Math.round((imageHeight * deviceScale));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledWidth, scaledHeight);
            previewImage.setLayoutParams(params);

            // Sets the image scale
            imageScale = (scale / deviceScale);

            // Reset the zoom rect
            zoomRect = new Rect();
            invalidate();
        } catch(Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        try {
            // If we have a zoom box, draw it
            if (maximizePanel.getVisibility() == GONE &&
                    (zoomRect.width() != previewImage.getWidth() ||
                     zoomRect.height() != previewImage.getHeight()) &&
                    zoomRect.width() > 0 &&
                    zoomRect.height() > 0) {
                Rect theBounds = canvas.getClipBounds();
                // Clamping writes into zoomRect itself, so the stored box stays clipped to the
                // canvas afterwards.
                if(zoomRect.left < 0){ zoomRect.left = 0; }
                if(zoomRect.top < 0){ zoomRect.top = 0; }
                if(zoomRect.right > theBounds.right){ zoomRect.right = theBounds.right; }
                if(zoomRect.bottom > theBounds.bottom){ zoomRect.bottom = theBounds.bottom; }
                canvas.drawRect(zoomRect, borderPaint);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void setZoomBoundingBox(Rect boundingBox) {
        // If any items are null or empty, we cannot
        // determine a bounding box
        if (boundingBox != null &&
                previewImage != null &&
                baseBounds != null &&
                previewImage.getWidth() > 0 &&
                previewImage.getHeight() > 0 &&
                boundingBox.width() > 0 &&
                boundingBox.height() > 0) {
            // Get the view offset from the top left corner of the
            // base bounds
            int viewLeft = baseBounds.left;
            int viewTop = baseBounds.top;
            // Now, find where the bounding box would be in the popup
            float leftPosition = boundingBox.left - viewLeft;
            float topPosition = boundingBox.top - viewTop;
            // The right and bottom edges are taken before left and top are clamped, so clamping
            // keeps the original far edge. For example, left 50 with baseBounds.left 100 and width
            // 300 gives -50, which becomes 0, and the right edge stays 250.
            float rightPosition = leftPosition + boundingBox.width();
            float bottomPosition = topPosition + boundingBox.height();
            // Cap at 0 to prevent negative numbers
            if(leftPosition < 0){ leftPosition = 0; }
            if(topPosition < 0){ topPosition = 0; }
            zoomRect.set(Math.round(leftPosition / imageScale),
                    Math.round(topPosition / imageScale),
                    Math.round(rightPosition / imageScale),
                    Math.round(bottomPosition / imageScale));

            // Force a redraw by invalidating the view
            invalidate();
        }
    }

    float lastRawX, lastRawY;
    // This variable is basically the state of the click tracking event
    // it can only be in the following states:
    // 0 = MOTION_DOWN has been triggered
    // 1 = the last touch ended as a drag and we do not care about the results
    int touchPhase = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // If we are in maximize mode, we are using an onTouch event to detect
        // when to re-open the view.
        if (maximizePanel.getVisibility() == VISIBLE) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Mode is NOT being dragged
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    touchPhase = 0;
                    break;

                case MotionEvent.ACTION_UP:
                    // We want to trigger the restore method
                    // only if the user did NOT move
                    // So here we check if the touch phase was not ever set to 1
                    // and if the distance moved is less than a threshold
                    if(touchPhase == 0 && Math.max
                            (Math.abs(event.getRawX() - lastRawX), Math.abs(event.getRawY() -
                                                lastRawY)) < 10){
                        playSound(50,"button_click");
                        restore();
                        // Returns without passing this up event to the draggable base class.
                        return false;
                    } else {
                        // Treated as the end of a drag. The next ACTION_DOWN resets touchPhase to
                        // 0.
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        touchPhase = 1;
                    }
                    break;
            }
        }

        return super.onTouchEvent(event);
    }

    private void playSound(long delay, String soundName) {
        SoundManager.getInstance(getContext()).playSound(soundName, delay);
    }
}
