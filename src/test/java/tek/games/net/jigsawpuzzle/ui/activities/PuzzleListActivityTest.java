/*
 * Drives the home screen end to end under Robolectric. It starts the catalogue activity and checks
 * its rows and cards, then replays the intents that clicking a section and a pack send and starts
 * those screens in turn. The shared start helper gives each screen time to settle and fails if the
 * screen closes itself. A usage counter seeded before the first start checks that the count moves
 * once per app start, not once per screen.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.puzzle.data.PuzzleListDatabase;
import app.puzzle.data.PuzzleListSection;
import app.puzzle.data.StoreItem;
import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class PuzzleListActivityTest {

    /**
     * Setup runs create, start and resume, then the main looper advances 2500 ms of simulated time
     * so delayed posts run; a screen that finishes itself during start fails the test with its
     * class name.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(type.getSimpleName(), activity.isFinishing());
        return activity;
    }

    @Test
    public void homeListsTheCatalogueAndOpensSectionsAndPacks() {
        Context context = RuntimeEnvironment.getApplication();
        // The counter is seeded as the string "4"; reading 5 back below shows that starting the
        // home screen added one.
        PreferenceStore.getInstance(context).putString("appUsageCounter", "4");
        PuzzleListActivity home = start(PuzzleListActivity.class, new Intent(context, PuzzleListActivity.class));
        assertEquals(5, PreferenceStore.getInstance(context).getInt("appUsageCounter", 0));

        // Top bar with the title; one row per catalogue section holding puzzles, each with cards.
        assertEquals(View.VISIBLE, home.findViewById(R.id.pnlTopBar).getVisibility());
        assertEquals(context.getString(R.string.app_name), ((TextView) home.findViewById(R.id.txtHeaderTitle)).getText().toString());
        RecyclerView rows = home.findViewById(R.id.puzzleLists);
        assertEquals(6, rows.getAdapter().getItemCount());
        // A RecyclerView binds no children until it is measured and laid out, so without these two
        // calls getChildAt(0) would have no row to read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        RecyclerView firstRowCards = rows.getChildAt(0).findViewById(R.id.sectionItemsList);
        assertEquals(2, firstRowCards.getAdapter().getItemCount());

        // A section title opens its section, a pack card its puzzles, from the intents the home builds.
        PuzzleListSection packs = null;
        // Every section is scanned, so if several share this title the last one wins.
        for (PuzzleListSection section : PuzzleListDatabase.getInstance().getSections(false)) {
            if (section.getTitle().equals("section_puzzle_packs")) packs = section;
        }
        home.onSectionClicked(packs);
        // This pops the intent the click recorded, so the section screen starts from exactly what
        // the home screen built.
        Intent sectionIntent = shadowOf(home).getNextStartedActivity();
        PuzzleSectionActivity sectionScreen = start(PuzzleSectionActivity.class, sectionIntent);
        assertEquals(1, ((RecyclerView) sectionScreen.findViewById(R.id.puzzleItems)).getAdapter().getItemCount());
        assertEquals("Puzzle packs", ((TextView) sectionScreen.findViewById(R.id.txtHeaderTitle)).getText().toString());

        StoreItem pack = packs.getItems().get(0);
        home.onItemClicked(pack);
        // The pack click records its intent the same way; the started screen then lists the pack's
        // puzzles.
        PuzzleCategoryActivity packScreen = start(PuzzleCategoryActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals(4, ((RecyclerView) packScreen.findViewById(R.id.puzzleItems)).getAdapter().getItemCount());
        // The pack reaches the screen as a string extra that must carry its uuid.
        assertTrue(packScreen.getIntent().getStringExtra("PuzzleListSectionItem").contains(pack.getUuid()));

        // The count grows once per start of the app, not per screen.
        assertEquals(5, PreferenceStore.getInstance(context).getInt("appUsageCounter", 0));
    }
}
