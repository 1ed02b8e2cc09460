package app.util;

import android.content.Context;

/** How the puzzle board is fitted to the screen. */
public class LayoutSettings {

    /** The board keeps its aspect, with margins on screens too wide for it. */
    public static boolean isAspectFitEnabled(Context context) {
        return true;
    }
}
