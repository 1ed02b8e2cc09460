package tek.games.net.jigsawpuzzle.ui.components.challenges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import app.puzzle.data.PuzzleListDatabase;

@RunWith(RobolectricTestRunner.class)
public class ChallengeManagerTest {

    private static int[] completed(Challenge challenge) {
        List<PuzzleChallenge> items = challenge.getItems();
        int[] counts = new int[items.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = items.get(i).getCompletedCount();
        }
        return counts;
    }

    /** Records a finished puzzle the way PuzzleCompletionView does. */
    private static void finishPuzzle(PuzzleListDatabase database, String uuid, int pieces, boolean rotation,
                                     long seconds) throws InterruptedException {
        database.saveRemoteEntry(uuid, 40, 3, "", pieces, rotation, seconds);
        database.updateRemoteCounts(40, 3, seconds);
        Thread.sleep(2);
    }

    @Test
    public void completedPuzzlesCountTowardsMatchingTasksUntilTheRewardIsCollected() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PuzzleListDatabase database = PuzzleListDatabase.initializeWithoutListener(context);
        ChallengeManager manager = ChallengeManager.getInstance(context);
        // a collected reward starts every challenge again
        database.updateRemoteEntry(1, "start", System.currentTimeMillis());
        Thread.sleep(2);

        // 96 pieces with rotation in 20 minutes
        finishPuzzle(database, "puzzle-a", 96, true, 1200);
        // Intermediate: 3 of 96+ within an hour, 1 of 48+ with rotation within an hour
        assertEquals("[1, 1]", Arrays.toString(completed(manager.getChallenge("Intermediate", true))));
        // Master asks for 384+ and 300+ pieces
        assertEquals("[0, 0]", Arrays.toString(completed(manager.getChallenge("Master", true))));
        // Beginner: 2 of 24+ within an hour, 1 of 48+ within 30 minutes
        assertFalse(manager.isValidChallenge("Beginner", true));

        // 24 pieces in 2 hours is over every time limit; in 10 minutes it counts
        finishPuzzle(database, "puzzle-b", 24, false, 7200);
        assertFalse(manager.isValidChallenge("Beginner", true));
        finishPuzzle(database, "puzzle-c", 24, false, 600);
        Challenge beginner = manager.getChallenge("Beginner", true);
        assertTrue(beginner.isRecommended());
        assertEquals(3, beginner.getHistory().size());
        assertEquals("Beginner", manager.getDefaultDifficulty());
        assertTrue(manager.isValidChallenge("Beginner", true));

        // collecting, as AchievementsAndRewardsActivity does, pays once and restarts the count
        assertTrue(database.updateRemoteEntry(beginner.getRewardCoins(), beginner.getId(), System.currentTimeMillis()));
        assertFalse(manager.isValidChallenge("Beginner", true));
        assertFalse(manager.hasActiveChallenge(true));
    }
}
