/*
 * A challenge that counts how many completed puzzles in the history meet its piece-count, rotation
 * and time limits, and builds a localized description in which the key values are highlighted with
 * HTML font tags. refresh is the only place that sets both the description and the raw count, so
 * getDescription returns null until refresh has run once. getCompletedCount caps the raw count at
 * the target, and isGoalReached compares that capped value with the target.
 */
package tek.games.net.jigsawpuzzle.ui.components.challenges;

import android.content.Context;

import java.util.List;

import app.puzzle.data.HistoryEntry;
import tek.games.net.jigsawpuzzle.R;

public class ChallengeItem implements PuzzleChallenge {

    private String description;
    private int itemNumber = 0;
    private int targetCount = 0;
    private int puzzleSize = 0;
    private String comparisonType;
    private int completedCount = 0;
    private boolean withRotation;
    private long durationMillis;
    private int durationValue;
    private long totalDurationMillis;

    private Context context;

    public ChallengeItem(Context context, int itemNumber, long durationMillis, int durationValue, int targetCount, int puzzleSize, String comparisonType, boolean withRotation) {
        this.context = context;
        this.itemNumber = itemNumber;
        this.targetCount = targetCount;
        this.puzzleSize = puzzleSize;
        this.comparisonType = comparisonType;
        this.withRotation = withRotation;
        this.durationMillis = durationMillis;
        this.durationValue = durationValue;

        // durationMillis is a long, so the product is computed in long arithmetic and cannot
        // overflow int; for example 2 units of 3600000 give 7200000. This total is the longest
        // time a finished puzzle may have taken and still count.
        totalDurationMillis = durationValue * durationMillis;
    }

    private void buildDescription(long duration, int totalProgress) {
        String uiStringPuzzles = context.getResources().getString(R.string.puzzles);
        String uiStringPuzzle = context.getResources().getString(R.string.puzzle);
        String uiStringRotate = context.getResources().getString(R.string.with_rotation);
        String uiStringOrLess = context.getResources().getString(R.string.or_less);
        String uiStringOrLarger = context.getResources().getString(R.string.or_larger);
        String uiStringHour = context.getResources().getString(R.string.an_hour);
        String uiStringHours = context.getResources().getString(R.string.xx_hours);
        String uiStringMinutes = context.getResources().getString(R.string.xx_minutes);

        String uiComparisonString = "";
        // Only these two values add a suffix; any other comparison type, such as "equalOnly",
        // leaves the "03" placeholder empty.
        if (comparisonType.equalsIgnoreCase("greaterOrEqual")) {
            uiComparisonString = uiStringOrLarger;
        } else if (comparisonType.equalsIgnoreCase("smallerOrEqual")) {
            uiComparisonString = uiStringOrLess;
        }

        String durationString = uiStringHour;
        // The hour strings are used only when one unit is exactly 3600000 ms. Any other unit uses
        // the minutes string, so durationMillis 60000 with durationValue 30 gives the minutes text
        // with XX replaced by 30.
        if (durationMillis == 3600000) {
            durationString = uiStringHour;
            if (durationValue > 1) {
                durationString = uiStringHours;
            }
        }
        else {
            durationString = uiStringMinutes;
        }
        durationString = durationString.replace("XX", String.valueOf(durationValue));

        String descriptionText = "";
        // Only a duration of exactly 86400000 ms picks the days template; every other value gets
        // the hours template.
        if (duration == 86400000) {
            descriptionText = context.getResources().getString(R.string.generic_puzzle_duration_challenge_days_desc);
        } else {
            descriptionText = context.getResources().getString(R.string.generic_puzzle_duration_challenge_hours_desc);
        }

        descriptionText = String.valueOf(itemNumber) + ") " + descriptionText;

        // highlight the placeholders first, then fill them in
        descriptionText = descriptionText.replace("00", "<font color=#FAEB78>00</font>");
        descriptionText = descriptionText.replace("01", "<font color=#FAEB78>01</font>");
        descriptionText = descriptionText.replace("04", "<font color=#FAEB78>04</font>");
        descriptionText = descriptionText.replace("05", "<font color=#FAEB78>05</font>");

        // Placeholders are replaced in order from 00 to 06. Values for 00, 01, 04 and 05 land
        // inside the highlight spans added above, while 02, 03 and 06 stay plain text.
        descriptionText = descriptionText.replace("00", String.valueOf(targetCount));
        descriptionText = descriptionText.replace("01", String.valueOf(puzzleSize));
        // A target of 0 or 1 uses the singular word, and anything above 1 uses the plural.
        descriptionText = descriptionText.replace("02", targetCount <= 1 ? uiStringPuzzle : uiStringPuzzles);
        descriptionText = descriptionText.replace("03", uiComparisonString);
        // Without rotation this placeholder becomes empty, which can leave double spaces behind.
        // The passes below remove them.
        descriptionText = descriptionText.replace("04", withRotation ? uiStringRotate : "");
        descriptionText = descriptionText.replace("05", durationString);
        descriptionText = descriptionText.replace("06", String.valueOf(totalProgress));


        // Each pass turns every pair of spaces into one, so three passes shrink any run of up to
        // eight spaces to a single space (8 → 4 → 2 → 1).
        descriptionText = descriptionText.replace("  ", " ");
        descriptionText = descriptionText.replace("  ", " ");
        descriptionText = descriptionText.replace("  ", " ");

        this.description = descriptionText;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isGoalReached() {
        // With a target of 0 this is always true, because the capped count is never below 0.
        return (getCompletedCount() >= getTargetCount());
    }

    @Override
    public int getCompletedCount() {
        // The raw count is clamped so progress never shows more than the target; 7 matching
        // puzzles against a target of 5 report 5.
        return ((completedCount > getTargetCount()) ? getTargetCount() : completedCount);
    }

    @Override
    public long getNumber() {
        return getItemNumber();
    }

    @Override
    public String getDescription() {
        return description;
    }

    public int getItemNumber() {
        return itemNumber;
    }

    @Override
    public int getTargetCount() {
        return targetCount;
    }

    /**
     * Rebuilds the description first, then resets the count and recounts over the whole list, so
     * calling it again never adds to a previous count.
     */
    @Override
    public void refresh(long duration, int totalProgress, List<HistoryEntry> completedAll) {
        buildDescription(duration, totalProgress);

        completedCount = 0;
        for (HistoryEntry completedPuzzle : completedAll) {
            // The entry passes when its recorded duration is no longer than the challenge's total
            // time; a puzzle that took exactly the limit still counts.
            boolean durationRequirement = (totalDurationMillis >= completedPuzzle.getDurationMillis());
            // Rotation is demanded only when the challenge requires it; challenges without
            // rotation accept puzzles played either way.
            boolean rotationRequirement = (!withRotation ? true : (completedPuzzle.isRotating()));
            // greaterOrEqual needs at least puzzleSize pieces, smallerOrEqual needs at most
            // puzzleSize, and any other type yields false. For example, with puzzleSize 100 an
            // entry of 150 pieces passes greaterOrEqual but fails smallerOrEqual.
            boolean comparisonRequirement = (comparisonType.equalsIgnoreCase("greaterOrEqual"))
                    ? (puzzleSize <= completedPuzzle.getPieceCount())
                    : (!comparisonType.equalsIgnoreCase("smallerOrEqual") ? false : (puzzleSize >= completedPuzzle.getPieceCount()));
            // equalOnly overrides the false set above and requires an exact piece count.
            if (comparisonType.equalsIgnoreCase("equalOnly")) {
                comparisonRequirement = (puzzleSize == completedPuzzle.getPieceCount());
            }

            if (rotationRequirement && durationRequirement && comparisonRequirement) {
                completedCount++;
            }
        }

    }
}
