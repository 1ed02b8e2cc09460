/*
 * A full-size overlay that hosts a popup menu. The layout's own views are inflated first, and any
 * children added afterwards are routed into an inner holder, which is placed with margins and
 * faded in and out with sounds. showAnchoredTo works out where the menu and its pointer arrow go
 * relative to an anchor view, stores those rectangles, and then calls positionAndShow, which posts
 * a delayed show. dispatchDraw paints a rounded frame with an arrow behind the children from the
 * stored rectangles, so the frame appears only after showAnchoredTo has run. A touch that goes
 * down outside the inner holder closes the menu.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.audio.SoundManager;
import app.util.AppUtils;

import tek.games.net.jigsawpuzzle.R;

public class MenuLayout extends FrameLayout {
    /**
     * This is the view that fades; the inner holder receives the children and is moved by its
     * margins.
     */
    private FrameLayout outerMenuHolder;
    private RelativeLayout innerMenuHolder;
    /**
     * Pending delayed shows are queued here so they can be cancelled when the view is detached.
     */
    private Handler handler = new Handler();

    @TargetApi(21)
    public MenuLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs, defStyleAttr, defStyleRes);
    }

    public MenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr, 0);
    }

    public MenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuLayout(Context context) {
        this(context, null);
    }

    protected void initViews(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // innerMenuHolder is still null while this inflate runs, so addView puts the layout's own
        // views directly into this view. Only views added after the field is set go into the inner
        // holder.
        inflate(context, R.layout.menu_layout, this);
        outerMenuHolder = (FrameLayout) findViewById(R.id.outer_menu_holder);
        innerMenuHolder = (RelativeLayout) findViewById(R.id.inner_menu_holder);
        try {
            // Software rendering is needed for the BlurMaskFilter used by the shadow paint, which
            // hardware-accelerated drawing does not apply.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        catch(Exception eae) {
            AppUtils.getExceptionMessage(eae);
        }
        // The menu starts hidden (GONE), without a fade or a sound.
        hideMenu(false, false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(handler != null) {
            // Drops any queued show, so a delayed showMenu never runs on a detached view.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Compares against the view's on-screen position, so x and y must be raw screen coordinates.
     * The edges count as inside: a view at (100, 200) that is 50 wide accepts x from 100 to 150.
     */
    private boolean isPointInView(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        //point is inside view bounds
        return ((x >= viewX) && (x <= (viewX + view.getWidth())) &&
                (y >= viewY) && (y <= (viewY + view.getHeight())));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While hidden, every touch returns false and passes through to the views behind.
        if(getVisibility() == VISIBLE) {
            // ACTION_MASK strips the pointer-index bits, so a secondary finger going down is also
            // treated as a down. A down outside the menu closes it with a fade and a sound, and
            // the touch is consumed.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN &&
                    (innerMenuHolder != null && !isPointInView(innerMenuHolder, (int) event.getRawX(), (int) event.getRawY()))) {
                hideMenu(true, true);
                return true;
            }
            else if(innerMenuHolder != null && isPointInView(innerMenuHolder, (int) event.getRawX(), (int) event.getRawY())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Null only during the inflate in initViews, which lets the layout's own views attach to
        // this view itself.
        if(innerMenuHolder == null) {
            super.addView(child, index, params);
        }
        else {
            innerMenuHolder.addView(child, index, params);
        }
    }

    public void hideMenu(boolean animated, final boolean withSound) {
        try {
            // Calling this on an already hidden menu does nothing, not even play the sound.
            if (this.getVisibility() != GONE) {
                if (outerMenuHolder != null) {
                    if (animated) {
                        // The view stays VISIBLE during the 150 ms fade and becomes GONE only when
                        // the listener's end callback calls back in without animation. A second
                        // call during the fade starts a new fade.
                        Animation animation = new AlphaAnimation(1.0F, 0.0F);
                        animation.setDuration(150);
                        outerMenuHolder.startAnimation(animation);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                hideMenu(false, false);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    } else {
                        this.setVisibility(GONE);
                        clearAnimation();
                    }
                    // Plays only when the outer holder exists, and when the fade starts rather than
                    // when it ends.
                    if (withSound) playSound(0, "arc_menu_visibility_changed");
                } else {
                    // Without an outer holder there is nothing to fade, so the menu just hides.
                    this.setVisibility(GONE);
                    clearAnimation();
                }
            }
        }
        catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    private void showMenu(boolean animated, final boolean withSound) {
        try {
            // An already visible menu is left alone, so repeated or queued show calls do not
            // replay the fade or the sound.
            if (this.getVisibility() == VISIBLE) return;
            if (outerMenuHolder != null) {
                if (animated) {
                    // Visibility must be VISIBLE before the fade starts, or the 200 ms alpha
                    // animation would run on a view that is not drawn.
                    setVisibility(VISIBLE);
                    Animation animation = new AlphaAnimation(0.0F, 1.0F);
                    animation.setDuration(200);
                    outerMenuHolder.startAnimation(animation);
                } else {
                    setVisibility(VISIBLE);
                }
                if (withSound) playSound(25, "arc_menu_visibility_changed");
            } else {
                // Without an outer holder the menu cannot be shown, so it is forced hidden
                // instead.
                hideMenu(false, false);
            }
        }
        catch(Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
    }

    public void positionAndShow(int x, int y, long delayRun, final boolean animate, final boolean withSound) {
        try {
            // The menu hides at once, without animation, so it is never seen at its old position
            // while the new margins are applied.
            hideMenu(false, false);
            // The inner holder's layout params must be FrameLayout params; any failure here,
            // including a wrong cast, is caught below and nothing is shown.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.innerMenuHolder.getLayoutParams();
            params.setMargins(x, y, 0, 0);
            this.innerMenuHolder.setLayoutParams(params);
            // Each call queues its own show. After the first one runs, the visibility check in
            // showMenu turns the later ones into no-ops.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMenu(animate, withSound);
                }
            }, delayRun);
        }
        catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * These are pixel defaults that initPaints replaces with dp-based values before each anchored
     * show.
     */
    private int anchorSize = 20;
    private int cornerRadius = 11;
    private int strokeWidth = 2;
    private int shadowOffset = 5;
    private Paint fillPaint = new Paint(), strokePaint = new Paint(), shadowPaint = new Paint();
    /**
     * Written by showAnchoredTo and read by dispatchDraw; all are in coordinates relative to the
     * parent view.
     */
    private boolean isAnchorAbove = false, isAnchorLeft = false;
    private Rect anchorBounds = new Rect(), menuBounds = new Rect(), arrowBounds = new Rect();

    private void initPaints() {
        try {
            anchorSize = AppUtils.dpToPx(getContext(), 20);
            cornerRadius = AppUtils.dpToPx(getContext(), 11);

            // One extra pixel is added on top of the converted stroke width.
            strokeWidth = (AppUtils.dpToPx(getContext(), 2)) + 1;
            shadowOffset = AppUtils.dpToPx(getContext(), 5);

            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.floating_frame_end_color_darker));
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.floating_frame_stroke_color_darker));
            strokePaint.setStrokeWidth(strokeWidth);
            shadowPaint = new Paint();
            shadowPaint.setAntiAlias(true);
            shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The shadow is black at alpha 75 of 255, blurred with a radius of 10 px.
            shadowPaint.setColor(Color.argb(75, 0, 0, 0));
            shadowPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        }
        catch(Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    public void showAnchoredTo(View anchor, long delayRun, final boolean animate, final boolean withSound) {
        // Positioning needs the parent's bounds and the first child's declared size, so the call
        // is silently ignored when either is missing.
        if(getParent() == null) return;
        if(innerMenuHolder == null) return;
        if(innerMenuHolder.getChildAt(0) == null) return;
        initPaints();

        int padding = AppUtils.dpToPx(getContext(), 5);

        // The size comes from the first child's layout params, so that child needs an exact pixel
        // width and height; MATCH_PARENT (-1) or WRAP_CONTENT (-2) would yield a size close to 2 *
        // padding.
        int menuWidth = (2 * padding) + innerMenuHolder.getChildAt(0).getLayoutParams().width;
        int menuHeight = (2 * padding) + innerMenuHolder.getChildAt(0).getLayoutParams().height;

        Rect parentBounds = new Rect();
        anchor.getGlobalVisibleRect(anchorBounds);
        ((View) this.getParent()).getGlobalVisibleRect(parentBounds);
        // make anchor and parent bounds relative to the parent
        anchorBounds.offset(-parentBounds.left, -parentBounds.top);
        // After these offsets the parent spans (0, 0, width, height), and the anchor is expressed
        // in the same frame.
        parentBounds.offset(-parentBounds.left, -parentBounds.top);

        // The anchor's centre, compared with the parent's centre, picks a quadrant. An anchor in
        // the upper half gets the menu below it, one in the lower half gets it above, and the
        // horizontal half picks the side the menu hugs.
        isAnchorAbove = anchorBounds.centerY() < parentBounds.centerY();
        isAnchorLeft = anchorBounds.centerX() < parentBounds.centerX();

        int menuLeft = 0, menuTop = 0;
        // On the right half, the menu's right edge first sits padding left of the anchor's right
        // edge. If that is further left than hugging the parent's right edge, the two are
        // averaged. Example: parent right 1000, anchor right 900, width 300, padding 10 gives 590
        // and 690, so the left edge is 640.
        if(isAnchorAbove && !isAnchorLeft) {
            menuTop = anchorBounds.bottom + padding;
            menuLeft = anchorBounds.right - menuWidth - padding;
            int secondLeft = parentBounds.right - menuWidth - padding;
            if(menuLeft < secondLeft) {
                menuLeft = (menuLeft + secondLeft) / 2;
            }
        }
        else if(isAnchorAbove && isAnchorLeft) {
            menuTop = anchorBounds.bottom + padding;
            menuLeft = parentBounds.left + padding;
            int secondLeft = anchorBounds.left + padding;
            if (menuLeft < secondLeft) {
                menuLeft = (menuLeft + secondLeft) / 2;
            }
        }
        else if(!isAnchorAbove && !isAnchorLeft) {
            // The menu sits above the anchor: its bottom edge is padding above the anchor's top
            // edge. The horizontal rule is the same as in the branch where the anchor is above.
            menuTop = anchorBounds.top - menuHeight - padding;
            menuLeft = anchorBounds.right - menuWidth - padding;
            int secondLeft = parentBounds.right - menuWidth - padding;
            if(menuLeft < secondLeft) {
                menuLeft = (menuLeft + secondLeft) / 2;
            }
        }
        else if(!isAnchorAbove && isAnchorLeft) {
            menuTop = anchorBounds.top - menuHeight - padding;
            menuLeft = parentBounds.left + padding;
            int secondLeft = anchorBounds.left + padding;
            if(menuLeft < secondLeft) {
                menuLeft = (menuLeft + secondLeft) / 2;
            }
        }

        menuBounds = new Rect(menuLeft, menuTop, menuLeft + menuWidth, menuTop + menuHeight);

        // The arrow is an anchorSize square centred on the anchor horizontally and on the menu's
        // top edge vertically.
        int arrowLeft = anchorBounds.centerX() - (anchorSize / 2);
        int arrowTop = menuBounds.top - (anchorSize / 2);
        // On the left half, if the arrow would run into the menu's rounded left corner, it snaps
        // to the anchor's right edge, inset by half the arrow and the corner radius.
        if (isAnchorLeft) {
            int secondBound = menuBounds.left - (anchorSize / 2);
            int alignedLeft = anchorBounds.right - (anchorSize / 2) - cornerRadius;
            if (arrowLeft - cornerRadius < secondBound + cornerRadius) {
                arrowLeft = alignedLeft;
            }
        }
        else {
            int secondBound = anchorBounds.left - (anchorSize / 2);
            int alignedLeft = secondBound + cornerRadius;
            // On the right half, if the arrow would run into the rounded right corner, it snaps to
            // the anchor's left edge, shifted by the corner radius minus half the arrow.
            if (arrowLeft + cornerRadius > (menuBounds.right - (anchorSize / 2) - cornerRadius)) {
                arrowLeft = alignedLeft;
            }
        }

        // When the menu sits above the anchor, the arrow moves to be centred on the menu's bottom
        // edge instead.
        if(!isAnchorAbove) arrowTop = menuBounds.bottom - (anchorSize / 2);
        arrowBounds = new Rect(arrowLeft, arrowTop, arrowLeft + anchorSize, arrowTop + anchorSize);

        // The computed corner becomes the inner holder's margins, so the children and the frame
        // drawn in dispatchDraw share the same position.
        positionAndShow(menuLeft, menuTop, delayRun, animate, withSound);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            if (this.getVisibility() == VISIBLE) {
                // The anchor rectangle starts empty, so no frame is drawn until showAnchoredTo has
                // measured an anchor that has a visible width.
                if (anchorBounds != null && anchorBounds.width() > 0) {
                    // rounded menu frame with an arrow pointing at the anchor
                    Path fillPath = new Path();
                    fillPath.setFillType(Path.FillType.EVEN_ODD);
                    // With the anchor above, the arrow is on the top edge. The outline runs
                    // clockwise from the top-right corner, rounds each corner with a 90 degree arc
                    // in a cornerRadius-sized box, then follows the top edge into the arrow and
                    // back.
                    if (isAnchorAbove) {
                        Point topRight = new Point(menuBounds.right - cornerRadius, menuBounds.top);
                        Point rightTop = new Point(menuBounds.right, menuBounds.top + cornerRadius);
                        Point rightBottom = new Point(menuBounds.right, menuBounds.bottom - cornerRadius);
                        Point bottomRight = new Point(menuBounds.right - cornerRadius, menuBounds.bottom);
                        Point bottomLeft = new Point(menuBounds.left + cornerRadius, menuBounds.bottom);
                        Point leftBottom = new Point(menuBounds.left, menuBounds.bottom - cornerRadius);
                        Point leftTop = new Point(menuBounds.left, menuBounds.top + cornerRadius);
                        Point topLeft = new Point(menuBounds.left + cornerRadius, menuBounds.top);
                        Point arrowBaseStart = new Point(arrowBounds.left, menuBounds.top);
                        // The arrow's sides stop short of the tip by cornerRadius / 3 across and
                        // cornerRadius / 5 down, and a short arc joins them so the tip is rounded.
                        // With cornerRadius 11, integer division gives 3 and 2.
                        Point arrowSideStart = new Point(arrowBounds.centerX() - (cornerRadius / 3), arrowBounds.top + (cornerRadius / 5));
                        Point arrowTip = new Point(arrowBounds.centerX(), arrowBounds.top);
                        Point arrowSideEnd = new Point(arrowBounds.centerX() + (cornerRadius / 3), arrowBounds.top + (cornerRadius / 5));
                        Point arrowBaseEnd = new Point(arrowBounds.right, menuBounds.top);

                        fillPath.moveTo(topRight.x, topRight.y);
                        fillPath.arcTo(new RectF(topRight.x, topRight.y, rightTop.x, rightTop.y), -90, 90);
                        fillPath.lineTo(rightBottom.x, rightBottom.y);
                        fillPath.arcTo(new RectF(bottomRight.x, rightBottom.y, rightBottom.x, bottomRight.y), 0, 90);
                        fillPath.lineTo(bottomLeft.x, bottomLeft.y);
                        fillPath.arcTo(new RectF(leftBottom.x, leftBottom.y, bottomLeft.x, bottomLeft.y), 90, 90);
                        fillPath.lineTo(leftTop.x, leftTop.y);
                        fillPath.arcTo(new RectF(leftTop.x, topLeft.y, topLeft.x, leftTop.y), 180, 90);
                        fillPath.lineTo(arrowBaseStart.x, arrowBaseStart.y);
                        fillPath.lineTo(arrowSideStart.x, arrowSideStart.y);
                        // Android measures angles clockwise from 3 o'clock, so a sweep of 245 to
                        // 290 degrees traces the top of this small oval, over the tip.
                        fillPath.arcTo(new RectF(arrowSideStart.x, arrowTip.y, arrowSideEnd.x, arrowSideEnd.y), 245, 45);
                        fillPath.lineTo(arrowSideEnd.x, arrowSideEnd.y);
                        fillPath.lineTo(arrowBaseEnd.x, arrowBaseEnd.y);
                        fillPath.lineTo(topRight.x, topRight.y);
                        fillPath.close();
                    }
                    else {
                        Point bottomLeft = new Point(menuBounds.left + cornerRadius, menuBounds.bottom);
                        Point leftBottom = new Point(menuBounds.left, menuBounds.bottom - cornerRadius);
                        Point leftTop = new Point(menuBounds.left, menuBounds.top + cornerRadius);
                        Point topLeft = new Point(menuBounds.left + cornerRadius, menuBounds.top);
                        Point topRight = new Point(menuBounds.right - cornerRadius, menuBounds.top);
                        Point rightTop = new Point(menuBounds.right, menuBounds.top + cornerRadius);
                        Point rightBottom = new Point(menuBounds.right, menuBounds.bottom - cornerRadius);
                        Point bottomRight = new Point(menuBounds.right - cornerRadius, menuBounds.bottom);
                        Point arrowBaseStart = new Point(arrowBounds.right, menuBounds.bottom);
                        Point arrowSideStart = new Point(arrowBounds.centerX() + (cornerRadius / 3), arrowBounds.bottom - (cornerRadius / 5));
                        Point arrowTip = new Point(arrowBounds.centerX(), arrowBounds.bottom);
                        Point arrowSideEnd = new Point(arrowBounds.centerX() - (cornerRadius / 3), arrowBounds.bottom - (cornerRadius / 5));
                        Point arrowBaseEnd = new Point(arrowBounds.left, menuBounds.bottom);

                        fillPath.moveTo(bottomLeft.x, bottomLeft.y);
                        fillPath.arcTo(new RectF(leftBottom.x, leftBottom.y, bottomLeft.x, bottomLeft.y), 90, 90);
                        fillPath.lineTo(leftTop.x, leftTop.y);
                        fillPath.arcTo(new RectF(leftTop.x, topLeft.y, topLeft.x, leftTop.y), 180, 90);

                        fillPath.lineTo(topRight.x, topRight.y);
                        fillPath.arcTo(new RectF(topRight.x, topRight.y, rightTop.x, rightTop.y), -90, 90);
                        fillPath.lineTo(rightBottom.x, rightBottom.y);

                        fillPath.arcTo(new RectF(bottomRight.x, rightBottom.y, rightBottom.x, bottomRight.y), 0, 90);
                        fillPath.lineTo(arrowBaseStart.x, arrowBaseStart.y);
                        fillPath.lineTo(arrowSideStart.x, arrowSideStart.y);
                        // The sweep from 65 to 110 degrees traces the bottom of the oval, under
                        // the tip.
                        fillPath.arcTo(new RectF(arrowSideEnd.x, arrowSideEnd.y, arrowSideStart.x, arrowTip.y), 65, 45);
                        fillPath.lineTo(arrowSideEnd.x, arrowSideEnd.y);
                        fillPath.lineTo(arrowBaseEnd.x, arrowBaseEnd.y);
                        fillPath.lineTo(bottomLeft.x, bottomLeft.y);
                        fillPath.close();
                    }

                    int shadowShift = shadowOffset;
                    int x = 0;
                    // The shadow is pushed down by shadowOffset and sideways away from the screen
                    // edge the menu hugs: left when the anchor is on the right, and right when it
                    // is on the left.
                    if (!isAnchorLeft) x = shadowOffset * -1;
                    else x = shadowOffset * 1;
                    fillPath.offset(x, shadowShift);
                    canvas.drawPath(fillPath, shadowPaint);

                    // The path is shifted back so the fill and the stroke land on the true
                    // outline, with the stroke drawn over the fill.
                    fillPath.offset(x * -1, shadowShift * -1);
                    canvas.drawPath(fillPath, fillPaint);

                    canvas.drawPath(fillPath, strokePaint);
                }
            }
            // Children are drawn after the frame, so the menu content appears on top of it.
            super.dispatchDraw(canvas);
        }
        catch(Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
    }

    private void playSound(long delay, String name) {
        // Looks up the shared SoundManager for this context and plays the named sound after the
        // given delay.
        SoundManager.getInstance(getContext()).playSound(name, delay);
    }

}
