/*
 * Keeps a player's completed-puzzle history as a list of PuzzleHistory groups, one group per
 * puzzle uuid (matched ignoring case), each holding HistoryEntry records. Entries arrive as raw
 * values through addRecord, as HistoryEntry objects through addPuzzle, or from JSON through the
 * constructor and mergeJson. Each of the entry-adding paths goes through findGroup, so a known
 * uuid extends its existing group. Entries whose server timestamp is zero are the ones
 * getPendingJson writes out, and mergeJson later stamps older entries with the server's timestamp.
 * The cached latestTimestamp is shared by getLatestTimestamp, getPendingJson and mergeJson, and
 * reset returns it to -1 along with clearing the groups.
 */
package app.puzzle.data;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompletedPuzzles {

    /**
     * -1 means not yet computed. getLatestTimestamp replaces it with the highest server timestamp
     * found, so the scan runs at most once until reset.
     */
    private long latestTimestamp = -1;
    private List<PuzzleHistory> groups;

    public CompletedPuzzles() {
        groups = new ArrayList<>();
    }

    /**
     * Records with coins or duration at or below zero, or a null or empty uuid, are dropped
     * silently. A known uuid appends to its existing group instead of creating a second one.
     */
    public void addRecord(String puzzleUuid,
                          int coins,
                          int stars,
                          String metadata,
                          int pieceCount,
                          boolean isRotating,
                          long durationSeconds) {
        try {
            if (coins > 0
                && durationSeconds > 0
                && puzzleUuid != null
                && puzzleUuid.length() > 0) {
                PuzzleHistory phr = findGroup(puzzleUuid);
                if (phr == null) {
                    groups.add(new PuzzleHistory(puzzleUuid, coins, stars, metadata, pieceCount, isRotating, durationSeconds));
                } else {
                    phr.recordEntry(puzzleUuid, coins, stars, metadata, pieceCount, isRotating, durationSeconds);
                }
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    public List<HistoryEntry> getSortedPuzzles() {
        List<HistoryEntry> sortedItems = new ArrayList<>();
        for (PuzzleHistory group : groups) {
            for(HistoryEntry item: group.getHistoryItems()) {
                // Entries without a positive duration are left out, the same rule addRecord
                // applies to new records.
                if (item.getDuration() > 0) {
                    sortedItems.add(item);
                }
            }
        }
        // Sorts newest first: the comparator returns 1 when o1 completed earlier, so completion
        // times 100, 300, 200 come out as 300, 200, 100. Comparing explicitly rather than
        // subtracting keeps long values from overflowing an int result.
        Collections.sort(sortedItems, new Comparator<HistoryEntry>() {
            @Override
            public int compare(HistoryEntry o1, HistoryEntry o2) {
                return (o1.getCompletedDateTime() < o2.getCompletedDateTime()
                        ? 1
                        : (o1.getCompletedDateTime() > o2.getCompletedDateTime()
                            ? -1
                            : 0));
            }
        });
        return sortedItems;
    }

    public JSONArray toJson() {
        JSONArray groupArray = new JSONArray();
        JSONObject json;
        try {
            for (PuzzleHistory group : groups) {
                json = group.toJson();
                if (json != null) {
                    groupArray.put(json);
                }
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
        return groupArray;
    }

    public long getLatestTimestamp() {
        // Computed only while the cache is -1. After that the cached value is returned until
        // getPendingJson or mergeJson raises it, or reset sets it back to -1.
        if (latestTimestamp == -1) {
            try {
                for (PuzzleHistory group : groups) {
                    for (HistoryEntry item : group.getHistoryItems()) {
                        if (item.getServerTimestamp() > latestTimestamp) {
                            latestTimestamp = item.getServerTimestamp();
                        }
                    }
                }
                // With no entries the maximum stays -1. Turning it into 0 keeps the scan from
                // repeating and gives callers a non-negative lower bound.
                latestTimestamp = latestTimestamp == -1 ? 0 : latestTimestamp;
            } catch (Exception e) {
                AppUtils.getExceptionMessage(e);
            }
        }
        return latestTimestamp;
    }

    public JSONArray getPendingJson() {
        JSONArray groupArray = new JSONArray();
        try {
            for (PuzzleHistory group : groups) {
                for(HistoryEntry entry: group.getHistoryItems()) {
                    // A server timestamp of 0 marks an entry the server has not confirmed, so only
                    // those entries are serialized. Confirmed entries instead raise the cached
                    // latest timestamp as a side effect.
                    if (entry.getServerTimestamp() == 0) {
                        JSONObject json = entry.toJson();
                        if (json != null) {
                            groupArray.put(json);
                        }
                    }
                    else if (entry.getServerTimestamp() > latestTimestamp) {
                        latestTimestamp = entry.getServerTimestamp();
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
        return groupArray;
    }

    public CompletedPuzzles(JSONObject obj) {
        groups =  new ArrayList<>();
        if (obj != null) {
            try {
                // Each object in the "completedPuzzles" array is read as a whole group. Non-object
                // elements are skipped, and a parse failure keeps the groups built before it.
                if (obj.has("completedPuzzles")) {
                    JSONArray groupArray = obj.optJSONArray("completedPuzzles");
                    if (groupArray != null
                            && groupArray.length() > 0) {
                        for (int i = 0; i < groupArray.length(); i++) {
                            if (groupArray.get(i) instanceof JSONObject) {
                                groups.add(new PuzzleHistory(groupArray.getJSONObject(i)));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.getExceptionMessage(e);
            }
        }
    }

    public void addPuzzle(HistoryEntry phi) {
        try {
            // The entry must carry a non-empty uuid. A null uuid throws inside the try, and the
            // entry is dropped after the exception is logged.
            if (phi != null && phi.getPuzzleUuid().length() > 0) {
                PuzzleHistory phr = findGroup(phi.getPuzzleUuid());
                if (phr == null) {
                    groups.add(new PuzzleHistory(phi));
                } else {
                    phr.addEntry(phi);
                }
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    private PuzzleHistory findGroup(String uuid) {
        if (uuid != null && uuid.length() > 0) {
            for (PuzzleHistory group : groups) {
                // Matching ignores case, so uuids that differ only in letter case share one group,
                // and the first match wins.
                if (group.getPuzzleUuid().equalsIgnoreCase(uuid)) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when nothing matches. Results follow the order of the
     * requested uuids, and a uuid listed twice yields its group twice.
     */
    private List<PuzzleHistory> findGroups(List<String> uuids) {
        List<PuzzleHistory> list = null;
        if (uuids != null && uuids.size() > 0) {
            for (String uuid : uuids) {
                if (uuid != null && uuid.length() > 0) {
                    for (PuzzleHistory group : groups) {
                        if (group.getPuzzleUuid().equalsIgnoreCase(uuid)) {
                            if (list == null) {
                                list = new ArrayList<>();
                            }
                            list.add(group);
                            break;
                        }
                    }
                }
            }
        }
        return list;
    }

    public PuzzleHistory getGroup(String uuid) {
        return findGroup(uuid);
    }

    public List<PuzzleHistory> getGroups(List<String> uuids) {
        return findGroups(uuids);
    }

    public List<HistoryEntry> getPuzzlesSince(long timeStamp) {
        List<HistoryEntry> items = new ArrayList<>();
        long now = (new Date()).getTime();
        // A negative or future timeStamp gives an empty list. Otherwise entries completed between
        // timeStamp and now, both inclusive, are returned, so entries dated after now are
        // excluded.
        if (timeStamp >= 0 && timeStamp <= now) {
            for (PuzzleHistory group : groups) {
                for(HistoryEntry item: group.getHistoryItems()) {
                    if (item.getCompletedDateTime() >= timeStamp
                            && item.getCompletedDateTime() <= now) {
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    public void mergeJson(JSONObject obj) {
        try {
            if (obj != null && obj.has("completedPuzzles")) {
                JSONArray groupArray = obj.optJSONArray("completedPuzzles");
                // Unlike the constructor, each element here is read as a single HistoryEntry, not
                // a group, and merged through addPuzzle so it joins its uuid's group.
                for (int i = 0; groupArray != null && i < groupArray.length(); i++) {
                    if (groupArray.get(i) instanceof JSONObject) {
                        addPuzzle(new HistoryEntry(groupArray.getJSONObject(i)));
                    }
                }
            }
            if (obj != null && obj.has("serverTimestamp")) {
                long serverTimestamp = obj.optLong("serverTimestamp", 0);
                // A positive server timestamp is copied onto every entry older than it, including
                // entries just merged, so they stop appearing in getPendingJson. The cache is
                // raised to match.
                if (serverTimestamp > 0) {
                    for (PuzzleHistory group : groups) {
                        for(HistoryEntry item: group.getHistoryItems()) {
                            if (item.getServerTimestamp() < serverTimestamp)
                                item.setServerTimestamp(serverTimestamp);
                        }
                    }
                    if (serverTimestamp > latestTimestamp)
                        latestTimestamp = serverTimestamp;
                }
            }
        }
        catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    public void reset() {
        // Back to -1 so the next getLatestTimestamp rescans the groups.
        latestTimestamp = -1;
        groups.clear();
    }
}
