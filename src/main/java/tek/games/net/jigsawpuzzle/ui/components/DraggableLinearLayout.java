/*
 * A LinearLayout the user drags around the screen with one finger. On touch down it records the
 * offset between the view's position and the raw finger position. On each move it places the view
 * at the finger plus that offset, clamped so that at most half the view passes the left, top,
 * right or bottom edge.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.util.AppUtils;

public class DraggableLinearLayout extends LinearLayout
{
  float touchOffsetX;
  float touchOffsetY;
  int screenWidth;
  int screenHeight;
  float viewX;
  float viewY;

  public DraggableLinearLayout(Context context)
  {
    super(context, null);
  }

  public DraggableLinearLayout(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public DraggableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);

  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // The display size is fetched on the first touch and cached for later events.
    if(screenWidth == 0 || screenHeight == 0)
    {
      int[] sz = AppUtils.getDisplaySizeOrReal(getContext(), true);
      screenWidth = sz[0];
      screenHeight = sz[1];
    }

    switch(event.getActionMasked())
    {
      // Keeping this offset lets the view follow the finger without its corner jumping to the
      // touch point.
      case MotionEvent.ACTION_DOWN:
        touchOffsetX = getX() - event.getRawX();
        touchOffsetY = getY() - event.getRawY();
        break;

      case MotionEvent.ACTION_MOVE:
        viewY = event.getRawY() + touchOffsetY;
        viewX = event.getRawX() + touchOffsetX;

        if (viewY < -0.5f * getHeight())
          viewY = -0.5f * getHeight();

        if (viewX < -0.5f * getWidth())
          viewX = -0.5f * getWidth();

        // Example: a height of 100 and a screen height of 1000 keep viewY between -50 and 950, so
        // half the view can leave the top or the bottom.
        if (viewY + getHeight() / 2 > screenHeight)
          viewY = screenHeight - getHeight() / 2;

        if (viewX + getWidth() / 2 > screenWidth)
          viewX = screenWidth - getWidth() / 2;

        this.setY(viewY);
        this.setX(viewX);
        break;

      // Up, cancel and other actions return false, so those events are not consumed.
      default:
        return false;
    }

    return true;
  }
}
