/*
 * Checks that DragContainer turns a screen-space finger position into the drop target's own
 * coordinates when its window is not at the screen origin and the container sits below a top
 * margin. A Target child records each drop point. The window is added at (30, 200) and the
 * container has a 40 px top margin, so the container's top-left sits at (30, 240) on screen.
 * Releasing the finger at (80, 290) should therefore land at (50, 50) on the target, and only an
 * offset computed from both steps gives that.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.PuzzlePieceUtilsTest;

@RunWith(RobolectricTestRunner.class)
public class DragContainerTest {

    /** Takes every drag and keeps where each drop landed on it. */
    private static class Target extends View implements DragContainer.DropTarget {
        /**
         * Each entry is "x,y", so the list's string form can be compared with one literal.
         */
        final List<String> drops = new ArrayList<>();

        Target(Context context) {
            super(context);
        }

        @Override
        public boolean acceptDrop(DragContainer.DropInfo info) {
            // Only the final drop is recorded, while every drag mode is answered with true, so the
            // drag is never refused on the way to the drop.
            if (info.getMode() == DragEvent.ACTION_DROP) drops.add(info.getX() + "," + info.getY());
            return true;
        }
    }

    @Test
    public void inAWindowOffTheScreenOriginAndBelowAMarginTheChildFillsTheContainerAndADropLandsUnderTheFinger() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DragContainer container = new DragContainer(activity);
        Target target = new Target(activity);
        container.addView(target);
        FrameLayout root = new FrameLayout(activity);
        FrameLayout.LayoutParams margin = new FrameLayout.LayoutParams(200, 200);
        margin.topMargin = 40;
        root.addView(container, margin);
        // a window at (30, 200) on the screen, as in split-screen
        WindowManager.LayoutParams window = new WindowManager.LayoutParams(300, 300, 30, 200,
                WindowManager.LayoutParams.TYPE_APPLICATION, 0, PixelFormat.TRANSLUCENT);
        window.gravity = Gravity.TOP | Gravity.LEFT;
        activity.getWindowManager().addView(root, window);
        // Runs the pending measure and layout passes, so the target's bounds are set before they
        // are asserted.
        shadowOf(Looper.getMainLooper()).idle();

        // The target fills the 200x200 container, so its own origin matches the container's and
        // the (50, 50) below is not shifted by a child offset.
        assertEquals(new Rect(0, 0, 200, 200), new Rect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom()));

        // the finger lets go at (80, 290) on the screen: (50, 50) on the target
        assertTrue(container.startDrag(target, null, PuzzlePieceUtilsTest.loadPieces(activity).get(0), 0, "piece"));
        // A single ACTION_UP sent straight to the container is enough to end the drag started
        // above and deliver the drop.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 80, 290, 0);
        container.dispatchTouchEvent(up);
        up.recycle();
        assertEquals("[50,50]", target.drops.toString());
    }
}
