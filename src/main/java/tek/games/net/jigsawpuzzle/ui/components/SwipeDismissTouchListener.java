/*
 * Recognises a swipe on an inventory row and reports it through SwipeCallback. On touch down the
 * callback finds the holder under the finger. On each move, the offset from the down point is
 * checked against the configured direction. A move past the touch slop, or the finger entering the
 * callback's bounds rectangle, calls onSwipe and resets the row. Shorter moves nudge the row by at
 * most half the slop as feedback. Up, cancel and other actions undo the nudge and clear the
 * gesture state.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.util.AppUtils;

public class SwipeDismissTouchListener implements View.OnTouchListener
{
  /**
   * Supplies the row under a touch, the screen rectangle that also counts as a swipe, and the
   * handler run once for each swipe that is recognised.
   */
  public interface SwipeCallback
  {
    void onSwipe(InventoryViewHolder holder);
    InventoryViewHolder findHolder(MotionEvent event);
    RectF getBounds();
  }

  public enum SwipeDirection
  {
    TOP,
    BOTTOM,
    RIGHT,
    LEFT,
    ALL
  }

  /**
   * Swipe threshold in pixels: 5dp converted for the device's density.
   */
  private int touchSlop;

  private RectF bounds = null;

  private InventoryViewHolder swipedHolder = null;

  private SwipeDirection direction = SwipeDirection.LEFT;
  private SwipeCallback callback;

  private float downX;
  private float downY;

  public SwipeDismissTouchListener(Context context, SwipeDirection direction, SwipeCallback callback)
  {
    this.direction = direction;
    this.callback = callback;
    touchSlop = AppUtils.dpToPx(context, 5);
    downX = 0;
    downY = 0;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // Bounds are read once per gesture and cleared on swipe, up or cancel, so each gesture uses
    // the current rectangle.
    if(bounds == null)
      bounds = callback.getBounds();

    switch(event.getAction())
    {
      case MotionEvent.ACTION_DOWN:
        swipedHolder = callback.findHolder(event);
        if(swipedHolder != null)
        {
          downX = event.getX();
          downY = event.getY();
          // Returning true on down keeps the following move events coming to this listener.
          return true;
        }

      // With no holder under the finger, down falls through to here, skips the block and returns
      // false.
      case MotionEvent.ACTION_MOVE:
        if(swipedHolder != null)
        {
          float deltaX = event.getX() - downX;
          float deltaY = event.getY() - downY;
          boolean hit = false;

          // Each single direction needs movement past the slop, larger than the movement on the
          // other axis, with the matching sign. Example: with a slop of 5, deltaX -8 and deltaY 3
          // count as LEFT.
          switch(direction)
          {
            case TOP:
              if(Math.abs(deltaY) > touchSlop && Math.abs(deltaY) > Math.abs(deltaX) && deltaY < 0)
              {
                hit = true;
              }
              break;

            case BOTTOM:

              if(Math.abs(deltaY) > touchSlop && Math.abs(deltaY) > Math.abs(deltaX) && deltaY > 0)
              {
                hit = true;
              }
              break;

            case LEFT:
              if(Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(deltaY) && deltaX < 0)
              {
                hit = true;
              }
              break;

            case RIGHT:

              if(Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(deltaY) && deltaX > 0)
              {
                hit = true;
              }
              break;

            case ALL:

              // ALL accepts movement past the slop on either axis.
              hit |= Math.abs(deltaX) > touchSlop;
              hit |= Math.abs(deltaY) > touchSlop;
              break;
          }

          // call callback if hit
          if(hit || bounds.contains(event.getRawX(), event.getRawY()))
          {
            // bounds is tested against raw screen coordinates, so dragging into that rectangle
            // counts as a swipe even below the slop.
            callback.onSwipe(swipedHolder);
            swipedHolder.itemView.setTranslationX(0);
            swipedHolder.itemView.setTranslationY(0);
            swipedHolder = null;
            bounds = null;
            downX = 0;
            downY = 0;
            return true;
          }
          // not hit, move
          else
          {
            // Larger deltas are capped at half the slop, keeping their sign: a slop of 10 and
            // deltaX -30 give -5.
            if(Math.abs(deltaX) > touchSlop / 2)
            {
              deltaX = deltaX / Math.abs(deltaX) * touchSlop / 2.0f;
            }

            if(Math.abs(deltaY) > touchSlop / 2)
            {
              deltaY = deltaY / Math.abs(deltaY) * touchSlop / 2.0f;
            }

            switch(direction)
            {
              case RIGHT:
                if(deltaX > 0)
                {
                  swipedHolder.itemView.setTranslationX(deltaX);
                }
                break;

              case LEFT:
                if(deltaX < 0)
                {
                  swipedHolder.itemView.setTranslationX(deltaX);
                }
                break;

              // TOP and BOTTOM land here and move the row only vertically. Unlike LEFT and RIGHT,
              // this branch does not check the sign.
              default:
              case ALL:
                if(direction == SwipeDirection.ALL)
                {
                  swipedHolder.itemView.setTranslationX(deltaX);
                  swipedHolder.itemView.setTranslationY(deltaY);
                }
                else
                {
                  swipedHolder.itemView.setTranslationY(deltaY);
                }
                break;
            }
          }
        }
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      default:
        if(swipedHolder != null)
        {
          swipedHolder.itemView.setTranslationX(0);
          swipedHolder.itemView.setTranslationY(0);
        }
        swipedHolder = null;
        bounds = null;
        downX = 0;
        downY = 0;
        break;
    }
    // Moves that do not complete a swipe, and up or cancel, are not consumed.
    return false;
  }
}
