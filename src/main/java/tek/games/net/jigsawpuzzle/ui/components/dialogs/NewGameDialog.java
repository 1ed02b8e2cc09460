package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import app.puzzle.data.StoreItem;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Starts a puzzle: the player picks a cut (piece count; the item's recommended cut is marked) and
 * rotation on or off, then plays. When a saved game of that cut and rotation exists, the player
 * resumes it or starts over (which deletes it). The listener gets the item, the cut path, the
 * image path, the puzzle uuid and the coin and star awards of the choice.
 */
public class NewGameDialog extends BaseDialog {

    public interface PuzzleReadyListener {
        void onPuzzleReady(StoreItem item, boolean fromSavedGame, boolean rotationEnabled, String cutPath,
                           String imagePath, String puzzleUuid, int coinAward, int starAward);

        void onCancelled();
    }

    /** The intent that starts a game on the given screen with the values onPuzzleReady reports. */
    public static Intent playIntent(Context context, Class<?> screen, StoreItem item, boolean fromSavedGame, boolean rotationEnabled, String cutPath, String imagePath, String puzzleUuid, int coinAward, int starAward) {
        Intent intent = new Intent(context, screen);
        intent.putExtra("puzzleItem", item.toJsonString());
        intent.putExtra("fromHistory", fromSavedGame);
        intent.putExtra("rotationEnabled", rotationEnabled);
        intent.putExtra("puzzleUUID", puzzleUuid);
        intent.putExtra("metaDataPath", cutPath);
        intent.putExtra("puzzleImagePath", imagePath);
        intent.putExtra("puzzleCoinAward", coinAward);
        intent.putExtra("puzzleStarAward", starAward);
        return intent;
    }

    /** The piece counts offered; each is a cut file in assets/cuts (see getCutPath). */
    private static final int[] CUTS = {12, 24, 48, 96, 150, 216, 300, 384};

    private final PuzzleReadyListener listener;
    private final RadioGroup cutOptions;
    private final CheckBox rotationOption;
    private final LabelView awardsLabel;
    private final LabelView savedGameLabel;
    private final CompositeButton resumeButton;
    private final CompositeButton startButton;

    private StoreItem item;
    private int selectedCut = 0;

    public NewGameDialog(Context context, PuzzleReadyListener listener) {
        this(context, listener, true);
    }

    public NewGameDialog(Context context, PuzzleReadyListener listener, boolean cancelOnTouchOutside) {
        super(context, R.layout.dialog_new_game, 250L, cancelOnTouchOutside, true);
        this.listener = listener;
        cutOptions = findViewById(R.id.grpPuzzleCuts);
        rotationOption = findViewById(R.id.chkRotation);
        awardsLabel = findViewById(R.id.txtGameAwards);
        savedGameLabel = findViewById(R.id.txtSavedGame);
        resumeButton = findViewById(R.id.btnResumeGame);
        startButton = findViewById(R.id.btnStartGame);
        CompositeButton closeButton = findViewById(R.id.btnClose);

        cutOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId >= 0 && checkedId < CUTS.length) {
                    selectedCut = checkedId;
                    refreshChoice();
                }
            }
        });
        rotationOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshChoice();
            }
        });
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handOn(true);
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasSavedGame()) {
                    clearSavedGame();
                }
                handOn(false);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    private static String getCutPath(int cutIndex) {
        return "assets/cuts/pieces_" + CUTS[cutIndex] + ".json";
    }

    private static int getPieceCount(int cutIndex) {
        return CUTS[cutIndex];
    }

    /**
     * Shows the cuts for this item. A paused game preselects its own cut and rotation, otherwise
     * the recommended cut (or the smallest) is preselected.
     */
    public void setPuzzle(StoreItem puzzle) {
        item = puzzle;
        int preselected = 0;
        cutOptions.removeAllViews();
        for (int index = 0; index < CUTS.length; index++) {
            String cutPath = getCutPath(index);
            boolean recommended = cutPath.equalsIgnoreCase(puzzle.getRecommendedCut());
            RadioButton option = new RadioButton(getContext());
            option.setId(index);
            option.setTextColor(ContextCompat.getColor(getContext(), recommended ? R.color.colorGold : R.color.colorWhite));
            option.setText(getContext().getString(R.string.pieces_count).replace("XX", String.valueOf(getPieceCount(index)))
                    + (recommended ? getContext().getString(R.string.recommended_cut) : ""));
            cutOptions.addView(option);
            if (recommended && !puzzle.isGamePaused()) {
                preselected = index;
            }
            if (puzzle.isGamePaused() && cutPath.equalsIgnoreCase(puzzle.getGameCut())) {
                preselected = index;
            }
        }
        rotationOption.setChecked(puzzle.isGamePaused() && puzzle.isGameRotation());
        selectedCut = preselected;
        cutOptions.check(preselected);
        refreshChoice();
    }

    /**
     * A saved game is the board or inventory state file of this puzzle, cut and rotation.
     */
    private boolean hasSavedGame() {
        if (item == null) {
            return false;
        }
        String cutPath = getCutPath(selectedCut);
        boolean rotation = rotationOption.isChecked();
        return PuzzlePlayActivity.hasSavedProgress(getContext(), cutPath, rotation, item.getUuid());
    }

    /**
     * Deletes both state files and the paused entry of the saved game.
     */
    private void clearSavedGame() {
        String cutPath = getCutPath(selectedCut);
        boolean rotation = rotationOption.isChecked();
        PuzzlePlayActivity.clearSavedProgress(getContext(), cutPath, rotation, item.getUuid());
    }

    private int getCoinAward() {
        return getPieceCount(selectedCut) * (rotationOption.isChecked() ? 2 : 1);
    }

    private int getStarAward() {
        return (selectedCut + 1) * (rotationOption.isChecked() ? 2 : 1);
    }

    private void refreshChoice() {
        if (item == null) {
            return;
        }
        awardsLabel.setText(getContext().getString(R.string.game_awards)
                .replace("XX", String.valueOf(getCoinAward())).replace("YY", String.valueOf(getStarAward())));
        boolean saved = hasSavedGame();
        savedGameLabel.setVisibility(saved ? View.VISIBLE : View.GONE);
        resumeButton.setVisibility(saved ? View.VISIBLE : View.GONE);
        startButton.setText(saved ? R.string.start_over : R.string.start_game);
        setBusy(false);
    }

    /**
     * While busy (from the tap that hands a game on until the host has started it) the play
     * buttons take no taps.
     */
    public void setBusy(boolean busy) {
        resumeButton.setClickable(!busy);
        startButton.setClickable(!busy);
    }

    private void handOn(boolean fromSavedGame) {
        if (item == null || listener == null) {
            return;
        }
        setBusy(true);
        listener.onPuzzleReady(item, fromSavedGame, rotationOption.isChecked(), getCutPath(selectedCut),
                item.getDisplayImage(getContext(), true), item.getUuid(), getCoinAward(), getStarAward());
    }

    @Override
    public void cancel() {
        super.cancel();
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
