/*
 * Checks that NewGameDialog hands the player's choices to onPuzzleReady when the start button is
 * tapped. The chosen cut, the rotation flag, the image, the uuid and the coin and star awards all
 * arrive together in that one call. The puzzle's recommended 48-piece cut starts out selected, and
 * the test then switches to the next cut and turns on rotation.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.puzzle.data.StoreItem;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class NewGameDialogTest {

    @Test
    public void playHandsOnTheChosenCutRotationAndAwards() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Object> ready = new ArrayList<>();
        NewGameDialog dialog = new NewGameDialog(activity, new NewGameDialog.PuzzleReadyListener() {
            @Override
            public void onPuzzleReady(StoreItem item, boolean fromSavedGame, boolean rotationEnabled, String cutPath,
                                      String imagePath, String puzzleUuid, int coinAward, int starAward) {
                // The arguments are stored in call order, so the whole hand-over is checked
                // against one expected list.
                ready.addAll(Arrays.<Object>asList(fromSavedGame, rotationEnabled, cutPath, imagePath, puzzleUuid, coinAward, starAward));
            }

            @Override
            public void onCancelled() {
            }
        });
        // The recommended cut here is the 48-piece one, which decides which radio button is
        // checked at first.
        dialog.setPuzzle(StoreItem.fromJson(new JSONObject().put("uuid", "N1")
                .put("image", "/sdcard/n1.jpg").put("recommendedCut", "assets/cuts/pieces_48.json")));
        dialog.show();

        RadioGroup cuts = dialog.findViewById(R.id.grpPuzzleCuts);
        // The recommended 48-piece cut shows as the button with id 2, and id 3 is the one that
        // hands over the 96-piece cut below.
        assertEquals(2, cuts.getCheckedRadioButtonId());
        cuts.check(3);
        ((CheckBox) dialog.findViewById(R.id.chkRotation)).setChecked(true);
        dialog.findViewById(R.id.btnStartGame).performClick();

        // fromSavedGame is false because the puzzle came from setPuzzle and not from a saved game;
        // 192 coins and 8 stars are the awards expected for the 96-piece cut with rotation.
        assertEquals(Arrays.<Object>asList(false, true, "assets/cuts/pieces_96.json", "/sdcard/n1.jpg", "N1", 192, 8), ready);
    }
}
