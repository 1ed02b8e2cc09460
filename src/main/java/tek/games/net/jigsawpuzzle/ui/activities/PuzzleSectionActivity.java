/*
 * Shows a list of store items as a three-column grid. Subclasses decide which items appear by
 * overriding loadItems, which fills the shared items list before the adapter is attached. A tap
 * goes through onItemClicked: a pack opens its own category screen, a crop action opens the
 * cropper, a playable puzzle opens the new-game dialog, and any other item opens the purchase
 * dialog. The dialogs are created on first use and kept in fields so they can be reused. Starting
 * a game finishes this activity together with the ones below it.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.puzzle.data.PuzzleListDatabase;
import app.puzzle.data.PuzzleListSection;
import app.puzzle.data.StoreItem;
import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ChoiceDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ImageViewerDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.NewGameDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PurchaseDialog;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListItemViewHolder;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.PuzzleListListener;

/**
 * All puzzles of one section of the home list (extra "SectionUUID"), as a grid of cards that
 * open like those of the home list.
 */
public class PuzzleSectionActivity extends BaseActivity implements PuzzleListListener {
    /**
     * Each cell is a square one column wide; on a screen 1080 px wide, it is 360 px.
     */
    private static final int COLUMNS = 3;
    /**
     * Subclasses add to this in loadItems; the adapter reads it directly, so any later change
     * needs a notify call.
     */
    protected final List<StoreItem> items = new ArrayList<>();
    private NewGameDialog puzzleStartDialog;
    private PurchaseDialog purchaseDialog;
    private ImageViewerDialog imageViewer;
    private RecyclerView itemsList;
    private ChoiceDialog confirmDeleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity reports it is not ready, none of the layout or data below is set
        // up.
        if (!isReady()) return;
        setContentView(R.layout.activity_puzzle_section);
        setHeaderStyle(0);
        // A null title means there is nothing to show, and the screen closes without drawing
        // anything.
        String title = loadItems(getIntent().getExtras());
        if (title == null) {
            finish();
            return;
        }
        // The title may be the name of a string resource; if no resource matches, the raw text is
        // shown.
        int titleRes = AppUtils.getStringResourceId(this, title);
        setHeaderTitle(titleRes > 0 ? getString(titleRes) : title);
        setHeaderIcon(R.drawable.ic_puzzle_piece_crown_cut_out_alt);

        itemsList = findViewById(R.id.puzzleItems);
        itemsList.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        // The width is read once, so the cell size stays as it was measured in onCreate.
        final int size = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        itemsList.setAdapter(new RecyclerView.Adapter<PuzzleListItemViewHolder>() {
            @Override
            public PuzzleListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(PuzzleSectionActivity.this).inflate(R.layout.puzzle_list_item_layout, parent, false);
                return new PuzzleListItemViewHolder(view, PuzzleSectionActivity.this, size, size);
            }

            @Override
            public void onBindViewHolder(PuzzleListItemViewHolder holder, int position) {
                final StoreItem item = items.get(position);
                holder.bind(item, PuzzleSectionActivity.this, true, false);
                // A long press shows the puzzle's picture.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // One viewer is created on the first long press and reused for every later
                        // card.
                        if (imageViewer == null) imageViewer = new ImageViewerDialog(PuzzleSectionActivity.this);
                        imageViewer.setPuzzleItem(item);
                        imageViewer.show();
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
    }

    /**
     * Fills items from the intent and gives the title, or null when there is nothing to show.
     */
    protected String loadItems(Bundle extras) {
        String uuid = extras == null ? null : extras.getString("SectionUUID");
        PuzzleListSection section = uuid == null ? null : PuzzleListDatabase.getInstance().findSection(uuid);
        // A missing extra, an unknown section or a section with no item list all lead to null,
        // which closes the screen.
        if (section == null || section.getItems() == null) return null;
        items.addAll(section.getItems());
        return section.getTitle();
    }

    @Override
    public void onBackPressed() {
        // The slide-right animation is applied after the base back handling.
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    @Override
    public void onItemClicked(StoreItem item) {
        // The branches are checked in order: an item with sub-items is always treated as a pack,
        // even if it is also free or has a crop action.
        if (item.getSubItems().size() > 0) {
            Intent intent = new Intent(this, PuzzleCategoryActivity.class);
            intent.putExtra("PuzzleListSectionItem", item.toJsonString());
            startActivity(intent);
            overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
        } else if (item.getCallToAction().equalsIgnoreCase("cameraCrop") || item.getCallToAction().equalsIgnoreCase("galleryCrop")) {
            Intent intent = new Intent(this, CropImageActivity.class);
            intent.putExtra("imageSource", item.getCallToAction());
            // Each crop tap gets a new random UUID, so two crops made from the same item never
            // share an id.
            intent.putExtra("imageUUID", UUID.randomUUID().toString());
            intent.putExtra("actionPrice", item.getPrice());
            startActivity(intent);
        } else if (item.isGamePaused() || item.isOwned(true) || item.getPrice() == 0) {
            getPuzzleStartDialog().setPuzzle(item);
            getPuzzleStartDialog().show();
        } else {
            if (purchaseDialog == null) {
                // The listener is bound once, when the dialog is first created, and each later tap
                // only changes the puzzle and price through setPuzzle and setup.
                purchaseDialog = new PurchaseDialog(this, new PurchaseDialog.PuzzleBuildListener() {
                    @Override
                    public void onPurchaseConfirmed(StoreItem puzzle, int price) {
                        purchaseDialog.dismiss();
                        // Once a purchase is confirmed, the item is recorded as purchased before
                        // the coin balance is refreshed.
                        PuzzleListDatabase.getInstance().deleteRemoteEntry(price);
                        PuzzleListDatabase.getInstance().addToPurchased(puzzle);
                        refreshCoinBalance(true);
                        // The click is run again so the bought item goes through the branches
                        // above once more.
                        onItemClicked(puzzle);
                    }

                    @Override
                    public void onPurchaseCancelled() {
                        purchaseDialog.dismiss();
                    }

                    @Override
                    public void onWatchVideo() {
                        purchaseDialog.dismiss();
                    }

                    @Override
                    public void onPuzzlesSelected(ArrayList<StoreItem> puzzles) {
                        purchaseDialog.dismiss();
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
            }
            purchaseDialog.setPuzzle(item);
            // The price shown is read from the item on every tap, so a dialog that is reused never
            // shows an old price.
            purchaseDialog.setup(item.getPrice(), R.string.purchase_this_puzzle, false);
            purchaseDialog.show();
        }
    }

    private NewGameDialog getPuzzleStartDialog() {
        // The start dialog is built on first use and shared by every card.
        if (puzzleStartDialog == null) {
            puzzleStartDialog = new NewGameDialog(this, new NewGameDialog.PuzzleReadyListener() {
                @Override
                public void onPuzzleReady(StoreItem puzzle, boolean fromSavedGame, boolean rotationEnabled, String cutPath, String imagePath, String puzzleUuid, int coinAward, int starAward) {
                    startActivity(NewGameDialog.playIntent(PuzzleSectionActivity.this, PuzzlePlayActivity.class, puzzle, fromSavedGame, rotationEnabled, cutPath, imagePath, puzzleUuid, coinAward, starAward));
                    overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                    // finishAffinity closes this screen and the activities below it in the task,
                    // so going back from the play screen does not return to these lists.
                    androidx.core.app.ActivityCompat.finishAffinity(PuzzleSectionActivity.this);
                    puzzleStartDialog.setBusy(false);
                }

                @Override
                public void onCancelled() {
                }
            });
        }
        return puzzleStartDialog;
    }

    /**
     * Asks before removing a deletable item, as the home screen does, and takes its card away.
     */
    @Override
    public void confirmDeleteItem(final StoreItem item) {
        // Items that cannot be deleted are ignored without any message.
        if (!item.isDeletable()) return;
        // A new confirm dialog is built on every request, and the field points to the latest one
        // so the listener can dismiss it.
        confirmDeleteDialog = new ChoiceDialog(this, true, new ChoiceDialog.ConfirmDialogListener() {
            @Override
            public void onOptionChosen(String response) {
                // The card is removed only after a positive answer and a successful removal from
                // the database; a failed removal leaves the grid as it was.
                if (response.equalsIgnoreCase("Positive") && PuzzleListDatabase.getInstance().removeFromAnyList(item.getUuid())) {
                    items.remove(item);
                    itemsList.getAdapter().notifyDataSetChanged();
                }
                // The dialog closes after any answer.
                confirmDeleteDialog.dismiss();
            }

            @Override
            public void onDismissed() {
            }
        });
        confirmDeleteDialog.setContent(R.string.please_confirm, R.drawable.ic_highlight_off_white_48dp, R.string.agree_to_delete_list_item, R.string.yes_sure, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
        confirmDeleteDialog.show();
    }

    @Override
    public void onSectionClicked(PuzzleListSection section) {
    }
}
