/*
 * Checks that MenuItemAdapter reports the MenuAction of the row that is tapped. The test creates
 * one view holder, binds it to the second item and clicks its holder view. The listener then
 * receives that item, and its source is recorded.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class MenuItemAdapterTest {

    @Test
    public void tappedRowReportsItsAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<MenuAction> chosen = new ArrayList<>();
        MenuItemAdapter adapter = new MenuItemAdapter(Arrays.asList(
                new MenuItem(MenuAction.RATE, R.string.app_language_english, R.drawable.ic_grade_white_48dp),
                new MenuItem(MenuAction.SHARE, R.string.app_language_french, R.drawable.ic_share_white_48dp)),
                activity, item -> chosen.add(item.getSource()));

        // Any parent works for inflating the holder; view type 0 is passed because the test has
        // only one kind of row.
        MenuItemViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        // Position 1 is bound, not 0, so the test shows the click reports the bound item and not
        // simply the first one.
        adapter.onBindViewHolder(holder, 1);
        holder.itemView.findViewById(R.id.menuItemHolder).performClick();

        assertEquals(Arrays.asList(MenuAction.SHARE), chosen);
    }
}
