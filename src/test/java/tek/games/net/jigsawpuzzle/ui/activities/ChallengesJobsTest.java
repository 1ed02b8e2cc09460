/*
 * Tests AchievementsAndRewardsActivity against finished puzzles written straight into
 * PuzzleListDatabase, the way the completion screen records them. The tests cover opening the
 * screen from the home top bar, which difficulty tab is selected and remembered, each group's
 * title, reward and goal rows, collecting a met reward exactly once, the puzzle history dialog,
 * and a group that has no challenge. Screens are built with Robolectric, and the main looper is
 * advanced by hand. waitFor covers work that calls back from another thread by alternating real
 * sleeps with looper idling until the condition holds.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.puzzle.data.PuzzleListDatabase;
import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.challenges.Challenge;
import tek.games.net.jigsawpuzzle.ui.components.challenges.ChallengeManager;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ChoiceDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleHistoryDialog;

/** The jobs of the challenges and rewards screen, opened from the top bar's Awards button. */
@RunWith(RobolectricTestRunner.class)
public class ChallengesJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Records a finished puzzle the way PuzzleCompletionView does. */
    private void finishPuzzle(String uuid, int pieces, boolean rotation, long seconds) throws InterruptedException {
        PuzzleListDatabase database = PuzzleListDatabase.initializeWithoutListener(context);
        // Saves a puzzle with the given piece count, rotation and seconds, then updates the
        // running counts with the same time.
        database.saveRemoteEntry(uuid, 40, 3, "", pieces, rotation, seconds);
        database.updateRemoteCounts(40, 3, seconds);
        // Moving the clock on keeps records written one after another from sharing a millisecond.
        Thread.sleep(2);
    }

    private AchievementsAndRewardsActivity open(Intent intent) {
        AchievementsAndRewardsActivity screen = Robolectric.buildActivity(AchievementsAndRewardsActivity.class, intent).setup().get();
        // 500 ms lets the screen's posted loading run; the screen must not have closed itself.
        idle(500);
        assertFalse(screen.isFinishing());
        return screen;
    }

    private AchievementsAndRewardsActivity open() {
        return open(new Intent(context, AchievementsAndRewardsActivity.class));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The goals listed, as "done / target" each. */
    private static List<String> goals(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.achievementSubItems);
        // Measuring and laying out the list by hand at 1080x1920 makes the RecyclerView create its
        // rows; without this it has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.txtChallengeItemProgress)).getText().toString());
        }
        return rows;
    }

    /** Runs posted work until the condition holds; the reload of the data calls back from its own thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms sleep plus 50 ms idle, about 10 s of sleep, before the final
        // assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void awardsButtonOpensTabsShowingEachGroupsChallengeAndTheChosenTabComesBack() throws Exception {
        // 96 pieces with rotation in 20 minutes
        finishPuzzle("puzzle-a", 96, true, 1200);
        PuzzleListActivity home = Robolectric.buildActivity(PuzzleListActivity.class).setup().get();
        // 2500 ms lets the home screen finish loading, so its top bar button works.
        idle(2500);
        home.findViewById(R.id.btnTopBarAchievements).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AchievementsAndRewardsActivity.class.getName(), intent.getComponent().getClassName());
        // The intent started by the Awards button is replayed to build the screen.
        AchievementsAndRewardsActivity screen = open(intent);

        // Beginner (the first group with progress): 2 of 24+ within an hour, 1 of 48+ within 30 minutes
        assertTrue(screen.findViewById(R.id.btnDifficultyBeginner).isSelected());
        assertEquals("Beginner challenge", text(screen, R.id.txtAchievementTitle));
        assertEquals("Complete the 2 tasks below to win the reward.", text(screen, R.id.txtAchievementDescription));
        assertEquals("Reward: 100 coins", text(screen, R.id.txtAchievementRewardText));
        // The sentence ends with a date, so only its start is compared.
        assertTrue(text(screen, R.id.txtAchievementStartFrom).startsWith("Counting puzzles completed since "));
        ImageView image = screen.findViewById(R.id.imgAchievementRewardImage);
        assertEquals(R.drawable.ic_achievements_alt_96dp, shadowOf(image.getDrawable()).getCreatedFromResId());
        // One 96-piece puzzle in 1200 s counts once toward both goals: 1 of 2 for the 24+ hour
        // goal, and it meets the single 48+ within-30-minutes goal.
        assertEquals("[1 / 2, 1 / 1]", goals(screen).toString());
        View secondGoal = ((RecyclerView) screen.findViewById(R.id.achievementSubItems)).getChildAt(1);
        assertTrue(((TextView) secondGoal.findViewById(R.id.txtChallengeItemDescription)).getText().toString()
                .contains("each within 30 minutes"));

        // Intermediate: 3 of 96+ within an hour, 1 of 48+ with rotation within an hour
        screen.findViewById(R.id.btnDifficultyIntermediate).performClick();
        idle(100);
        assertEquals("Intermediate challenge", text(screen, R.id.txtAchievementTitle));
        assertEquals("Reward: 250 coins", text(screen, R.id.txtAchievementRewardText));
        // The same puzzle fills 1 of 3 for 96+ within an hour, and with rotation it meets the 48+
        // rotation goal.
        assertEquals("[1 / 3, 1 / 1]", goals(screen).toString());

        // A second screen opened without extras comes back on the tab chosen last, Intermediate.
        AchievementsAndRewardsActivity again = open();
        assertTrue(again.findViewById(R.id.btnDifficultyIntermediate).isSelected());
        assertFalse(again.findViewById(R.id.btnDifficultyBeginner).isSelected());
        assertEquals("Intermediate challenge", text(again, R.id.txtAchievementTitle));
    }

    @Test
    public void aMetChallengeCreditsItsRewardOnceAndSaysWhyWhenCollectedAgain() throws Exception {
        // the player chose the Beginner tab before, then met its goals: 2 puzzles of 24+ within an hour
        PreferenceStore.getInstance(context).putString("ChallengeDifficultyGroupGroupSelectedItem", "Beginner");
        // Two 48-piece puzzles at 600 s each meet both Beginner goals: two of 24+ within an hour
        // and one of 48+ within 30 minutes.
        finishPuzzle("puzzle-a", 48, false, 600);
        finishPuzzle("puzzle-b", 48, false, 600);
        PuzzleListDatabase database = PuzzleListDatabase.getInstance();
        // The balance before collecting, so the credit can be checked as exactly 100.
        int before = database.getPurchasedCount();
        AchievementsAndRewardsActivity screen = open();
        assertEquals("All tasks done! Collect your 100 coins", text(screen, R.id.txtAchievementRewardText));
        View collect = screen.findViewById(R.id.btnAchievementCollectReward);
        assertEquals(View.VISIBLE, collect.getVisibility());
        // Kept so that its reward dialog can be shown again once the reward has been collected.
        Challenge beginner = ChallengeManager.getInstance(context).getChallenge("Beginner", false);

        collect.performClick();
        ChoiceDialog dialog = (ChoiceDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.txtDialogMessage).contains("Collect 100 coins"));
        ViewGroup root = screen.findViewById(R.id.pnlBaseRoot);
        List<View> flying = new ArrayList<>();
        // Records each view added to the root, which is where the coins that fly to the balance
        // appear.
        root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) { flying.add(child); }
            public void onChildViewRemoved(View parent, View child) { }
        });
        dialog.findViewById(R.id.btnPositiveResponse).performClick();
        // The credit lands off the main thread, so the test waits for the balance instead of
        // idling once.
        waitFor(() -> database.getPurchasedCount() == before + 100);
        // coins fly to the balance, which shows the new count
        assertTrue(flying.size() > 0);
        assertEquals(String.valueOf(before + 100), text(screen, R.id.txtTopBarCoins));
        assertEquals(View.GONE, collect.getVisibility());

        // collecting again credits nothing and tells why
        screen.showRewardDialog(beginner);
        // Confirming a second time must be refused: a toast gives the reason, and the balance
        // stays 100 higher than before.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositiveResponse).performClick();
        waitFor(() -> context.getString(R.string.unable_to_verify_achievement_1).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 100, database.getPurchasedCount());
    }

    @Test
    public void historyButtonListsThePuzzlesCountedForTheChallenge() throws Exception {
        finishPuzzle("before-collecting", 24, false, 600);
        // Marks an entry after the first puzzle, and the goals below show that only the puzzle
        // saved after this mark is counted.
        PuzzleListDatabase.getInstance().updateRemoteEntry(1, "collected", System.currentTimeMillis());
        Thread.sleep(2);
        finishPuzzle("puzzle-a", 24, false, 600);
        AchievementsAndRewardsActivity screen = open();
        // Only "puzzle-a" counts: 1 of the two 24+ puzzles, and none of the 48+ goal because it
        // has 24 pieces.
        assertEquals("[1 / 2, 0 / 1]", goals(screen).toString());

        screen.findViewById(R.id.btnAchievementPuzzleHistory).performClick();
        PuzzleHistoryDialog dialog = (PuzzleHistoryDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The history lists just that one counted puzzle.
        assertEquals(1, ((RecyclerView) dialog.findViewById(R.id.puzzleHistoryList)).getAdapter().getItemCount());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aGroupWithoutChallengeShowsNone() throws Exception {
        // Reflection removes the Master challenge from the manager's list, while Master stays
        // saved as the chosen tab.
        Field field = ChallengeManager.class.getDeclaredField("challenges");
        field.setAccessible(true);
        ((List<Challenge>) field.get(ChallengeManager.getInstance(context))).removeIf(c -> c.getId().equals("Master"));
        PreferenceStore.getInstance(context).putString("ChallengeDifficultyGroupGroupSelectedItem", "Master");
        // The report count is taken first, so that the slice added by opening the screen can be
        // checked as empty.
        int reports = Crashlytics.getReports().size();

        AchievementsAndRewardsActivity screen = open();
        assertTrue(screen.findViewById(R.id.btnDifficultyMaster).isSelected());
        // With no challenge, the title is empty, there are no goal rows, and both buttons are
        // hidden.
        assertEquals("", text(screen, R.id.txtAchievementTitle));
        assertEquals("[]", goals(screen).toString());
        assertEquals(View.GONE, screen.findViewById(R.id.btnAchievementCollectReward).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnAchievementPuzzleHistory).getVisibility());
        assertEquals("[]", Crashlytics.getReports().subList(reports, Crashlytics.getReports().size()).toString());
    }
}
