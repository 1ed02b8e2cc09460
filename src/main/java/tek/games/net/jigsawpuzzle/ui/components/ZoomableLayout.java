package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Hosts the board: a pinch zooms it about the fingers and one finger on an empty spot pans it.
 * panX/panY is the board point shown at the top left corner, in unscaled board coordinates.
 * The pan lock stops both.
 */
public class ZoomableLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    public interface OnScaleChangedListener {
        void onScaleChanged(float scale, int panX, int panY, boolean playingAnimation);

        void onScaleFinished();
    }

    private static final float MAX_SCALE = 4.0f;

    private ScaleGestureDetector scaleDetector;
    private OnScaleChangedListener listener;
    private float scale = 1.0f;
    private float panX = 0;
    private float panY = 0;
    private float lastX = -1;
    private float lastY = -1;
    private boolean panLocked = false;

    public ZoomableLayout(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public ZoomableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
        this.listener = listener;
    }

    public boolean getPanLockState() {
        return panLocked;
    }

    public void setPanLockState(boolean locked) {
        panLocked = locked;
    }

    /**
     * The part of the board that is shown, in board coordinates.
     */
    public Rect getArea() {
        return new Rect(Math.round(panX), Math.round(panY), Math.round(panX + getWidth() / scale), Math.round(panY + getHeight() / scale));
    }

    public void resetZoom() {
        scale = 1.0f;
        panX = 0;
        panY = 0;
        apply();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // a second finger takes the gesture from the board for zooming
        if (!panLocked && event.getPointerCount() > 1) {
            scaleDetector.onTouchEvent(event);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (panLocked) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    if (lastX >= 0) {
                        panX += (lastX - event.getX()) / scale;
                        panY += (lastY - event.getY()) / scale;
                        apply();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                // the remaining finger starts a new pan on its next move
                lastX = -1;
                lastY = -1;
                break;
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float newScale = Math.max(1.0f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
        // keep the board point under the fingers in place
        panX += detector.getFocusX() / scale - detector.getFocusX() / newScale;
        panY += detector.getFocusY() / scale - detector.getFocusY() / newScale;
        scale = newScale;
        apply();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        lastX = -1;
        lastY = -1;
        if (listener != null) {
            listener.onScaleFinished();
        }
    }

    /**
     * Keeps the shown part on the board, moves the board and tells the listener.
     */
    private void apply() {
        panX = Math.max(0, Math.min(panX, getWidth() - getWidth() / scale));
        panY = Math.max(0, Math.min(panY, getHeight() - getHeight() / scale));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setTranslationX(-panX * scale);
            child.setTranslationY(-panY * scale);
        }
        if (listener != null) {
            listener.onScaleChanged(scale, Math.round(panX), Math.round(panY), false);
        }
    }
}
