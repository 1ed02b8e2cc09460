/*
 * Tests that PuzzlePieceUtils.load cuts a picture as the 12-piece cut file describes: one piece
 * per cell of a 4 × 3 grid, each fitting over its listed neighbours, and the same shapes and
 * pixels on a second load. loadPieces writes a blank 240 × 180 PNG and places it at (40, 30) on a
 * 400 × 300 board.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;

@RunWith(RobolectricTestRunner.class)
public class PuzzlePieceUtilsTest {

    /** A 4 x 3 cut of a 240 x 180 picture placed at (40, 30) on a 400 x 300 board. */
    public static ArrayList<PuzzlePiece> loadPieces(Context context) throws Exception {
        File picture = new File(context.getFilesDir(), "picture.png");
        picture.getParentFile().mkdirs();
        // A new TYPE_INT_RGB image is all black; the test compares shapes, places and pixels
        // between loads, not picture content.
        ImageIO.write(new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB), "png", picture);
        return PuzzlePieceUtils.load(context, "assets/cuts/pieces_12.json", picture.getPath(),
                new Rect(0, 0, 400, 300), new Rect(40, 30, 280, 210), true, false);
    }

    private static int[] pixels(PuzzlePiece piece) {
        Bitmap image = piece.getImage();
        int[] result = new int[image.getWidth() * image.getHeight()];
        image.getPixels(result, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return result;
    }

    @Test
    public void cutGivesOnePiecePerCellWithNeighboursOverlappingAlongTheirSeams() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<PuzzlePiece> pieces = loadPieces(context);

        assertEquals(12, pieces.size());
        int edges = 0;
        for (PuzzlePiece piece : pieces) {
            edges += piece.isEdge() ? 1 : 0;
            for (int neighbour : piece.getTileIndices()) {
                assertTrue(piece.getPieceIds() + " over " + neighbour, piece.fitsOver(pieces.get(neighbour)));
            }
        }
        // In a 4 × 3 grid only the inner cells (1, 1) and (2, 1) touch no border, so 12 − 2 = 10
        // pieces are edges.
        assertEquals(10, edges);
        // Piece 0 is a corner cell, so it has 2 neighbours.
        assertEquals(2, pieces.get(0).getTileIndices().length);
        // Piece 5 is column 1, row 1 of a 4-wide grid (5 = 1·4 + 1), an inner cell with 4
        // neighbours. Cells are 240/4 = 60 by 180/3 = 60, so cell (1, 1) covers 60–120 on both
        // axes of the picture; moved by the (40, 30) offset, that is the board rect 100–160 by
        // 90–150 checked below.
        assertEquals(4, pieces.get(5).getTileIndices().length);
        // diagonal cells only touch at a corner
        assertFalse(pieces.get(0).fitsOver(pieces.get(5)));
        // the piece's place in the picture: cell (1, 1) grown by the tab reach
        assertTrue(pieces.get(5).getTargetRect().contains(new Rect(100, 90, 160, 150)));

        // the same cut gives the same shapes again
        ArrayList<PuzzlePiece> again = loadPieces(context);
        // Matching target rects and every pixel, piece by piece, shows the cut gives the same
        // result for the same file and picture.
        for (int i = 0; i < pieces.size(); i++) {
            assertEquals(pieces.get(i).getTargetRect(), again.get(i).getTargetRect());
            assertArrayEquals(pixels(pieces.get(i)), pixels(again.get(i)));
        }
    }
}
