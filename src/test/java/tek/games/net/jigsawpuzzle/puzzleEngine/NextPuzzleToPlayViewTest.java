/*
 * Gives NextPuzzleToPlayView two store items, where only "N1" has price 0. After the main looper
 * has run for the given 2300 ms, the view's suggestion strip must hold only that free item.
 * Tapping it opens a dialog whose start button must start an activity carrying "N1" as the puzzle
 * uuid and finish the hosting activity.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import app.puzzle.data.StoreItem;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class NextPuzzleToPlayViewTest {

    @Test
    public void aTappedFreeSuggestionStartsANewGameOfIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NextPuzzleToPlayView view = new NextPuzzleToPlayView(activity);
        activity.setContentView(view);
        ArrayList<StoreItem> puzzles = new ArrayList<>();
        puzzles.add(StoreItem.fromJson(new JSONObject().put("uuid", "N1").put("name", "Lake").put("price", 0)));
        puzzles.add(StoreItem.fromJson(new JSONObject().put("uuid", "N2").put("name", "Paid").put("price", 300)));

        // The looper is then advanced by the same 2300 ms passed here, before the strip is read.
        view.showSuggestions(2300, puzzles, false, -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        // The strip is the first child of the view's second child; the priced "N2" is left out, so
        // it has one row.
        ViewGroup strip = (ViewGroup) ((ViewGroup) view.getChildAt(1)).getChildAt(0);
        assertEquals(1, strip.getChildCount());

        strip.getChildAt(0).performClick();
        // Tapping the suggestion opens a dialog, and its start button launches the game.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartGame).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("N1", next.getStringExtra("puzzleUUID"));
        // Starting the new game also finishes the activity that showed the suggestion.
        assertTrue(activity.isFinishing());
    }
}
