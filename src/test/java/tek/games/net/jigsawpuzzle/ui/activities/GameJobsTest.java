/*
 * Robolectric tests that play the puzzle game through its screens. Most tests open the puzzle list
 * activity, tap a puzzle, set the cut and rotation in its new-game dialog, then build
 * PuzzlePlayActivity from the intent the list started. They then act on it with synthetic touches,
 * clicks and dialog buttons. openGame stores the controller, activity, decor view, inventory and
 * board in fields that every touch and drag helper reads, so a game must be opened first. Delayed
 * work on the paused main looper runs only through idle; work on other threads is waited for with
 * Thread.sleep polling.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.puzzle.data.PuzzleListDatabase;
import app.puzzle.data.PuzzleListSection;
import app.puzzle.data.StoreItem;
import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleCompletionView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.AdditionalMenuDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.BackgroundDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.GhostImageAlphaDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ImageSizeSelectorDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.MusicAndSoundDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PanLockConfirmationDialog;

/** The game screen's jobs, tried as a new player would: from the home screen's new-game dialog on. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

    /** Keeps its translation as a device canvas does, so a dragged piece lands under the finger. */
    private static class DeviceCanvas extends Canvas {
        /**
         * One saved (x, y) translation per save call, most recent on top.
         */
        private final ArrayDeque<float[]> saved = new ArrayDeque<>();
        /**
         * Running translation total, starting at (0, 0) for a fresh canvas.
         */
        private float x, y;

        DeviceCanvas(View view) {
            // The bitmap takes the view's current size, so the view must already be laid out;
            // Bitmap.createBitmap rejects a zero width or height.
            super(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        }

        @Override
        public int save() {
            // The returned count is the stack size after the push, so the first save returns 1 and
            // restoreToCount(1) returns to the state before it.
            saved.push(new float[]{x, y});
            return saved.size();
        }

        @Override
        public void restoreToCount(int count) {
            while (saved.size() >= count) restore();
        }

        @Override
        public void restore() {
            // x is read from the top entry with peek before pop removes that same entry and hands
            // back y.
            x = saved.peek()[0];
            y = saved.pop()[1];
        }

        @Override
        public void translate(float dx, float dy) {
            // Only translation is tracked; the clip bounds below depend on nothing else.
            x += dx;
            y += dy;
        }

        @Override
        public boolean getClipBounds(Rect bounds) {
            // The clip is a canvas-sized window shifted against the translation. On a 400x300
            // canvas after translate(40, 30) it is (-40, -30, 360, 270), so a child drawn at an
            // offset sees the area under its own origin.
            bounds.set((int) -x, (int) -y, (int) -x + getWidth(), (int) -y + getHeight());
            return true;
        }
    }

    /**
     * Set by openGame on each opening, replacing the previous game; leaveToHome and the banner
     * test drive it through pause, stop and destroy.
     */
    private ActivityController<PuzzlePlayActivity> gameController;
    private PuzzlePlayActivity game;
    private PuzzlePieceInventory inventory;
    private PuzzleBoardView board;
    private View root;

    /**
     * Moves the paused main looper's clock ahead by ms and runs every task due by then; work on
     * other threads is not advanced.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static PuzzleListActivity home(Intent intent) {
        // setup runs the list activity through create, start and resume, and the idle lets its
        // delayed posts run before any tap.
        PuzzleListActivity home = Robolectric.buildActivity(PuzzleListActivity.class, intent).setup().get();
        idle(2500);
        return home;
    }

    /** The home screen, the puzzle's new-game dialog (the cut, 0: 12 pieces), start: the game, tutorial skipped. */
    private void startFromHome(String name, int cut, boolean rotation) throws Exception {
        // cut is the child index in the dialog's cut radio group; each item whose name matches is
        // clicked, and the lookups below read the most recent dialog, which must be the one this
        // click opened.
        PuzzleListActivity home = home(new Intent(RuntimeEnvironment.getApplication(), PuzzleListActivity.class));
        for (PuzzleListSection section : PuzzleListDatabase.getInstance().getSections(false)) {
            for (StoreItem item : section.getItems()) {
                if (name.equals(item.getName())) home.onItemClicked(item);
            }
        }
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.grpPuzzleCuts)).getChildAt(cut).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.chkRotation)).setChecked(rotation);
        // The puzzle is passed as null because the loop above has already tapped it.
        openGame(home, null, R.id.btnStartGame);
        // The skip runs only if the tutorial is showing, so the helper works whether or not it
        // appears.
        if (game.findViewById(R.id.puzzleTutorialView).getVisibility() == View.VISIBLE) {
            game.findViewById(R.id.btnSkipTutorial).performClick();
        }
        // the picture shown at the start fades out over the next frames
        idle(1300);
        // The looper idle covers posted frames; the sleep gives other threads real time as well.
        Thread.sleep(1000);
        // One full draw pass through DeviceCanvas before any touch, so every view has been drawn
        // once with translation-aware clip bounds.
        root.draw(new DeviceCanvas(root));
    }

    /** Taps the puzzle (if given) on the home screen, then the button of its new-game dialog. */
    private void openGame(PuzzleListActivity home, StoreItem puzzle, int buttonId) throws Exception {
        // A null puzzle means the caller already opened the dialog.
        if (puzzle != null) home.onItemClicked(puzzle);
        // The buttons used here are the dialog's start and resume buttons.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle(400);
        // the game screen is held in landscape
        RuntimeEnvironment.setQualifiers("+land");
        // Robolectric only records the started intent, so the game is built here from that exact
        // intent. The landscape qualifier set just before takes effect for this build, so the game
        // inflates landscape resources.
        gameController = Robolectric.buildActivity(PuzzlePlayActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        game = gameController.get();
        root = game.getWindow().getDecorView();
        // Polls at most 100 rounds of 50 ms real time plus 50 ms of looper time and stops once
        // mainLayout is visible. Nothing fails here if it never shows; the later assertions would.
        for (int i = 0; i < 100 && game.findViewById(R.id.mainLayout).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle(50);
        }
        // Looked up only after the wait, from the game just built.
        inventory = game.findViewById(R.id.pieceInventory);
        board = game.findViewById(R.id.puzzleBoardView);
    }

    private void touch(int action, float x, float y) {
        // A single-pointer event with down and event times of 0 and no meta state; it is recycled
        // after dispatch because obtain takes events from a shared pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // Sent to the decor view so it passes through the whole hierarchy, with coordinates
        // relative to the window's decor.
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private void pan(float x, float y, float dx, float dy) {
        // pan(30, 300, 40, -20) sends down at (30, 300), moves to (50, 290) and (70, 280), and
        // lifts at (70, 280).
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Swipes the inventory row onto the board and lets go with the piece's top left at (left, top). */
    private PuzzlePiece dragRow(int position, int left, int top) {
        // The recycler binds only rows in view; without the scroll and idle,
        // findViewHolderForAdapterPosition returns null.
        inventory.scrollToPosition(position);
        idle(50);
        // Read before the drag, since the dropped piece leaves the list and the next row moves
        // into its position.
        PuzzlePiece piece = inventory.getAdapter().getPieces().get(position);
        View row = inventory.findViewHolderForAdapterPosition(position).itemView;
        int[] xy = new int[2];
        row.getLocationOnScreen(xy);
        // Down at the row's centre, then a 30 px move to the left, then a jump straight to the
        // drop point.
        touch(MotionEvent.ACTION_DOWN, xy[0] + row.getWidth() / 2f, xy[1] + row.getHeight() / 2f);
        touch(MotionEvent.ACTION_MOVE, xy[0] + row.getWidth() / 2f - 30, xy[1] + row.getHeight() / 2f);
        // the piece hangs from the finger by its bottom centre
        touch(MotionEvent.ACTION_MOVE, left + piece.getWidth() / 2f, top + piece.getHeight());
        // A draw between the last move and the lift, with the finger still on the drop point.
        root.draw(new DeviceCanvas(root));
        touch(MotionEvent.ACTION_UP, left + piece.getWidth() / 2f, top + piece.getHeight());
        // Lets work posted after the drop run before the caller reads the board.
        idle(100);
        return piece;
    }

    /** Two fingers on (x +- spread / 2, y), moving apart through the spreads; then one lifts. */
    private void pinch(float x, float y, float... spreads) {
        // The first pointer keeps the default id 0; only the second needs an id set.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[1].id = 1;
        // Pointer index 1 shifted into the action bits, so POINTER_DOWN and POINTER_UP name the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // spreads.length + 2 events. For pinch(187, 160, 180, 300, 600): down at x 97; second
        // finger down with both at 97 and 277; moves to 37 and 337, then to -113 and 487; second
        // finger up at spread 600. The index clamp reuses the first spread for the first two steps
        // and the last spread for the lift.
        for (int step = 0; step <= spreads.length + 1; step++) {
            float spread = spreads[Math.min(Math.max(step - 1, 0), spreads.length - 1)];
            coords[0].x = x - spread / 2;
            coords[1].x = x + spread / 2;
            coords[0].y = coords[1].y = y;
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | second
                    : step > spreads.length ? MotionEvent.ACTION_POINTER_UP | second : MotionEvent.ACTION_MOVE;
            // Event times step apart by 20 ms. The first event carries one pointer and reads only
            // coords[0]; the rest carry two. Meta, button, device, edge, source and flags are 0,
            // and both precisions are 1.
            MotionEvent event = MotionEvent.obtain(0, step * 20L, action, step == 0 ? 1 : 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Opens the menu under the button and taps the row with the label. */
    private void chooseMenuItem(int buttonId, int labelRes) {
        // Clicks the button, then waits 500 ms for the menu to appear.
        game.findViewById(buttonId).performClick();
        idle(500);
        for (Fragment fragment : game.getSupportFragmentManager().getFragments()) {
            // Fragments whose menu layout is hidden are skipped, so only the open menu is
            // searched.
            if (fragment.getView().findViewById(R.id.menuLayout).getVisibility() != View.VISIBLE) continue;
            RecyclerView list = fragment.getView().findViewById(R.id.menuItemsList);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Each row is scrolled into view and laid out first, since the recycler holds view
                // holders only for rows on screen.
                list.scrollToPosition(i);
                idle(50);
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                // Rows are matched by their shown label against the string resource, so the label
                // passed must be the one the row shows at that moment.
                if (game.getString(labelRes).equals(((TextView) row.findViewById(R.id.txtMenuItemLabel)).getText().toString())) {
                    row.findViewById(R.id.menuItemHolder).performClick();
                    idle(100);
                    return;
                }
            }
        }
        // Reached only when no visible menu holds the label; the failure message is the label
        // text.
        fail(game.getString(labelRes));
    }

    /** Slides the bar from its left end to its right end and lets go. */
    private static void slide(View bar) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down at x = 1, then move and lift at width - 1, all at half height, in the bar's own
            // coordinates, so the slider goes from its minimum to its maximum.
            MotionEvent event = MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 1 : bar.getWidth() - 1, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * One entry per board item in board order, as "ids@left,top" plus " locked" for locked items,
     * each ending in "; ". Joined pieces show combined ids such as "1|0".
     */
    private static String describe(PuzzleBoardView board) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < board.getItemCount(); i++) {
            PuzzlePiece piece = board.getPieceAt(i);
            result.append(piece.getPieceIds()).append('@').append(piece.getLeft()).append(',').append(piece.getTop()).append(piece.isLocked() ? " locked; " : "; ");
        }
        return result.toString();
    }

    @Test
    public void piecesDraggedFromTheInventoryStayLooseSnapJoinAndFilter() throws Exception {
        startFromHome("Red Barn", 0, false);
        assertEquals(12, inventory.getAllItemsCount());
        assertEquals(0, board.getItemCount());

        // far from its place a piece stays loose where it was let go; its neighbour joins it there
        PuzzlePiece loose = dragRow(0, 150, 100);
        // Far from any target, the piece stays exactly where it was dropped.
        assertEquals("0@150,100; ", describe(board));
        PuzzlePiece neighbour = inventory.getAdapter().getPieces().get(0);
        // The neighbour is dropped shifted from its own target by (150 - loose target left, 100).
        // The board then holds a single item "1|0" at the loose piece's spot, so the two joined
        // rather than both staying loose.
        dragRow(0, neighbour.getTargetLeft() + 150 - loose.getTargetLeft(), neighbour.getTargetTop() + 100);
        assertEquals("1|0@150,100; ", describe(board));
        // near its place a piece snaps into it, and a border piece locks there
        PuzzlePiece edge = inventory.getAdapter().getPieces().get(0);
        // Dropped 10 px right of and 8 px below its target; the piece ends up locked, and describe
        // lists it ahead of the group.
        dragRow(0, edge.getTargetLeft() + 10, edge.getTargetTop() + 8);
        assertEquals("2@159,0 locked; 1|0@150,100; ", describe(board));

        // the edge filter shows only border pieces (all but 5 and 6 of the nine left)
        game.findViewById(R.id.btnEdgeFilter).performClick();
        // Nine pieces remain after three drops: seven pass the filter, and a second click restores
        // all nine.
        assertEquals(7, inventory.getVisibleItemsCount());
        game.findViewById(R.id.btnEdgeFilter).performClick();
        assertEquals(9, inventory.getVisibleItemsCount());

        // zooming in twice about the middle: with magic zoom the inventory shows the pieces of the part shown
        ZoomableLayout zoom = game.findViewById(R.id.zoomableLayout);
        pinch(187, 160, 180, 300, 600);
        // The two-finger spread from 180 to 600 about (187, 160) leaves the view scaled by 2,
        // asserted just below, with this area in view.
        assertEquals(new Rect(94, 80, 281, 240), zoom.getArea());
        // the pan lock's icon still shows it off
        View lockIcon = game.findViewById(R.id.btnPanLock).findViewById(R.id.compositeButtonImage);
        // The shadow drawable records which resource it was created from, which identifies the
        // icon shown.
        assertEquals(R.drawable.ic_unlock_screen_white_48dp, shadowOf(lockIcon.getBackground()).getCreatedFromResId());
        assertEquals(2f, ((DragContainer) game.findViewById(R.id.mainLayout)).getScaleFactor(), 0f);
        // A TreeSet sorts the ids, so the check does not depend on inventory order.
        Set<String> shown = new TreeSet<>();
        for (PuzzlePiece piece : inventory.getAdapter().getPieces()) shown.add(piece.getPieceIds());
        assertEquals("[5, 6]", shown.toString());

        // a finger on an empty spot pans the board, unless the pan lock is on
        pan(30, 300, 40, -20);
        // At scale 2 the finger moving (+40, -20) moves the shown area (-20, +10): left 94 becomes
        // 74 and top 80 becomes 90, half the finger's distance and against its direction.
        assertEquals(new Rect(74, 90, 261, 250), zoom.getArea());
        game.findViewById(R.id.btnPanLock).performClick();
        // The lock does not switch straight away; it asks for confirmation first.
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock instanceof PanLockConfirmationDialog);
        lock.findViewById(R.id.btnPositiveResponse).performClick();
        assertFalse(lock.isShowing());
        assertEquals(R.drawable.ic_lock_screen_white_48dp, shadowOf(lockIcon.getBackground()).getCreatedFromResId());
        pan(30, 300, 40, -20);
        // With the lock on, the same pan leaves the area as it was.
        assertEquals(new Rect(74, 90, 261, 250), zoom.getArea());
    }

    @Test
    public void inRotationModeATapTurnsAPiece() throws Exception {
        // 48 pieces, turned at random; one that starts unturned is taken
        startFromHome("Red Barn", 2, true);
        // Cut index 2 with rotation on. The search has no upper bound; it stops at the first piece
        // with angle 0.
        int position = 0;
        while (inventory.getAdapter().getPieces().get(position).getAngle() != 0) position++;
        PuzzlePiece piece = dragRow(position, 150, 100);
        // A down and an up at the same point inside the dropped piece, with no move in between,
        // make a single tap.
        touch(MotionEvent.ACTION_DOWN, 150 + piece.getWidth() / 2f, 100 + piece.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, 150 + piece.getWidth() / 2f, 100 + piece.getHeight() / 2f);
        idle(100);
        assertEquals(90, board.getPieceAt(0).getAngle());
    }

    @Test
    public void theMenusReachEveryGameOption() throws Exception {
        startFromHome("Red Barn", 0, false);
        // The preference store is read after each choice, to check what the menus stored.
        PreferenceStore settings = PreferenceStore.getInstance(game);

        // ghost image, with its opacity dialog
        chooseMenuItem(R.id.btnOptionsMenu, R.string.ghost_image_off);
        assertTrue(board.hasPreviewBitmap());
        Dialog opacity = ShadowDialog.getLatestDialog();
        assertTrue(opacity instanceof GhostImageAlphaDialog);
        slide(opacity.findViewById(R.id.alphaSelectorSlider));
        // The value stored for a slide from one end of the slider to the other.
        assertEquals(47, settings.getInt("InGameBackgroundPreviewAlpha", 0));
        // Cancelled so the next check finds a new dialog rather than this one.
        opacity.cancel();
        chooseMenuItem(R.id.btnOptionsMenu, R.string.ghost_image_on);
        assertFalse(board.hasPreviewBitmap());

        // preview window, with its size dialog
        assertEquals(View.GONE, game.findViewById(R.id.pnlPreviewHolder).getVisibility());
        chooseMenuItem(R.id.btnOptionsMenu, R.string.preview_window_off);
        assertEquals(View.VISIBLE, game.findViewById(R.id.pnlPreviewHolder).getVisibility());
        Dialog size = ShadowDialog.getLatestDialog();
        assertTrue(size instanceof ImageSizeSelectorDialog);
        View image = game.findViewById(R.id.imgPreviewHolder);
        int width = image.getLayoutParams().width;
        slide(size.findViewById(R.id.sizeSelectorSlider));
        // The slide to the far end scales the preview width by 50 / 35, so 350 px becomes 500; the
        // tolerance of 1 absorbs integer rounding.
        assertEquals(width * 50 / 35, image.getLayoutParams().width, 1);
        size.cancel();

        chooseMenuItem(R.id.btnOptionsMenu, R.string.magic_zoom_on);
        // The fallback is true, so this passes only if false was actually stored.
        assertFalse(settings.getBoolean("isInGameMagicZoomOn", true));
        // The message is text in a view of the game layout, read from lblToastMessage.
        assertEquals(game.getString(R.string.magic_zoom_disabled), ((TextView) game.findViewById(R.id.lblToastMessage)).getText().toString());

        chooseMenuItem(R.id.btnOptionsMenu, R.string.scatter_pieces);
        // Scatter moves all twelve pieces from the inventory to the board; clean_board moves them
        // back after a 500 ms wait.
        assertEquals(12, board.getItemCount());
        assertEquals(0, inventory.getAllItemsCount());
        chooseMenuItem(R.id.btnOptionsMenu, R.string.clean_board);
        idle(500);
        assertEquals(0, board.getItemCount());
        assertEquals(12, inventory.getAllItemsCount());

        // background picker
        Drawable before = board.getBackground();
        chooseMenuItem(R.id.btnOptionsMenu, R.string.board_background);
        Dialog backgrounds = ShadowDialog.getLatestDialog();
        assertTrue(backgrounds instanceof BackgroundDialog && backgrounds.isShowing());
        RecyclerView list = backgrounds.findViewById(R.id.backgroundSelectionList);
        // Tapping the image of the second row selects that background; the stored path and a new
        // board drawable both show the choice.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).performClick();
        assertEquals("assets/backgrounds/board_background_2.jpg", settings.getString("board_background_image_path", ""));
        assertNotEquals(before, board.getBackground());

        // music dialog
        chooseMenuItem(R.id.btnOptionsMenu, R.string.background_music);
        Dialog music = ShadowDialog.getLatestDialog();
        assertTrue(music instanceof MusicAndSoundDialog && music.isShowing());
        music.findViewById(R.id.btnMusicOff).performClick();
        // As with magic zoom, the true fallback makes this pass only when false was stored.
        assertFalse(settings.getBoolean("isInGameBackgroundMusicOn", true));
        music.cancel();

        // the settings menu's tutorial button replays the tutorial
        chooseMenuItem(R.id.btnHomeMenu, R.string.more_options);
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more instanceof AdditionalMenuDialog);
        // The tutorial is reached from the home menu's "more options" row, through the dialog it
        // opens.
        more.findViewById(R.id.btnTutorial).performClick();
        assertEquals(View.VISIBLE, game.findViewById(R.id.puzzleTutorialView).getVisibility());
        // past its first step the tutorial offers the way back
        game.findViewById(R.id.btnNextStep).performClick();
        assertEquals(View.VISIBLE, game.findViewById(R.id.btnPreviousStep).getVisibility());
    }

    /** Back, then Home in the leave dialog: the game closes and the home screen opens. */
    private PuzzleListActivity leaveToHome() {
        // Back opens the leave dialog; its neutral button is the one that goes home.
        game.onBackPressed();
        Dialog leave = ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.agree_to_leave_game), ((TextView) leave.findViewById(R.id.txtDialogMessage)).getText().toString());
        leave.findViewById(R.id.btnNeutralResponse).performClick();
        assertTrue(game.isFinishing());
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The intent for the list screen asks it to show the interstitial.
        assertTrue(intent.getBooleanExtra("showInterstitialAd", false));
        // The finished game is driven through pause, stop and destroy before the list is built
        // from the same intent.
        gameController.pause().stop().destroy();
        return home(intent);
    }

    private static JSONObject read(File file) throws Exception {
        // Reads the whole file as one string in the default charset.
        return new JSONObject(new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void leavingSavesTheGameAndOpeningItAgainRestoresEveryPiece() throws Exception {
        startFromHome("Red Barn", 0, false);
        dragRow(0, 150, 100);
        PuzzlePiece edge = inventory.getAdapter().getPieces().get(0);
        dragRow(0, edge.getTargetLeft() + 5, edge.getTargetTop() + 5);
        // The second piece, dropped 5 px off its target, locks in place while the first stays
        // loose.
        assertEquals("1@65,0 locked; 0@150,100; ", describe(board));

        // back asks to leave; home goes to the list, which shows the interstitial and the paused game
        PuzzleListActivity home = leaveToHome();
        // A stored time above 0 shows the list recorded an interstitial.
        assertTrue(PreferenceStore.getInstance(home).getLong("lastInterstitialTime", 0) > 0);
        PuzzleListSection pausedSection = PuzzleListDatabase.getInstance().getSections(false).get(0);
        // The paused game is listed in the first section, under this title.
        assertEquals("section_paused_games", pausedSection.getTitle());
        StoreItem paused = pausedSection.getItems().get(0);
        assertTrue(paused.isGamePaused());

        openGame(home, paused, R.id.btnResumeGame);
        assertEquals("1@65,0 locked; 0@150,100; ", describe(board));
        // Two of the twelve pieces are on the board, so ten remain.
        assertEquals(10, inventory.getAllItemsCount());

        // a damaged save: the loose piece twice on the board, the last inventory piece lost
        home = leaveToHome();
        // The save folder for this puzzle, keyed by cut file, rotation mode and the item's uuid.
        File folder = new File(home.getFilesDir(), "puzzleHistory/assets_cuts_pieces_12_json/noneRotating/" + paused.getUuid());
        File boardFile = new File(folder, "puzzleBoard.tmp");
        File inventoryFile = new File(folder, "puzzleInventory.tmp");
        JSONObject boardState = read(boardFile);
        // Appends a copy of the second board entry and raises itemCount to 3 to match, so the
        // count alone does not reveal the duplicate.
        boardState.getJSONArray("pieceList").put(boardState.getJSONArray("pieceList").get(1));
        Files.write(boardFile.toPath(), boardState.put("itemCount", 3).toString().getBytes());
        JSONObject inventoryState = read(inventoryFile);
        // Index 9 is the last of the ten inventory entries.
        inventoryState.getJSONArray("pieceList").remove(9);
        Files.write(inventoryFile.toPath(), inventoryState.toString().getBytes());

        openGame(home, paused, R.id.btnResumeGame);
        // On load the duplicate is dropped and the lost piece, id "11", is back as the tenth
        // inventory entry.
        assertEquals("1@65,0 locked; 0@150,100; ", describe(board));
        assertEquals(10, inventory.getAllItemsCount());
        assertEquals("11", inventory.getAdapter().getPieces().get(9).getPieceIds());
        // the repaired lists were written back
        assertEquals(2, read(boardFile).getJSONArray("pieceList").length());
        JSONArray inventoryPieces = read(inventoryFile).getJSONArray("pieceList");
        assertEquals(10, inventoryPieces.length());
        assertEquals("11", inventoryPieces.getJSONObject(9).getString("ids"));
    }

    @Test
    public void placingTheLastPieceShowsTheCompletionWithItsAwards() throws Exception {
        startFromHome("Red Barn", 0, false);
        PuzzleListDatabase data = PuzzleListDatabase.getInstance();
        // Totals are taken before play, so the later checks compare differences.
        int coins = data.getPurchasedCount();
        int stars = data.getStarCount();
        while (inventory.getAllItemsCount() > 0) {
            PuzzlePiece piece = inventory.getAdapter().getPieces().get(0);
            // Each drop lands 6 px right of and 5 px above its target; every drop takes one piece
            // out of the inventory, so the loop ends.
            dragRow(0, piece.getTargetLeft() + 6, piece.getTargetTop() - 5);
        }

        // the dialog's awards for 12 pieces without rotation: 12 coins, 1 star, recorded
        assertEquals(View.VISIBLE, game.findViewById(R.id.completionView).getVisibility());
        assertEquals("12", ((TextView) game.findViewById(R.id.lblGameCoins)).getText().toString());
        assertEquals("1", ((TextView) game.findViewById(R.id.lblGameStars)).getText().toString());
        assertEquals(coins + 12, data.getPurchasedCount());
        assertEquals(stars + 1, data.getStarCount());
        String uuid = game.getIntent().getStringExtra("puzzleUUID");
        // Completing the puzzle adds one history entry under the game's uuid.
        assertEquals(1, data.getRemoteItem(uuid).getHistoryItems().size());

        // the video bonus, through the ad stand-in
        idle(3000);
        assertEquals(View.VISIBLE, game.findViewById(R.id.pnlVideoBonusHolder).getVisibility());
        game.findViewById(R.id.btnPlayVideoBonus).performClick();
        // The video bonus adds another 12 coins, 24 in all.
        assertEquals(coins + 24, data.getPurchasedCount());

        // sharing the score asks for storage first, then hands the image on
        game.findViewById(R.id.btnShareUs).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.btnPositiveResponse).performClick();
        // The test checks the request code only.
        assertEquals(12345, shadowOf(game).getLastRequestedPermission().requestCode);
        // Robolectric also records the permission request as a started activity; taking it off
        // lets the next read see the share intent.
        shadowOf(game).getNextStartedActivity(); // the permission request
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        share.findViewById(R.id.btnPositiveResponse).performClick();
        // The image is written off the main thread, so this polls up to 5 s of real time for the
        // intent.
        for (int i = 0; i < 50 && shadowOf(game).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
        }
        Intent sent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpeg", sent.getType());
        // saving waits for the share's image to be written
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == share; i++) {
            Thread.sleep(100);
            game.findViewById(R.id.btnSave).performClick();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositiveResponse).performClick();
        TextView toast = game.findViewById(R.id.lblToastMessage);
        // Polls until the save confirmation text appears.
        for (int i = 0; i < 50 && toast.getText().length() == 0; i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertEquals(game.getString(R.string.successfully_saved), toast.getText().toString());

        // rate, exit and home
        game.findViewById(R.id.btnRateUs).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        game.findViewById(R.id.btnExit).performClick();
        assertEquals(game.getString(R.string.agree_to_exit_app), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogMessage)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        game.findViewById(R.id.btnHome).performClick();
        // Home starts the list activity.
        assertEquals(PuzzleListActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // a next-puzzle suggestion starts another puzzle
        ViewGroup suggestions = (ViewGroup) ((ViewGroup) ((ViewGroup) game.findViewById(R.id.nextPuzzleToPlayView)).getChildAt(1)).getChildAt(0);
        suggestions.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartGame).performClick();
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(PuzzlePlayActivity.class.getName(), next.getComponent().getClassName());
        // The suggested game gets a puzzle uuid different from the one just finished.
        assertNotEquals(uuid, next.getStringExtra("puzzleUUID"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCompletionShownAgainSharesTheNewPicture() throws Exception {
        // A plain Activity hosts the completion view; the storage permissions are granted up front
        // so each share goes straight on.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PuzzleCompletionView completion = new PuzzleCompletionView(host);
        completion.setVisibility(View.GONE);
        // one view, two completions: each share sends its own picture
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            // NATIVE graphics mode gives bitmaps real pixels, so the filled colour survives into
            // the shared file.
            Bitmap picture = Bitmap.createBitmap(107, 72, Bitmap.Config.ARGB_8888);
            picture.eraseColor(color);
            // The same view is shown once per colour, each time with a new picture.
            completion.showCompletionDelayed(0, false, "uuid-1", "assets/cuts/pieces_12.json", "", picture, 12, 1, 60, 12, false);
            completion.findViewById(R.id.btnShareUs).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnPositiveResponse).performClick();
            for (int i = 0; i < 50 && shadowOf(host).peekNextStartedActivity() == null; i++) {
                Thread.sleep(100);
            }
            // The shared image is read back through the content resolver from the intent's stream
            // uri.
            Uri sent = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
            int pixel = ImageIO.read(host.getContentResolver().openInputStream(sent)).getRGB(100, 100);
            // pixel >> 16 & 0xff is the red channel of the ARGB value; above 150 for the red round
            // and not for the blue one, so each share carries its own picture.
            assertEquals(color == Color.RED, (pixel >> 16 & 0xff) > 150);
            // Hidden before the next round, so the second round starts from a closed view.
            completion.hideView(false);
        }
    }

    @Test
    public void aBannerFillsItsHolderUnlessThePlayerIsAdFree() throws Exception {
        startFromHome("Red Barn", 0, false);
        ViewGroup banner = game.findViewById(R.id.adViewBannerHolder);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // For a player who is not ad-free, the holder is visible and its first child is the
        // banner.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The first game is closed before the second is opened.
        gameController.pause().stop().destroy();

        // a coin pack makes the player ad-free
        PuzzleListDatabase.getInstance().addRemoteEntryAt(500);
        startFromHome("Red Barn", 0, false);
        // After the coin pack the holder has no children, so no banner was added.
        assertEquals(0, ((ViewGroup) game.findViewById(R.id.adViewBannerHolder)).getChildCount());
    }
}
