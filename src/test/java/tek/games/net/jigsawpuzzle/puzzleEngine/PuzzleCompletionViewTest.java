package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.ads.AdManager;
import app.puzzle.data.PuzzleListDatabase;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class PuzzleCompletionViewTest {

    @Test
    public void completionRecordsTheAwardsAndTheVideoBonusAddsCoins() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.getInstance(activity).loadVideoAd(null);
        PuzzleListDatabase data = PuzzleListDatabase.initializeWithoutListener(activity);
        int coins = data.getPurchasedCount();
        int stars = data.getDownloadedCount();

        PuzzleCompletionView view = new PuzzleCompletionView(activity);
        activity.setContentView(view);
        view.setVisibility(View.GONE);
        view.showCompletionDelayed(0, true, "P-1", "cuts/cut_24.json", "assets/p1.jpg", null, 40, 3, 125, 24, false);

        assertEquals(coins + 40, data.getPurchasedCount());
        assertEquals(stars + 3, data.getDownloadedCount());
        assertEquals(1, data.getRemoteItem("P-1").getHistoryItems().size());

        view.findViewById(R.id.btnPlayVideoBonus).performClick();
        assertEquals(coins + 80, data.getPurchasedCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, view.findViewById(R.id.pnlVideoBonusHolder).getVisibility());
    }
}
