package tek.games.net.jigsawpuzzle.ui.components.challenges;

import java.util.List;

import app.puzzle.data.HistoryEntry;

/**
 * One task of a challenge: a number of completed puzzles that must match its rules.
 */
public interface PuzzleChallenge {

    boolean isAvailable();

    boolean isGoalReached();

    int getCompletedCount();

    long getNumber();

    String getDescription();

    int getTargetCount();

    /**
     * Counts the matching puzzles of completedAll and rebuilds the description. duration is the
     * length of the challenge window in milliseconds, totalProgress the number of puzzles
     * completed in it.
     */
    void refresh(long duration, int totalProgress, List<HistoryEntry> completedAll);
}
