/*
 * Starts each secondary screen (image crop, history, achievements, diagnostics log and the puzzle
 * game) from the intent its caller builds, and checks one visible effect of those extras or of
 * start-up. The screens run one after another in a single test and share the application context
 * and preferences. The start helper idles 500 ms of simulated time and fails if a screen finishes
 * itself. The game check needs a real image file and polls until the pieces exist.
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
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppUtils;
import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/** Each screen starts from the intent its caller builds. */
@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(type.getSimpleName(), activity.isFinishing());
        return activity;
    }

    @Test
    public void everyScreenStartsFromItsCallersIntent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // PuzzleListActivity (build your own): gallery source, new image id, price.
        Intent crop = new Intent(context, CropImageActivity.class).putExtra("imageSource", "galleryCrop")
                .putExtra("imageUUID", "U1").putExtra("actionPrice", 55);
        CropImageActivity cropScreen = start(CropImageActivity.class, crop);
        // The integer extra 55 shows as the text "55" on the price tag.
        assertEquals("55", ((LabelView) cropScreen.findViewById(R.id.txtCategoryPriceTag)).getText().toString());
        // With the gallery source, the crop screen asks a chooser for a result as soon as it
        // starts; the intent wrapped inside the chooser must be a content pick.
        Intent chooser = shadowOf(cropScreen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Settings menu (history) and top bar (achievements): plain intents.
        PuzzleHistoryActivity history = start(PuzzleHistoryActivity.class, new Intent(context, PuzzleHistoryActivity.class));
        // With no saved games, the empty-history label is visible.
        assertEquals(View.VISIBLE, history.findViewById(R.id.txtNoHistoryFound).getVisibility());
        AchievementsAndRewardsActivity rewards = start(AchievementsAndRewardsActivity.class,
                new Intent(context, AchievementsAndRewardsActivity.class));
        assertTrue(rewards.findViewById(R.id.btnDifficultyBeginner).isSelected());
        // After the achievements screen opens, the hint counter reads 100.
        assertEquals(100, PreferenceStore.getInstance(context).getInt("readyForChallengeHintCount", 0));

        // Additional menu title: diagnostics screen.
        AppUtils.logInfo("ScreensStartTest", "diagnostics line");
        // The line logged just before this start must appear in the diagnostics text, which sits
        // inside the screen's ScrollView.
        SampleActivity sample = start(SampleActivity.class, new Intent(context, SampleActivity.class));
        ScrollView scroll = (ScrollView) ((ViewGroup) sample.findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) scroll.getChildAt(0);
        assertTrue(text.getText().toString().contains("diagnostics line"));

        // New game dialog: the eight extras of a fresh 12-piece game.
        File picture = new File(context.getFilesDir(), "play.png");
        // ImageIO runs on the test JVM; a blank 240 by 180 PNG in the app's files directory gives
        // the game a real image to cut.
        ImageIO.write(new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB), "png", picture);
        Intent play = new Intent(context, PuzzlePlayActivity.class).putExtra("puzzleItem", "{\"uuid\":\"P1\"}")
                .putExtra("fromHistory", false).putExtra("rotationEnabled", false).putExtra("puzzleUUID", "P1")
                .putExtra("metaDataPath", "assets/cuts/pieces_12.json").putExtra("puzzleImagePath", picture.getPath())
                .putExtra("puzzleCoinAward", 24).putExtra("puzzleStarAward", 1);
        PuzzlePlayActivity game = start(PuzzlePlayActivity.class, play);
        PuzzlePieceInventory inventory = game.findViewById(R.id.pieceInventory);
        // Each round sleeps 100 ms of real time so work on other threads can progress, then idles
        // the looper so anything those threads posted back runs; 50 rounds cap the wait near 5
        // seconds.
        for (int i = 0; i < 50 && inventory.getAllItemsCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Twelve pieces match the 12-piece cut metadata named in the intent.
        assertEquals(12, inventory.getAllItemsCount());
    }
}
