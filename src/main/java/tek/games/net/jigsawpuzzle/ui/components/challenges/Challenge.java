/*
 * Holds one difficulty's tasks and recounts them whenever refresh supplies a new set of completed
 * puzzles and the window bounds. isRecommended and hasProgress then read the tasks' counts. The
 * text methods build display strings by putting values into string resources in place of their XX
 * placeholder; highlighted values are wrapped in a font tag first.
 */
package tek.games.net.jigsawpuzzle.ui.components.challenges;

import android.content.Context;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.puzzle.data.HistoryEntry;
import tek.games.net.jigsawpuzzle.R;

/**
 * The challenge of one difficulty: its tasks, the puzzles completed in its window and the coins
 * it rewards once every task is done. Its id is the difficulty name.
 */
public class Challenge {

    /**
     * XX is replaced by the value to highlight, and the result then replaces the XX of a string
     * resource; for a tag of Beginner, the title gets a font tag around Beginner.
     */
    private static final String HIGHLIGHT = "<font color=#fad100>XX</font>";

    private final Context context;
    private final String id;
    private final int rewardCoins;
    private final int imageResource;
    private final long windowMillis;
    private final List<PuzzleChallenge> items;
    /**
     * Empty, and both times zero, until the first refresh, so getStartFromText before then formats
     * time 0.
     */
    private List<HistoryEntry> history = new ArrayList<>();
    private long startTime;
    private long endTime;

    public Challenge(Context context, String id, int rewardCoins, int imageResource, long windowMillis,
                     List<PuzzleChallenge> items) {
        this.context = context;
        this.id = id;
        this.rewardCoins = rewardCoins;
        this.imageResource = imageResource;
        this.windowMillis = windowMillis;
        this.items = items;
    }

    /**
     * Recounts every task over the puzzles completed between startTime and endTime.
     */
    public void refresh(List<HistoryEntry> history, long startTime, long endTime) {
        // The list is kept as given, not copied. Each task gets the window length and the total
        // count of puzzles in it along with the entries.
        this.history = history;
        this.startTime = startTime;
        this.endTime = endTime;
        for (PuzzleChallenge item : items) {
            item.refresh(windowMillis, history.size(), history);
        }
    }

    public String getId() {
        return id;
    }

    public int getRewardCoins() {
        return rewardCoins;
    }

    public int getImageResource() {
        return imageResource;
    }

    public long getWindowMillis() {
        return windowMillis;
    }

    public List<PuzzleChallenge> getItems() {
        return items;
    }

    public List<HistoryEntry> getHistory() {
        return history;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * True when every task is done: the reward is ready to collect.
     */
    public boolean isRecommended() {
        for (PuzzleChallenge item : items) {
            // Tasks that are not available are skipped, so only available tasks must reach their
            // goal; with task A done and task B unavailable, the answer rests on the reward alone.
            if (item.isAvailable() && !item.isGoalReached()) {
                return false;
            }
        }
        // A challenge with no tasks, or with no positive reward, is never ready to collect.
        return rewardCoins > 0 && items.size() > 0;
    }

    /**
     * True when some completed puzzle counts towards a task.
     */
    public boolean hasProgress() {
        for (PuzzleChallenge item : items) {
            if (item.getCompletedCount() > 0) {
                return true;
            }
        }
        return false;
    }

    public String getTitle(Context context, String tag) {
        // Uses the passed context rather than the stored one, as getRewardText and
        // getRecommendedText do; getDescription uses the stored one.
        return context.getString(R.string.challenge_title).replace("XX", HIGHLIGHT.replace("XX", tag));
    }

    public String getDescription() {
        return context.getString(R.string.challenge_description)
                .replace("XX", HIGHLIGHT.replace("XX", String.valueOf(items.size())));
    }

    public CharSequence getRewardText(Context context) {
        return context.getString(R.string.challenge_reward_text).replace("XX", String.valueOf(rewardCoins));
    }

    public CharSequence getRecommendedText(Context context) {
        return context.getString(R.string.challenge_ready_to_collect).replace("XX", String.valueOf(rewardCoins));
    }

    public String getStartFromText(Context context) {
        // Medium date and short time in the default locale, taken from the startTime of the last
        // refresh.
        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(startTime));
        return context.getString(R.string.challenge_start_from).replace("XX", HIGHLIGHT.replace("XX", date));
    }
}
