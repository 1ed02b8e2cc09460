package tek.games.net.jigsawpuzzle.ui.components.adapters;

import app.puzzle.data.HistoryEntry;

/**
 * Actions of a row of the puzzle history list.
 */
public interface PuzzleHistoryListener {

    void onSaveClicked(HistoryEntry item);

    void onShareClicked(HistoryEntry item);

    void onNewGameClicked(HistoryEntry item);

    /**
     * The row's picture could not be loaded and the user tapped it.
     */
    void onImageNotFound(HistoryEntry item);
}
