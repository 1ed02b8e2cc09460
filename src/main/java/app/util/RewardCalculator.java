package app.util;

import android.content.Context;

/** The coin rewards that do not come with a puzzle: the video bonus and the daily reward. */
public class RewardCalculator {

    /** A video after a completed puzzle pays as much again as the puzzle did, and at least this. */
    private static final int MIN_VIDEO_BONUS = 10;
    private static final int REWARD_INTERVAL_HOURS = 24;

    public static int calculateBonus(int coins) {
        return Math.max(coins, MIN_VIDEO_BONUS);
    }

    /** Hours between two daily rewards. */
    public static int getIntervalHours(Context context) {
        return REWARD_INTERVAL_HOURS;
    }
}
