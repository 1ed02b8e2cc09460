/*
 * A board-background picker shown as a horizontal list of fourteen entries. The stored background
 * path is read from preferences and handed to every item, and the adapter reports the user's
 * choice to BackgroundListener. Closing the dialog in any way sends that listener a null.
 * getSelectedBackground re-reads the stored path and looks it up in the adapter, so it only works
 * until releaseAdapter is called.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.util.AppUtils;
import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundItem;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundSelectionAdapter;

public class BackgroundDialog extends BaseDialog {

    private BackgroundSelectionAdapter adapter;
    /**
     * Fallback used when no background path has been stored; it matches the board path of the
     * first entry in the list.
     */
    private String defaultBackgroundPath = "assets/backgrounds/board_background_1.jpg";
    private String selectedBackgroundPath;

    private RecyclerView backgroundList;
    private LinearLayoutManager layoutManager;

    private BackgroundListener listener;

    public interface BackgroundListener {
        public void onBackgroundSelected(BackgroundItem backgroundItem);
    }

    public BackgroundDialog(Context context, BackgroundListener listener) {
        super(context, R.layout.dialog_board_background_selection, 250L, false, false);

        // The path has to be read before setUpViews, because buildBackgroundItems passes it to
        // every item.
        selectedBackgroundPath = PreferenceStore.getInstance(context).getString("board_background_image_path", defaultBackgroundPath);
        this.listener = listener;
        setUpViews();
    }

    private void setUpViews() {

        int[] layout = AppUtils.getPuzzleLayout(getContext());
        // The width is 85% of the first layout value, using integer division; 1000 gives 850.
        int dialogWidth = (layout[0] * 85) / 100;

        //set window placement on the screen
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.width = dialogWidth;
        // With horizontal centering, x is an offset from center, so the dialog moves left by half
        // of layout[2]; a value of 200 gives x = -100.
        params.x = -1 * layout[2]/2;

        getWindow().setAttributes(params);

        //setup adapter
        adapter = buildBackgroundItems();
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        backgroundList = findViewById(R.id.backgroundSelectionList);
        backgroundList.setHasFixedSize(true);
        backgroundList.setLayoutManager(layoutManager);
        backgroundList.setAdapter(adapter);
    }

    private BackgroundSelectionAdapter buildBackgroundItems(){
        ArrayList<BackgroundItem> backgrounds = new ArrayList<>();

        // Each item gets the currently stored path plus a pair of asset paths with the same
        // number, and the order of adds is the order shown in the list.
        backgrounds.add(new BackgroundItem(getContext(), selectedBackgroundPath, "assets/backgrounds/inventory_background_1.jpg", "assets/backgrounds/board_background_1.jpg"));
        backgrounds.add(new BackgroundItem(getContext(), selectedBackgroundPath, "assets/backgrounds/inventory_background_2.jpg", "assets/backgrounds/board_background_2.jpg"));
        backgrounds.add(new BackgroundItem(getContext(), selectedBackgroundPath, "assets/backgrounds/inventory_background_3.jpg", "assets/backgrounds/board_background_3.jpg"));
        backgrounds.add(new BackgroundItem(getContext(), selectedBackgroundPath, "assets/backgrounds/inventory_background_4.jpg", "assets/backgrounds/board_background_4.jpg"));

        backgrounds.add(new BackgroundItem(getContext(), selectedBackgroundPath, "assets/backgrounds/inventory_background_5.jpg", "assets/backgrounds/board_background_5.jpg"));
        backgrounds.add(new BackgroundItem(getContext(), selectedBackgroundPath, "assets/backgrounds/inventory_background_6.jpg", "assets/backgrounds/board_background_6.jpg"));
        backgrounds.add(new BackgroundItem(getContext(), selectedBackgroundPath, "assets/backgrounds/inventory_background_7.jpg", "assets/backgrounds/board_background_7.jpg"));
        backgrounds.add(new BackgroundItem(getContext(), selectedBackgroundPath, "assets/backgrounds/inventory_background_8.jpg", "assets/backgrounds/board_background_8.jpg"));

        backgrounds.add(new BackgroundItem(getContext(), selectedBackgroundPath, "assets/backgrounds/inventory_background_9.jpg", "assets/backgrounds/board_background_9.jpg"));
        backgrounds.add(new BackgroundItem(getContext(), selectedBackgroundPath, "assets/backgrounds/inventory_background_10.jpg", "assets/backgrounds/board_background_10.jpg"));
        backgrounds.add(new BackgroundItem(getContext(), selectedBackgroundPath, "assets/backgrounds/inventory_background_11.jpg", "assets/backgrounds/board_background_11.jpg"));
        backgrounds.add(new BackgroundItem(getContext(), selectedBackgroundPath, "assets/backgrounds/inventory_background_12.jpg", "assets/backgrounds/board_background_12.jpg"));

        backgrounds.add(new BackgroundItem(getContext(), selectedBackgroundPath, "assets/backgrounds/inventory_background_13.jpg", "assets/backgrounds/board_background_13.jpg"));
        backgrounds.add(new BackgroundItem(getContext(), selectedBackgroundPath, "assets/backgrounds/inventory_background_14.jpg", "assets/backgrounds/board_background_14.jpg"));

        return new BackgroundSelectionAdapter(backgrounds, getContext(), listener);
    }

    /**
     * After this call adapter is null, so getSelectedBackground must not be called afterwards.
     */
    public void releaseAdapter() {
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    public BackgroundItem getSelectedBackground() {

        // The preference is read again because a selection made since construction may have
        // changed it.
        selectedBackgroundPath = PreferenceStore.getInstance(getContext()).getString("board_background_image_path", defaultBackgroundPath);

        return adapter.findByPath(selectedBackgroundPath);
    }

    @Override
    public void cancel() {
        // As in the other dialogs, super.dismiss is used so the listener fires once. It receives
        // null on every close, even after a background was picked.
        super.dismiss();

        if (listener != null) {
            listener.onBackgroundSelected(null);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (listener != null) {
            listener.onBackgroundSelected(null);
        }
    }
}
