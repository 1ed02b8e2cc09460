package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import app.puzzle.data.PuzzleListSection;
import app.puzzle.data.StoreItem;

/**
 * Taps on the home list: a card (item or package), its delete button, or a section's title.
 */
public interface PuzzleListListener {

    void onItemClicked(StoreItem item);

    void confirmDeleteItem(StoreItem item);

    void onSectionClicked(PuzzleListSection section);
}
