/*
 * Restores and repairs saved jigsaw progress held as two lists of piece groups, read from and
 * written back to JSON. Each group holds piece ids, a position, an angle and a locked flag. The
 * constructor maps each piece id to its tile indices and parses both lists. update then runs a
 * fixed chain of repairs on the lists and checks the result with needsSanityCheck. The inner
 * classes are non-static, so they need an enclosing PuzzleHistory. update and needsSanityCheck
 * rely on a successful constructor, because both lists stay null otherwise.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleHistory {
    /**
     * Stays false when there are no pieces, when both arrays are empty, or when parsing fails;
     * callers should check it before calling update.
     */
    private boolean initialized = false;
    private PieceStateList firstList, secondList;
    /**
     * Keyed by piece id, valued by that piece's tile indices; its key set is the full set of ids
     * the two lists together must cover exactly once.
     */
    private Map<Integer, ArrayList<Integer>> neighbours = new HashMap<>();

    public PuzzleHistory(ArrayList<PuzzlePiece> pieces, JSONArray firstListJsonArray, JSONArray secondListJsonArray) {
        try {
            // Returning here leaves both lists null, so update and needsSanityCheck must not be
            // called on this instance.
            if (pieces.size() <= 0 || (firstListJsonArray.length() <= 0 && secondListJsonArray.length() <=0))
                return;
            loadNeighbours(pieces);
            firstList = new PieceStateList(firstListJsonArray);
            secondList = new PieceStateList(secondListJsonArray);
            initialized = true;
        } catch (Exception fex) {
            AppUtils.getExceptionMessage(fex);
            initialized = false;
        }
    }

    public PieceStateList getFirstList() {
        return firstList;
    }
    public PieceStateList getSecondList() {
        return secondList;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * One side of the saved state, an ordered list of groups; it is mutated in place by the repair
     * steps update calls.
     */
    public class PieceStateList {
        ArrayList<PieceState> items = new ArrayList<>();
        public PieceStateList(JSONArray jsonArray) throws JSONException {
            for (int i=0; i<jsonArray.length(); ++i) {
                JSONObject item = jsonArray.getJSONObject(i);
                items.add(new PieceState(item));
            }
        }
        /**
         * Counts each id against the flattened list, so the cost is quadratic; ids [3, 5, 3] yield
         * [3], listed once even though it is met twice.
         */
        private ArrayList<Integer> findDuplicateIds() {
            ArrayList<Integer> duplicates = new ArrayList<>();
            ArrayList<Integer> allIds = getAllIds();
            for (Integer item : allIds) {
                int occurence = countOccurrences(item.intValue(), allIds);
                if (occurence == 1)
                    continue;
                else if (occurence == 0) {
                    AppUtils.logDebug("PuzzleHistorySanityChecker", "item has zeo occurrence");
                    continue;
                }
                else {
                    if (!duplicates.contains(item))
                        duplicates.add(item);
                }
            }
            return duplicates;
        }
        private void removeEmptyStates() {
            // Walks backwards so removals do not shift unvisited entries.
            for (int i=items.size()-1; i>=0; --i) {
                PieceState ps = items.get(i);
                if (ps.pieceIds.size() == 0)
                    items.remove(ps);
            }
        }

        public ArrayList<Integer> getAllIds() {
            ArrayList<Integer> ids = new ArrayList<>();
            for (PieceState state : items) {
                ids.addAll(state.pieceIds);
            }
            return ids;
        }

        public boolean hasDuplicates() {
            return findDuplicateIds().size() > 0;
        }

        public void dedupeAll() {
            for (PieceState pieceState : items) {
                pieceState.removeDuplicateIds();
            }
        }

        /**
         * Only handles ids spread over several groups; repeats inside one group survive
         * resolveDuplicate, which is why update runs dedupeAll first.
         */
        public void removeDuplicates() {
            ArrayList<Integer> duplicatedItems = findDuplicateIds();
            if (duplicatedItems.size() > 0) {
                for (Integer item : duplicatedItems) {
                    resolveDuplicate(item.intValue());
                }
                removeEmptyStates();
            }
        }

        public void resetAll() {
            for (PieceState state : items) {
                state.reset();
            }
        }

        /**
         * Collections.sort is stable, so locked groups come first and each half keeps its previous
         * order.
         */
        public void sortLockedFirst() {
            Collections.sort(items, new Comparator<PieceState>() {
               @Override
               public int compare(PieceState lhs, PieceState rhs) {
                   if (lhs.locked && !rhs.locked)
                       return -1;
                   if (!lhs.locked && rhs.locked)
                       return 1;
                    return 0;
               }
            });
        }

        /**
         * Returns null instead of throwing when a group fails to serialise.
         */
        public JSONArray toJson() {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray();
                for (PieceState item : items) {
                    jsonArray.put(item.toJson());
                }
            } catch (Exception ex) {
                AppUtils.getExceptionMessage(ex);
                jsonArray = null;
            }
            return jsonArray;
        }

        /**
         * Used to drop from this list every id the other list already holds; groups left empty are
         * then removed.
         */
        public void removeIds(ArrayList<Integer> ids) {
            if (ids.size() <= 0 || items.size() <=0)
                return;
            else {
                for (PieceState state : items) {
                    for (Integer id : ids) {
                        state.removeId(id);
                    }
                }
            }
            removeEmptyStates();
        }

        /**
         * Single-id groups are skipped, since a lone piece has no partner to check against.
         */
        public void removeIncorrectAll(Map<Integer, ArrayList<Integer>> neighbours) {
            for (PieceState state : items) {
                if (state.pieceIds.size() > 1) {
                    state.removeIncorrectNeighbours(neighbours);
                }
            }
            removeEmptyStates();
        }

        /**
         * Any id in the map that neither list holds becomes a new single-piece group at 0,0, added
         * to this list.
         */
        public void addMissingItems(PieceStateList anotherList, Map<Integer, ArrayList<Integer>> neighbours, boolean checkRandomAngle) {
            ArrayList<Integer> allIds = getAllIds();
            ArrayList<Integer> allIdsFromAnotherList = anotherList.getAllIds();
            for (Integer key : neighbours.keySet()) {
                boolean isPresent = allIds.contains(key) || allIdsFromAnotherList.contains(key);
                if (!isPresent) {
                    AppUtils.logDebug("PuzzleHistorySanityChecker", "missingItem: " + key);
                    items.add(new PieceState(key, checkRandomAngle));
                }
            }
        }

        public void fitAll(int maxWidth, int maxHeight) {
            for (PieceState state : items) {
                state.fitToBounds(maxWidth, maxHeight);
            }
        }

        /**
         * Compares by int value, so separate Integer objects with the same number match.
         */
        private int countOccurrences(int item, ArrayList<Integer> list) {
            int count = 0;

            if (list == null || list.size() <= 0)
                return count;
            else {
                for (Integer entry : list) {
                    if (entry.intValue() == item) {
                        ++count;
                    }
                }
            }
            return count;
        }

        // Keeps the id only in the largest state that contains it
        private void resolveDuplicate(int item) {
            Map<Integer, PieceState> map = new HashMap<>();
            for (PieceState state : items) {
                if (state.pieceIds.contains(item)) {
                    PieceState saved = map.get(item);
                    if (saved == null)
                        map.put(item, state);
                    else {
                        // Ties go to the later group: if two groups of size 2 both hold 7, the
                        // first loses 7 and the second keeps it.
                        if (state.pieceIds.size() >= saved.pieceIds.size()) {
                            map.put(item, state);
                            saved.removeId(item);
                        }
                        else {
                            state.removeId(item);
                        }
                        AppUtils.logDebug("PuzzleHistorySanityChecker", "duplicatedItem: " + item);
                    }

                }
            }
        }
    }

    private void loadNeighbours (ArrayList<PuzzlePiece> pieces) {
        for (PuzzlePiece piece : pieces) {
            // Boxes the tile indices so they can be stored as an ArrayList<Integer>.
            Integer[] intObjs = new Integer[piece.getTileIndices().length];
            for (int i=0; i<piece.getTileIndices().length; ++i) {
                intObjs[i] = (piece.getTileIndices())[i];
            }
            // A later piece with the same key replaces the earlier entry, so the key set holds
            // each id once.
            neighbours.put(Integer.valueOf(piece.getPieceIds()), new ArrayList<Integer>(Arrays.asList(intObjs)));
        }
    }

    public class PieceState {
        private boolean locked;
        private int left, top, angle;
        private ArrayList<Integer> pieceIds;
        public PieceState(JSONObject jsonObject) throws JSONException {
            locked = jsonObject.getBoolean("locked");
            left = jsonObject.getInt("left");
            top = jsonObject.getInt("top");
            angle = jsonObject.getInt("angle");
            pieceIds = new ArrayList<>();
            // The ids field is a pipe-separated string such as "4|9|12"; empty segments are
            // skipped, so an empty string gives an empty group.
            String[] ids = jsonObject.getString("ids").split("\\|");

            for (int i=0; i<ids.length; ++i) {
                String strId = ids[i];
                if (strId == null || strId.length() <= 0)
                    continue;
                Integer id = Integer.valueOf(strId);
                pieceIds.add(id);
            }
        }

        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            // Rebuilds the same pipe format the constructor parses, e.g. [4, 9] becomes "4|9".
            String ids = "";
            for (Integer id : pieceIds) {
                if (ids.length() == 0)
                    ids = String.valueOf(id);
                else
                    ids += "|" + String.valueOf(id);
            }

            jsonObject.put("ids", ids);
            jsonObject.put("locked", locked);
            jsonObject.put("left", left);
            jsonObject.put("top", top);
            jsonObject.put("angle", angle);
            return jsonObject;
        }

        /**
         * Keeps the first occurrence of each id in order, e.g. [5, 2, 5] becomes [5, 2]; the list
         * is replaced only if something was dropped.
         */
        public void removeDuplicateIds() {
            if (pieceIds.size() > 0) {
                ArrayList<Integer> list = new ArrayList<>();
                for (Integer id : pieceIds) {
                    if (!list.contains(id))
                        list.add(id);
                }
                if (pieceIds.size() != list.size()) {
                    pieceIds = list;
                }
            }
        }

        public void reset() {
            left = 0;
            top = 0;
            locked = false;
        }

        public void removeId(int id) {
            // Boxing selects remove(Object), which deletes the first equal element instead of
            // treating id as an index.
            pieceIds.remove(Integer.valueOf(id));
        }

        /**
         * Locked groups go to 0,0; unlocked ones with a non-positive coordinate are centred, and a
         * coordinate past the bound is pulled back to the centre. With maxWidth 800, left -10 or
         * left 900 both become 400. A bound of -1 skips the upper check, and a non-positive left
         * then becomes -1/2, which is 0 in integer division.
         */
        public void fitToBounds(int maxWidth, int maxHeight) {
            if (locked) {
                left = 0;
                top = 0;
            }
            else {
                if (left <= 0)
                    left = maxWidth / 2;
                if (top <= 0)
                    top = maxHeight / 2;

                if (maxWidth != -1 && left >= maxWidth) {
                    left = maxWidth/2;
                }
                if (maxHeight != -1 && top >= maxHeight) {
                    top = maxHeight/2;
                }
            }

        }

        public PieceState(int pieceId, boolean checkRandomAngle) {
            locked = false;
            left = 0;
            top = 0;
            angle = 0;
            if (checkRandomAngle) {
                // nextInt(4) gives 0 to 3, so the angle is 0, 90, 180 or 270.
                Random random = new Random(System.nanoTime());
                int randomNum = random.nextInt(4);
                angle = randomNum * 90;
            }
            pieceIds = new ArrayList<>();
            pieceIds.add(pieceId);
        }

        public void removeIncorrectNeighbours(Map<Integer, ArrayList<Integer>> neighbours) {
            // Walks backwards so removals do not skip entries; removing one id also shrinks the
            // set later ids are checked against.
            for (int i=pieceIds.size()-1; i>=0; --i) {
                int id = pieceIds.get(i).intValue();
                if (!intersects(neighbours.get(id), pieceIds)) {
                    AppUtils.logDebug ("PuzzleHistorySanityChecker", "IncorrectNeighbour: " + id);
                    removeId(id);
                }
            }
        }

        /**
         * True as soon as any value of listA appears in listB; an empty listA gives false.
         */
        private boolean intersects(ArrayList<Integer> listA, ArrayList<Integer> listB) {
            boolean found = false;
            for (Integer number : listA) {
                for (Integer toFind : listB) {
                    if (number.intValue() == toFind.intValue()) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    break;
            }
            return found;
        }
    }

    // Repairs both lists; returns true when they are consistent afterwards
    public boolean update(int maxWidth, int maxHeight, boolean checkRandomAngle) {
        boolean consistent = false;
        try {
            // Order matters: in-group repeats are dropped before cross-group duplicates are
            // resolved, so each id can end up in one group per list.
            firstList.dedupeAll();
            secondList.dedupeAll();
            firstList.removeDuplicates();
            secondList.removeDuplicates();
            // The second list wins any id held by both lists.
            firstList.removeIds(secondList.getAllIds());
            firstList.removeIncorrectAll(neighbours);
            secondList.removeIncorrectAll(neighbours);
            // Runs after the removals so ids dropped by earlier steps return to the first list as
            // loose single pieces.
            firstList.addMissingItems(secondList, neighbours, checkRandomAngle);
            // Clears position and lock on every first-list group, including the ones just added;
            // angles are kept.
            firstList.resetAll();
            secondList.fitAll(maxWidth, maxHeight);
            secondList.sortLockedFirst();
            consistent = !(needsSanityCheck());
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
            consistent = false;
        }
        return consistent;
    }

    public boolean needsSanityCheck() {

        // Checks the total count first; 12 keys against 7 + 5 ids passes this test, and duplicates
        // and presence are checked next.
        int neighbourSize = neighbours.keySet().size();

        int firstListSize = firstList.getAllIds().size();
        int secondListSize =  secondList.getAllIds().size();
        if (neighbourSize != (firstListSize + secondListSize)) {
            AppUtils.logDebug ("PuzzleHistorySanityChecker", "sanity check needed, numbers don't match" + neighbourSize + " !=" + firstListSize + " + " + secondListSize);
            return true;
        }
        else if (firstList.hasDuplicates() || secondList.hasDuplicates()) {
            AppUtils.logDebug ("PuzzleHistorySanityChecker", "sanity check needed, list has duplicated items " + neighbourSize + " !=" + firstListSize + " + " + secondListSize);
            return true;
        }
        else if (!allItemsPresent()) {
            AppUtils.logDebug ("PuzzleHistorySanityChecker", "sanity check needed, some items are missing!");
            return true;
        }
        return false;
    }

    /**
     * Stops at the first map id found in neither list.
     */
    private boolean allItemsPresent() {
        ArrayList<Integer> firstIds = firstList.getAllIds();
        ArrayList<Integer> secondIds = secondList.getAllIds();
        boolean foundIt = true;
        Set<Integer> neighbourIds = neighbours.keySet();
        for (Integer neighbour : neighbourIds) {
            int id = neighbour.intValue();
            if (!firstIds.contains(id) && !secondIds.contains(id)) {
                AppUtils.logDebug("PuzzleHistorySanityChecker", "missing item id: " + id);
                foundIt = false;
                break;
            }
        }
        return foundIt;
    }
}
