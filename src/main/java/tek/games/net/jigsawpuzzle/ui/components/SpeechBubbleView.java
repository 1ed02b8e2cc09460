/*
 * Keeps a single TextView as the hint bubble over the overlay, hidden until showBubble schedules
 * it. Showing takes two timed steps posted on the view: pendingShow places and reveals the bubble
 * after the delay, then posts pendingHide, which hides it after the duration. reset cancels
 * whichever step is still waiting, and showBubble calls reset first, so a new hint always replaces
 * the old one.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.AppUtils;

/**
 * An overlay that shows one hint bubble next to a view for a while.
 */
public class SpeechBubbleView extends FrameLayout {

    private TextView bubble;
    private Runnable pendingShow;
    private Runnable pendingHide;

    public SpeechBubbleView(Context context) {
        super(context);
        init();
    }

    public SpeechBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        bubble = new TextView(getContext());
        bubble.setGravity(Gravity.CENTER);
        bubble.setTextColor(Color.BLACK);
        // The padding is 8 dp converted to pixels, so it looks the same at any screen density.
        int padding = AppUtils.dpToPx(getContext(), 8);
        bubble.setPadding(padding, padding, padding, padding);
        bubble.setVisibility(GONE);
        addView(bubble);
    }

    /**
     * After delayMs shows the text in a bubble of widthDp x heightDp on the background drawable,
     * below and right of the anchor's centre moved by (offsetXDp, offsetYDp), for durationMs.
     */
    public void showBubble(final int textRes, final int widthDp, final int heightDp, final View anchor, final int offsetXDp, final int offsetYDp,
                           long delayMs, final long durationMs, final boolean fadeIn, final boolean fadeOut, final int backgroundRes) {
        reset(false, false);
        pendingShow = new Runnable() {
            @Override
            public void run() {
                // Size and position are worked out when the bubble shows, after the delay, so they
                // use the layout of the anchor and the overlay at that moment.
                int width = AppUtils.dpToPx(getContext(), widthDp);
                int height = AppUtils.dpToPx(getContext(), heightDp);
                int[] anchorPos = new int[2];
                int[] ownPos = new int[2];
                anchor.getLocationInWindow(anchorPos);
                getLocationInWindow(ownPos);
                // The offsets are added to the anchor's centre, measured relative to this overlay,
                // so offsets of (0, 0) put the bubble's top left corner on that centre.
                int x = anchorPos[0] - ownPos[0] + anchor.getWidth() / 2 + AppUtils.dpToPx(getContext(), offsetXDp);
                int y = anchorPos[1] - ownPos[1] + anchor.getHeight() / 2 + AppUtils.dpToPx(getContext(), offsetYDp);

                bubble.setLayoutParams(new LayoutParams(width, height));
                // Clamped so the bubble stays inside the overlay. In a 1080 px wide overlay a 400
                // px bubble gets an x between 0 and 680, so a computed x of 900 becomes 680.
                bubble.setTranslationX(Math.max(0, Math.min(x, getWidth() - width)));
                bubble.setTranslationY(Math.max(0, Math.min(y, getHeight() - height)));
                bubble.setBackgroundResource(backgroundRes);
                bubble.setText(textRes);
                bubble.setAlpha(fadeIn ? 0.0f : 1.0f);
                bubble.setVisibility(VISIBLE);
                // With fadeIn off the alpha is already 1, so this zero-length animation changes
                // nothing.
                bubble.animate().alpha(1.0f).setDuration(fadeIn ? 300 : 0);
                pendingHide = new Runnable() {
                    @Override
                    public void run() {
                        reset(fadeOut, false);
                    }
                };
                postDelayed(pendingHide, durationMs);
            }
        };
        postDelayed(pendingShow, delayMs);
    }

    /**
     * Hides the bubble, fading it out if asked; a bubble still waiting to show is dropped unless
     * keepPending is set.
     */
    public void reset(boolean fadeOut, boolean keepPending) {
        // keepPending leaves a bubble that is still waiting to appear on the schedule. The hide
        // step only matters for a bubble already shown and is always cancelled.
        if (!keepPending && pendingShow != null) {
            removeCallbacks(pendingShow);
            pendingShow = null;
        }
        if (pendingHide != null) {
            removeCallbacks(pendingHide);
            pendingHide = null;
        }
        // Stops a fade-in that is still running so it cannot undo the hide.
        bubble.animate().cancel();
        if (fadeOut && bubble.getVisibility() == VISIBLE) {
            // The bubble fades out over 300 ms and only then goes GONE. A bubble that is not
            // visible is hidden at once.
            bubble.animate().alpha(0.0f).setDuration(300).withEndAction(new Runnable() {
                @Override
                public void run() {
                    bubble.setVisibility(GONE);
                }
            });
        } else {
            bubble.setVisibility(GONE);
        }
    }
}
