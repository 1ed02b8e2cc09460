/*
 * Tests PuzzleBoardView and PuzzlePieceInventory with the twelve pieces that PuzzlePieceUtilsTest
 * loads for one cut file. A drop is imitated by putting a piece's top left corner at a point and
 * passing a DropInfo to the target's acceptDrop, as the DragContainer would. Results are read back
 * through item counts, positions, lock flags and piece ids. setUp gives every test a fresh, empty
 * board that shares one container and counts completion callbacks in a field. The tests cover
 * snapping, locking, joining neighbours, save and reload, refused drops, and completion.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DragEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;

import app.util.PuzzlePieceUtilsTest;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class PuzzleBoardViewTest {
    /**
     * Every board and inventory uses this cut, so saved state and reloaded pieces describe the
     * same twelve pieces.
     */
    private static final String CUT = "assets/cuts/pieces_12.json";
    private Context context;
    private DragContainer container;
    private ArrayList<PuzzlePiece> pieces;
    private PuzzleBoardView board;
    /**
     * The board's completion listener increments this; the last test expects it to stay 0 until
     * the final piece is placed.
     */
    private int completions;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        container = new DragContainer(context);
        pieces = PuzzlePieceUtilsTest.loadPieces(context);
        board = newBoard();
        // An empty list starts each board with no pieces on it.
        board.setItems(new ArrayList<PuzzlePiece>());
        board.setOnPuzzleBoardCompleteListener(new PuzzleBoardView.PuzzleBoardCompleteListener() {
            @Override
            public void onBoardComplete() {
                completions++;
            }
        });
    }

    private PuzzleBoardView newBoard() {
        PuzzleBoardView result = new PuzzleBoardView(context);
        // Every board gets the same picture, uuid and rectangles, so a second board built later
        // reads the state the first one saved.
        result.init(container, CUT, "picture.png", "uuid-1", new Rect(0, 0, 400, 300), new Rect(40, 30, 280, 210), false);
        return result;
    }

    /** Drops the piece with its top left corner at (left, top), as the drag container does. */
    private boolean drop(DragContainer.DropTarget target, PuzzlePiece piece, int left, int top) {
        // A zero drag offset makes left and top the exact drop point of the piece's corner.
        piece.setDragOffset(0, 0);
        piece.setLeft(left);
        piece.setTop(top);
        DragContainer.DropInfo info = container.new DropInfo();
        info.setMode(3);
        info.setPiece(piece);
        return target.acceptDrop(info);
    }

    private boolean dropNearPlace(PuzzlePiece piece, int dx, int dy) {
        // The offset is measured from where the piece belongs: (12, -9) lands 12 px right of and 9
        // px above its place.
        return drop(board, piece, piece.getTargetLeft() + dx, piece.getTargetTop() + dy);
    }

    /**
     * Builds one "ids@left,top" entry per piece, adding " locked" where set, so the state before
     * and after a reload can be compared as strings.
     */
    private static String describe(List<PuzzlePiece> list) {
        StringBuilder result = new StringBuilder();
        for (PuzzlePiece piece : list) {
            result.append(piece.getPieceIds()).append('@').append(piece.getLeft()).append(',').append(piece.getTop())
                    .append(piece.isLocked() ? " locked; " : "; ");
        }
        return result.toString();
    }

    private static List<PuzzlePiece> boardPieces(PuzzleBoardView view) {
        List<PuzzlePiece> result = new ArrayList<>();
        for (int i = 0; i < view.getItemCount(); i++) {
            result.add(view.getPieceAt(i));
        }
        return result;
    }

    @Test
    public void pieceDroppedNearItsPlaceSnapsAndAnEdgePieceLocks() {
        PuzzlePiece corner = pieces.get(0);
        PuzzlePiece loose = pieces.get(5);
        PuzzlePiece inner = pieces.get(6);

        // Although it is 12 px right and 9 px up, the corner is close enough to snap exactly onto
        // its place and lock.
        assertTrue(dropNearPlace(corner, 12, -9));
        assertEquals(corner.getTargetLeft(), corner.getLeft());
        assertEquals(corner.getTargetTop(), corner.getTop());
        assertTrue(corner.isLocked());

        // At 150 px away it does not snap; the board still accepts it, unlocked, where it was
        // dropped.
        assertTrue(dropNearPlace(loose, 150, 0));
        assertFalse(loose.isLocked());
        assertEquals(loose.getTargetLeft() + 150, loose.getLeft());

        // an inner piece snaps but does not lock
        assertTrue(dropNearPlace(inner, -10, 12));
        // The inner piece snaps to its exact left but stays unlocked; the three pieces remain
        // three separate items.
        assertEquals(inner.getTargetLeft(), inner.getLeft());
        assertFalse(inner.isLocked());
        assertEquals(3, board.getItemCount());
        // a drop outside the board is refused
        assertFalse(drop(board, pieces.get(3), -5, 20));
    }

    @Test
    public void neighboursDroppedInLineJoinIntoOneGroup() {
        // Both pieces land about (100, 100) from their own places: (100, 100) and (103, 98). So
        // they sit in line with each other and join, even though neither is near its board
        // position.
        assertTrue(dropNearPlace(pieces.get(5), 100, 100));
        assertTrue(dropNearPlace(pieces.get(6), 103, 98));

        assertEquals(1, board.getItemCount());
        PuzzlePiece group = board.getPieceAt(0);
        assertEquals(2, group.countIds());
        assertTrue(group.matchesIds(pieces.get(6)) && group.matchesIds(pieces.get(5)));
        // The group keeps piece 5's spot, its target plus 100, so the later piece moved to fit it.
        assertEquals(pieces.get(5).getTargetLeft() + 100, group.getLeft());
        assertFalse(group.isLocked());
    }

    @Test
    public void boardAndInventorySavedAndLoadedAgainGiveTheSamePiecesInTheSamePlaces() throws Exception {
        PuzzlePieceInventory inventory = new PuzzlePieceInventory(context);
        inventory.init(container, CUT, "picture.png", "uuid-1", false, null);
        inventory.setPieces(new ArrayList<>(pieces), null);
        // These four pieces leave the inventory before they go onto the board, which leaves eight
        // behind.
        for (int i : new int[]{0, 5, 6, 9}) {
            inventory.getAdapter().removePiece(pieces.get(i), -1, true);
        }
        dropNearPlace(pieces.get(0), 3, 3);
        dropNearPlace(pieces.get(5), 100, 100);
        dropNearPlace(pieces.get(6), 100, 100);
        // Piece 9 goes to a fixed point away from its place and stays loose.
        drop(board, pieces.get(9), 300, 10);
        // The fingerprints are taken before saving and compared with the reloaded boards below.
        String savedBoard = describe(boardPieces(board));
        String savedInventory = describe(inventory.getAdapter().getPieces());
        assertTrue(board.saveCurrentState());
        assertTrue(inventory.saveCurrentState());

        ArrayList<PuzzlePiece> reloaded = PuzzlePieceUtilsTest.loadPieces(context);
        PuzzleBoardView board2 = newBoard();
        // The first value equals the three board items: the locked corner, the joined pair and
        // loose piece 9.
        assertEquals(3, board2.loadSavedState(reloaded)[0]);
        PuzzlePieceInventory inventory2 = new PuzzlePieceInventory(context);
        inventory2.init(container, CUT, "picture.png", "uuid-1", false, null);
        // The second value equals the eight pieces left in the inventory.
        assertEquals(8, inventory2.restoreSavedPieces(reloaded, null)[1]);

        assertEquals(savedBoard, describe(boardPieces(board2)));
        assertEquals(savedInventory, describe(inventory2.getAdapter().getPieces()));
        // The corner's lock survives the reload.
        assertTrue(board2.getPieceAt(0).isLocked());
    }

    @Test
    public void inventoryRefusesADropBeforeItHasPiecesAndADragOfSomethingElse() {
        PuzzlePieceInventory inventory = new PuzzlePieceInventory(context);
        inventory.init(container, CUT, "picture.png", "uuid-1", false, null);
        pieces.get(0).setGroupId(2);
        DragContainer.DropInfo info = container.new DropInfo();
        info.setMode(DragEvent.ACTION_DROP);
        info.setPiece(pieces.get(0));
        // The inventory holds no pieces yet, so it refuses the drop.
        assertFalse(inventory.acceptDrop(info));

        inventory.setPieces(new ArrayList<>(pieces), null);
        // With pieces loaded, it still refuses a drag whose local state is a String rather than a
        // piece.
        assertFalse(inventory.onDrag(inventory, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState("text").build()));
    }

    @Test
    public void boardReportsCompletionWhenOneLockedPieceIsLeft() {
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(board);
        // Piece 11 is dropped at (0, 200), away from its place, so it stays loose.
        drop(board, pieces.get(11), 0, 200);
        for (int i = 0; i < 11; i++) {
            // The other eleven each land 4 px right of and 3 px above their places and snap.
            assertTrue(dropNearPlace(pieces.get(i), 4, -3));
        }
        assertEquals(0, completions);
        // While one loose piece remains, the board is not a completion candidate and has reported
        // nothing.
        assertFalse(board.isCompletionCandidate());

        // sweeping takes the loose piece off the board again
        final List<PuzzlePiece> swept = new ArrayList<>();
        // Sweeping reports the removed pieces through the callback, which arrives only after the
        // looper is advanced 300 ms.
        board.returnPiecesToInventory(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                swept.addAll((List<PuzzlePiece>) result);
            }
        }, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Only piece 11 was loose.
        assertEquals(1, swept.size());

        // Placing it gives one locked group of all twelve ids and exactly one completion call.
        dropNearPlace(swept.get(0), -2, 5);
        assertEquals(1, completions);
        assertEquals(1, board.getItemCount());
        assertEquals(12, board.getPieceAt(0).countIds());
        assertTrue(board.getPieceAt(0).isLocked());
    }
}
