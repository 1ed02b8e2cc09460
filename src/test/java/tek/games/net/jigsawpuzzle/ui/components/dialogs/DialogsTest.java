/*
 * Shows the app's dialogs on a Robolectric activity and checks the outcome of taps. Taps on a
 * ChoiceDialog are reported in order and close it only when the listener asks. Taps in
 * MusicAndSoundDialog are written to the shared PreferenceStore. A table of the other dialogs
 * checks that each one opens, holds its key view and belongs to the activity.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A new activity is built for each test, so dialogs from one test do not carry over to the
        // next.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void choiceDialogReportsTheTappedButtonAndReportsItsClose() {
        final List<String> events = new ArrayList<>();
        // A one-element array lets the anonymous listener reach the dialog, which does not exist
        // yet when the listener is created.
        final ChoiceDialog[] dialog = new ChoiceDialog[1];
        dialog[0] = new ChoiceDialog(activity, true, new ChoiceDialog.ConfirmDialogListener() {
            @Override
            public void onOptionChosen(String option) {
                events.add(option);
                // A Neutral tap leaves the dialog open and any other option closes it, so the
                // neutral click below is expected to keep it showing.
                if (!option.equals("Neutral")) dialog[0].dismiss();
            }

            @Override
            public void onDismissed() {
                events.add("dismissed");
            }
        });
        dialog[0].setContent(R.string.cancel, -1, R.string.cancel, R.string.yes, -1, -1, -1, R.string.rate, -1);
        dialog[0].show();
        // With this content the negative button is expected to be hidden, so only the neutral and
        // positive buttons are tapped.
        assertEquals(View.GONE, dialog[0].findViewById(R.id.btnNegativeResponse).getVisibility());

        dialog[0].findViewById(R.id.btnNeutralResponse).performClick();
        assertTrue(dialog[0].isShowing());
        dialog[0].findViewById(R.id.btnPositiveResponse).performClick();
        assertFalse(dialog[0].isShowing());
        // The dismiss callback comes after Positive, because the dismiss happens inside the
        // Positive callback.
        assertEquals("[Neutral, Positive, dismissed]", events.toString());
    }

    @Test
    public void musicAndSoundDialogSavesTheTappedOption() {
        PreferenceStore store = PreferenceStore.getInstance(activity);
        // The starting values are the opposite of what each tap should save, so a tap that stored
        // nothing would fail its assertion.
        store.putString("isInGameBackgroundMusicOn", "true");
        store.putString("isInGameSoundEffectsOn", "false");
        final int[] toggles = {0};
        MusicAndSoundDialog dialog = new MusicAndSoundDialog(activity, new MusicAndSoundDialog.MusicSoundDialogListener() {
            @Override
            public void onMusicSelected(String musicPath) {
            }

            @Override
            public void onMusicToggled() {
                toggles[0]++;
            }
        });
        dialog.show();

        dialog.findViewById(R.id.btnMusicOn).performClick();
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written also fails.
        assertTrue(store.getBoolean("isInGameBackgroundMusicOn", false));
        dialog.findViewById(R.id.btnMusicOff).performClick();
        assertFalse(store.getBoolean("isInGameBackgroundMusicOn", true));
        dialog.findViewById(R.id.btnSoundEffectsOff).performClick();
        assertFalse(store.getBoolean("isInGameSoundEffectsOn", true));
        dialog.findViewById(R.id.btnVibrationOff).performClick();
        assertFalse(store.getBoolean("isInGameVibrationEffectsOn", true));
        // Only the two music taps count here; the sound-effect and vibration taps are not expected
        // to call onMusicToggled.
        assertEquals(2, toggles[0]);
    }

    @Test
    public void everyDialogShowsWithItsViews() {
        // Null listeners are passed, because showing a dialog and finding its views needs no
        // callback.
        Dialog[] dialogs = {
                new ActionDialog(activity, true, null),
                new BackgroundDialog(activity, null),
                new GhostImageAlphaDialog(activity, 2500L, null),
                new ImageSizeSelectorDialog(activity, 2500L, null),
                new ImageViewerDialog(activity),
                new LanguageDialog(activity, null),
                new NotificationConfirmationDialog(activity, true),
                new PanLockConfirmationDialog(activity, true, null),
                new PuzzleDownloadDialog(activity, null),
                new PuzzleHistoryDialog(activity),
        };
        // Each id pairs with the dialog at the same index, so both arrays must keep the same
        // length and order.
        int[] views = {R.id.btnNegativeResponse, R.id.backgroundSelectionList, R.id.alphaSelectorSlider,
                R.id.sizeSelectorSlider, R.id.imgPuzzlePreview, R.id.languageSelectionList,
                R.id.chkAllowRewardNotifications, R.id.chkDoNotShowAgain, R.id.pbDownloadProgressBar, R.id.puzzleHistoryList};
        for (int i = 0; i < dialogs.length; i++) {
            dialogs[i].show();
            assertTrue(dialogs[i].isShowing());
            assertNotNull(dialogs[i].findViewById(views[i]));
            assertEquals(activity, dialogs[i].getOwnerActivity());
        }
    }
}
