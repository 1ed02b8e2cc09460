/*
 * Checks that MenuLayout stays open after a tap inside its menu when the layout is offset by a 100
 * px bar above it. The menu is shown, and a touch is sent through the decor view at a point inside
 * the inner menu holder, measured in screen coordinates. If the menu treated that inside tap as
 * outside, it would close.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class MenuLayoutTest {

    @Test
    public void aTapInsideTheMenuKeepsItOpenWhenTheMenuSitsBelowABar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MenuLayout menu = new MenuLayout(activity);
        // A 200x150 child gives the menu body a real size, so a point 20 px inside its holder
        // still lands on the menu.
        menu.addView(new View(activity), new ViewGroup.LayoutParams(200, 150));
        FrameLayout screen = new FrameLayout(activity);
        // a bar 100 px high above the menu
        screen.setPadding(0, 100, 0, 0);
        screen.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(screen);
        menu.positionAndShow(20, 10, 0, false, false);
        // Runs the pending layout and show work, so the menu is visible and placed before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, menu.getVisibility());

        int[] inside = new int[2];
        menu.findViewById(R.id.inner_menu_holder).getLocationOnScreen(inside);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, inside[0] + 20, inside[1] + 20, 0);
        // The touch goes through the decor view, so it passes the whole view tree as a real tap
        // would.
        activity.getWindow().getDecorView().dispatchTouchEvent(down);
        down.recycle();
        // Runs the main looper for 500 ms, so any delayed hide would already have taken effect
        // before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, menu.getVisibility());
    }
}
