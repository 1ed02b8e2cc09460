package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import app.puzzle.data.StoreItem;
import app.util.AppUtils;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.NewGameDialog;

/**
 * A strip of puzzles to play next, shown after a completed puzzle. A tap on one opens the new-game
 * dialog as the puzzle list does; when the game is ready, the play screen is started again for it
 * and the finished one closes.
 */
public class NextPuzzleToPlayView extends LinearLayout {

    private final Handler handler = new Handler();
    private final LinearLayout suggestionHolder;
    private NewGameDialog puzzleStartDialog;

    public NextPuzzleToPlayView(Context context) {
        this(context, null);
    }

    public NextPuzzleToPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE);
        TextView title = new TextView(context);
        title.setText(R.string.next_puzzle_to_play);
        title.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
        title.setPadding(12, 6, 12, 6);
        addView(title);
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        suggestionHolder = new LinearLayout(context);
        suggestionHolder.setOrientation(HORIZONTAL);
        scrollView.addView(suggestionHolder);
        addView(scrollView);
    }

    /**
     * After the delay, shows the puzzles that can be played at once (owned or free, not packages),
     * at most maxCount of them (-1: all). With append false, earlier suggestions are replaced.
     */
    public void showSuggestions(long delayMs, final ArrayList<StoreItem> puzzles, final boolean append, final int maxCount) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!append) clearSuggestions();
                int size = AppUtils.dpToPx(getContext(), 96);
                for (final StoreItem puzzle : puzzles) {
                    if (maxCount >= 0 && suggestionHolder.getChildCount() >= maxCount) break;
                    if (puzzle == null || puzzle.getSubItemCount() > 0 || !(puzzle.isOwned(true) || puzzle.getPrice() == 0)) continue;
                    ImageView thumbnail = new ImageView(getContext());
                    thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thumbnail.setPadding(4, 4, 4, 4);
                    thumbnail.setContentDescription(puzzle.getName());
                    thumbnail.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startPuzzle(puzzle);
                        }
                    });
                    suggestionHolder.addView(thumbnail, new LayoutParams(size, size));
                    Glide.with(getContext()).load(puzzle.getThumbnailPath(getContext(), false)).into(thumbnail);
                }
                setVisibility(suggestionHolder.getChildCount() > 0 ? VISIBLE : GONE);
            }
        }, delayMs);
    }

    private void startPuzzle(StoreItem puzzle) {
        if (puzzleStartDialog == null) {
            puzzleStartDialog = new NewGameDialog(getContext(), new NewGameDialog.PuzzleReadyListener() {
                @Override
                public void onPuzzleReady(StoreItem puzzle, boolean initializeFromSavedGame, boolean applyRotations, String playReadyMetaUrl, String playReadyImageUrl, String puzzleUUID, int totalCoins, int totalStars) {
                    // The host is the play screen, so the next game starts in a new one of its class.
                    Activity host = (Activity) getContext();
                    host.startActivity(NewGameDialog.playIntent(host, host.getClass(), puzzle, initializeFromSavedGame, applyRotations, playReadyMetaUrl, playReadyImageUrl, puzzleUUID, totalCoins, totalStars));
                    host.overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                    puzzleStartDialog.setBusy(false);
                    host.finish();
                }

                @Override
                public void onCancelled() {

                }
            });
        }
        puzzleStartDialog.setPuzzle(puzzle);
        puzzleStartDialog.show();
    }

    private void clearSuggestions() {
        for (int i = 0; i < suggestionHolder.getChildCount(); i++) {
            Glide.clear(suggestionHolder.getChildAt(i));
        }
        suggestionHolder.removeAllViews();
    }

    /** Drops pending suggestions, the thumbnails and the dialog. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        clearSuggestions();
        if (puzzleStartDialog != null && puzzleStartDialog.isShowing()) {
            puzzleStartDialog.dismiss();
        }
        puzzleStartDialog = null;
    }
}
