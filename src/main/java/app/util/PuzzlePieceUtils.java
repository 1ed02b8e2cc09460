package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;

/**
 * Cuts a picture into jigsaw pieces by a cut file ({"columns":c,"rows":r} in assets/cuts), joins
 * pieces and turns piece lists into JSON and back.
 */
public class PuzzlePieceUtils {

    // cuts read so far, by path: {columns, rows}
    private static final Map<String, int[]> cutCache = new HashMap<>();

    /**
     * Cuts the picture, scaled to cover puzzleRect, into one single-id piece per cell. Piece ids
     * are row * columns + column. The shapes come from a seed of the cut, so the same cut gives the
     * same pieces every time; only the angle (when randomRotation is set) is random.
     */
    @SneakyThrows
    public static ArrayList<PuzzlePiece> load(Context context, String cutPath, String imagePath, Rect fullRect, Rect puzzleRect,
                                              boolean useCache, boolean randomRotation) {
        int[] cut = readCut(context, cutPath, useCache);
        int columns = cut[0];
        int rows = cut[1];
        int width = puzzleRect.width();
        int height = puzzleRect.height();

        int sampleSize = AppUtils.getImageSampleInfo(context, imagePath, width, height)[0];
        Bitmap picture = AppUtils.loadScaledBitmap(context, imagePath, width, height, sampleSize, Bitmap.Config.ARGB_8888);

        // tab directions: +1 the tab belongs to the left/upper piece, -1 to the right/lower one
        Random random = new Random((cutPath + "/" + columns + "x" + rows).hashCode());
        int[][] verticalTabs = new int[columns + 1][rows];
        int[][] horizontalTabs = new int[columns][rows + 1];
        for (int col = 1; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                verticalTabs[col][row] = random.nextBoolean() ? 1 : -1;
            }
        }
        for (int col = 0; col < columns; col++) {
            for (int row = 1; row < rows; row++) {
                horizontalTabs[col][row] = random.nextBoolean() ? 1 : -1;
            }
        }

        Cutter cutter = new Cutter(width, height, columns, rows, verticalTabs, horizontalTabs);
        Random angles = new Random();
        ArrayList<PuzzlePiece> result = new ArrayList<>();

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                Rect rect = cutter.pieceRect(col, row);
                Bitmap image = cutter.cutPiece(picture, col, row, rect);

                ArrayList<Integer> neighbours = new ArrayList<>();
                if (col > 0) neighbours.add(row * columns + col - 1);
                if (col < columns - 1) neighbours.add(row * columns + col + 1);
                if (row > 0) neighbours.add((row - 1) * columns + col);
                if (row < rows - 1) neighbours.add((row + 1) * columns + col);
                int[] tileIndices = new int[neighbours.size()];
                for (int i = 0; i < tileIndices.length; i++) {
                    tileIndices[i] = neighbours.get(i);
                }

                int angle = randomRotation ? angles.nextInt(4) * 90 : 0;
                PuzzlePiece piece = new PuzzlePiece(context, String.valueOf(row * columns + col), fullRect.width(), fullRect.height(), image,
                        puzzleRect.left + rect.left, puzzleRect.top + rect.top, rect.width(), rect.height(), angle, tileIndices);
                piece.setEdge(col == 0 || row == 0 || col == columns - 1 || row == rows - 1);
                result.add(piece);
            }
        }

        picture.recycle();
        return result;
    }

    private static int[] readCut(Context context, String cutPath, boolean useCache) throws Exception {
        synchronized (cutCache) {
            int[] cut = cutCache.get(cutPath);
            if (cut == null) {
                JSONObject json = new JSONObject(AppUtils.readAssetText(context, cutPath));
                cut = new int[]{json.getInt("columns"), json.getInt("rows")};
                if (useCache) {
                    cutCache.put(cutPath, cut);
                }
            }
            return cut;
        }
    }

    public static void clearPieceCache() {
        synchronized (cutCache) {
            cutCache.clear();
        }
    }

    /**
     * A piece dropped on the board no longer belongs to an inventory row.
     */
    public static void markDropped(PuzzlePiece piece) {
        piece.setGroupId(-1);
    }

    /**
     * Joins two pieces lying at the same offset from their targets into one; the first piece's
     * bitmaps are freed.
     */
    public static PuzzlePiece mergePieces(Context context, PuzzlePiece first, PuzzlePiece second) {
        PuzzlePiece result = join(context, Arrays.asList(first, second));
        first.release();
        return result;
    }

    /**
     * One piece of the given pieces, placed at the first one's offset from its target.
     */
    private static PuzzlePiece join(Context context, List<PuzzlePiece> parts) {
        PuzzlePiece first = parts.get(0);
        Rect target = new Rect(first.getTargetRect());
        Rect bounds = new Rect(first.getBoundsRect());
        StringBuilder ids = new StringBuilder();
        boolean edge = false;
        boolean locked = false;
        for (PuzzlePiece piece : parts) {
            target.union(piece.getTargetRect());
            bounds.union(piece.getBoundsRect());
            ids.append(ids.length() > 0 ? "|" : "").append(piece.getPieceIds());
            edge |= piece.isEdge();
            locked |= piece.isLocked();
        }

        // where two pieces have a pixel, the more opaque one wins
        int[] pixels = new int[target.width() * target.height()];
        for (PuzzlePiece piece : parts) {
            Bitmap image = piece.getImage();
            int w = image.getWidth();
            int h = image.getHeight();
            int[] source = new int[w * h];
            image.getPixels(source, 0, w, 0, 0, w, h);
            int dx = piece.getTargetLeft() - target.left;
            int dy = piece.getTargetTop() - target.top;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int index = (y + dy) * target.width() + x + dx;
                    int color = source[y * w + x];
                    if (Color.alpha(color) > Color.alpha(pixels[index])) {
                        pixels[index] = color;
                    }
                }
            }
        }
        Bitmap image = Bitmap.createBitmap(target.width(), target.height(), Bitmap.Config.ARGB_8888);
        image.setPixels(pixels, 0, target.width(), 0, 0, target.width(), target.height());

        PuzzlePiece result = new PuzzlePiece(context, ids.toString(), first.getBoardWidth(), first.getBoardHeight(), image,
                target.left + first.getLeft() - first.getTargetLeft(), target.top + first.getTop() - first.getTargetTop(), target.left, target.top);
        result.setAngle(first.getAngle());
        result.expandBounds(bounds, bounds);
        result.setEdge(edge);
        result.setLocked(locked);
        return result;
    }

    public static JSONArray piecesToJson(ArrayList<PuzzlePiece> pieces) throws JSONException {
        JSONArray result = new JSONArray();
        for (PuzzlePiece piece : pieces) {
            result.put(piece.toJson());
        }
        return result;
    }

    /**
     * Builds the saved pieces from the loaded single pieces: groups are joined again, then turned
     * to their angle and put at their place (inside boardRect when given).
     */
    public static ArrayList<PuzzlePiece> piecesFromJson(Context context, JSONArray json, ArrayList<PuzzlePiece> allPieces, Rect boardRect) throws JSONException {
        Map<String, PuzzlePiece> singles = new HashMap<>();
        for (PuzzlePiece piece : allPieces) {
            singles.put(piece.getPieceIds(), piece);
        }

        ArrayList<PuzzlePiece> result = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject entry = json.getJSONObject(i);
            ArrayList<PuzzlePiece> parts = new ArrayList<>();
            for (String id : entry.getString("ids").split("\\|")) {
                PuzzlePiece single = singles.get(id);
                if (single != null) {
                    parts.add(single);
                }
            }
            if (parts.size() == 0) {
                continue;
            }
            PuzzlePiece piece = parts.get(0);
            if (parts.size() > 1) {
                for (PuzzlePiece single : parts) {
                    single.alignTo(piece);
                }
                piece = join(context, parts);
            }

            piece.rotateIfNonZero((entry.optInt("angle") - piece.getAngle() + 360) % 360);
            if (entry.optBoolean("locked")) {
                piece.restoreToBounds();
                piece.setLocked(true);
            } else {
                int left = entry.optInt("left");
                int top = entry.optInt("top");
                if (boardRect != null) {
                    left = Math.max(0, Math.min(left, boardRect.width() - piece.getWidth()));
                    top = Math.max(0, Math.min(top, boardRect.height() - piece.getHeight()));
                }
                piece.setLeft(left);
                piece.setTop(top);
            }
            result.add(piece);
        }
        return result;
    }

    /**
     * Each cell gets a tab (a disk past the middle of the side) on every inner side, owned by one
     * of the two cells. A pixel belongs to the cell it lies in unless it lies in a neighbour's tab.
     */
    private static class Cutter {
        private final int width, height, columns, rows;
        private final int[][] verticalTabs, horizontalTabs;
        private final float cellWidth, cellHeight, radius, offset;

        Cutter(int width, int height, int columns, int rows, int[][] verticalTabs, int[][] horizontalTabs) {
            this.width = width;
            this.height = height;
            this.columns = columns;
            this.rows = rows;
            this.verticalTabs = verticalTabs;
            this.horizontalTabs = horizontalTabs;
            cellWidth = width / (float) columns;
            cellHeight = height / (float) rows;
            radius = Math.min(cellWidth, cellHeight) * 0.18f;
            offset = radius * 0.55f;
        }

        /**
         * The cell grown by the tab reach and one pixel of bleed, inside the picture.
         */
        Rect pieceRect(int col, int row) {
            int reach = (int) Math.ceil(offset + radius) + 1;
            return new Rect(Math.max(0, (int) (col * cellWidth) - reach), Math.max(0, (int) (row * cellHeight) - reach),
                    Math.min(width, (int) Math.ceil((col + 1) * cellWidth) + reach), Math.min(height, (int) Math.ceil((row + 1) * cellHeight) + reach));
        }

        private boolean inDisk(float px, float py, float cx, float cy) {
            return (px - cx) * (px - cx) + (py - cy) * (py - cy) <= radius * radius;
        }

        // the tab of the side left of cell col (vertical line col) in the given row
        private boolean inVerticalTab(float px, float py, int col, int row, int owner) {
            if (col <= 0 || col >= columns || row < 0 || row >= rows || verticalTabs[col][row] == 0) {
                return false;
            }
            int sign = verticalTabs[col][row];
            boolean ownedByLeft = sign > 0;
            if ((owner == 0) != ownedByLeft) {
                return false;
            }
            return inDisk(px, py, col * cellWidth + sign * offset, (row + 0.5f) * cellHeight);
        }

        private boolean inHorizontalTab(float px, float py, int col, int row, int owner) {
            if (row <= 0 || row >= rows || col < 0 || col >= columns || horizontalTabs[col][row] == 0) {
                return false;
            }
            int sign = horizontalTabs[col][row];
            boolean ownedByUpper = sign > 0;
            if ((owner == 0) != ownedByUpper) {
                return false;
            }
            return inDisk(px, py, (col + 0.5f) * cellWidth, row * cellHeight + sign * offset);
        }

        /**
         * Whether the pixel centre lies in the piece of cell (col, row).
         */
        boolean owns(int x, int y, int col, int row) {
            float px = x + 0.5f;
            float py = y + 0.5f;
            // own tabs reaching into the neighbours
            if (inVerticalTab(px, py, col, row, 1) || inVerticalTab(px, py, col + 1, row, 0)
                    || inHorizontalTab(px, py, col, row, 1) || inHorizontalTab(px, py, col, row + 1, 0)) {
                return true;
            }
            if (px < col * cellWidth || px >= (col + 1) * cellWidth || py < row * cellHeight || py >= (row + 1) * cellHeight) {
                return false;
            }
            // neighbours' tabs reaching into this cell
            return !(inVerticalTab(px, py, col, row, 0) || inVerticalTab(px, py, col + 1, row, 1)
                    || inHorizontalTab(px, py, col, row, 0) || inHorizontalTab(px, py, col, row + 1, 1));
        }

        /**
         * The piece's pixels at full alpha and a half-alpha bleed of one pixel around them, so
         * neighbours overlap along their seams.
         */
        Bitmap cutPiece(Bitmap picture, int col, int row, Rect rect) {
            int w = rect.width();
            int h = rect.height();
            boolean[] inside = new boolean[(w + 2) * (h + 2)];
            for (int y = -1; y <= h; y++) {
                for (int x = -1; x <= w; x++) {
                    inside[(y + 1) * (w + 2) + x + 1] = owns(rect.left + x, rect.top + y, col, row);
                }
            }

            int[] pixels = new int[w * h];
            picture.getPixels(pixels, 0, w, rect.left, rect.top, w, h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int alpha = 0;
                    if (inside[(y + 1) * (w + 2) + x + 1]) {
                        alpha = 255;
                    } else {
                        for (int ny = 0; ny < 3 && alpha == 0; ny++) {
                            for (int nx = 0; nx < 3; nx++) {
                                if (inside[(y + ny) * (w + 2) + x + nx]) {
                                    alpha = 128;
                                    break;
                                }
                            }
                        }
                    }
                    pixels[y * w + x] = (alpha << 24) | (pixels[y * w + x] & 0xFFFFFF);
                }
            }

            Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            image.setPixels(pixels, 0, w, 0, 0, w, h);
            return image;
        }
    }
}
