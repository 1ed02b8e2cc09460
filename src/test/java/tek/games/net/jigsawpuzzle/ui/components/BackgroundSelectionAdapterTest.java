/*
 * Shows the background picker with board background 1 saved, taps the second entry, and checks
 * three effects of that one tap: the stored board image path, the item handed to the dialog's
 * callback and the dialog's own selection.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.BackgroundDialog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSelectionAdapterTest {

    @Test
    public void tappedBackgroundIsSavedAndHandedOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceStore.getInstance(activity).putString("board_background_image_path", "assets/backgrounds/board_background_1.jpg");
        final List<BackgroundItem> picked = new ArrayList<>();
        BackgroundDialog dialog = new BackgroundDialog(activity, picked::add);
        dialog.show();
        // Idling runs the dialog's pending main-thread work so the list has bound view holders for
        // the lookup below.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = dialog.findViewById(R.id.backgroundSelectionList);
        // Adapter position 1 is the second background, so every path checked below ends in _2.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).performClick();

        assertEquals("assets/backgrounds/board_background_2.jpg",
                PreferenceStore.getInstance(activity).getString("board_background_image_path", ""));
        // The item passed to the callback carries the matching inventory image as well as the
        // board image.
        assertEquals("assets/backgrounds/inventory_background_2.jpg", picked.get(0).getInventoryImage());
        assertEquals("assets/backgrounds/board_background_2.jpg", dialog.getSelectedBackground().getBoardImage());
    }
}
