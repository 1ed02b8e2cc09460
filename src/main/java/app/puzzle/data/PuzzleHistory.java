/*
 * Collects the history entries of one puzzle and keeps running totals of coins, stars and duration
 * alongside them. Entries arrive through recordEntry, which stamps the current time, or through
 * addEntry, which skips an entry already present with the same completion time and metadata. Both
 * methods ignore entries whose UUID differs from this history's, comparing without regard to case.
 * The totals change in the same step as the list. toJson and the JSON constructor persist both,
 * and the constructor takes the stored totals as written rather than summing the entries.
 */
package app.puzzle.data;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PuzzleHistory {
    private String puzzleUuid = "";
    private int totalCoins = 0;
    private int totalStars = 0;
    private long totalDuration = 0;
    /**
     * Created in every constructor, so it is never null after construction.
     */
    private List<HistoryEntry> historyItems;

    public List<HistoryEntry> getHistoryItems() {
        return historyItems;
    }

    public int getTotalCoins() {
        return totalCoins;
    }

    public int getTotalStars() {
        return totalStars;
    }

    public String getPuzzleUuid() {
        return puzzleUuid;
    }

    /**
     * This is the duplicate test used by addEntry. An entry matches when its completion time is
     * equal and its metadata is equal ignoring case. An entry for another puzzle is never reported
     * as contained.
     */
    private boolean containsEntry(HistoryEntry entry) {
        boolean found = false;
        if (puzzleUuid.equalsIgnoreCase(entry.getPuzzleUuid())) {
            List<HistoryEntry> items = getHistoryItems();

            for (HistoryEntry item : items) {
                if (item.getCompletedDateTime() == entry.getCompletedDateTime() &&
                        item.getMetadata().equalsIgnoreCase(entry.getMetadata())) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Builds a new entry stamped with the current time. Unlike addEntry it does not check for
     * duplicates, and a call for another UUID changes nothing.
     */
    public void recordEntry(String puzzleUuid, int coins, int stars, String metadata, int pieceCount, boolean isRotating, long durationSeconds) {
        if (this.puzzleUuid.equalsIgnoreCase(puzzleUuid)) {
            totalCoins += coins;
            totalStars += stars;
            totalDuration += durationSeconds;
            historyItems.add(new HistoryEntry(puzzleUuid, coins, stars, metadata, pieceCount, isRotating, durationSeconds, new Date().getTime()));
        }
    }

    /**
     * Stores the totals next to the entries so the JSON constructor can restore them without
     * recomputing. An exception during building leaves a partial object, which is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("puzzleUuid", puzzleUuid);
            json.put("totalCoins", totalCoins);
            json.put("totalStars", totalStars);
            json.put("totalDuration", totalDuration);

            JSONArray array = new JSONArray();

            List<HistoryEntry> items = getHistoryItems();

            for (HistoryEntry item : items) {
                JSONObject itemJson = item.toJson();

                if (itemJson != null) {
                    array.put(itemJson);
                }
            }

            json.put("historyItems", array);
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }

        return json;
    }

    /**
     * Example: a total of 10 coins plus an entry worth 5 gives 15. This happens only if the UUID
     * matches and containsEntry finds no entry with the same time and metadata.
     */
    public void addEntry(HistoryEntry entry) {
        if (this.puzzleUuid.equalsIgnoreCase(entry.getPuzzleUuid())) {
            if (!containsEntry(entry)) {
                totalCoins += entry.getCoins();
                totalStars += entry.getStars();
                totalDuration += entry.getDuration();
                historyItems.add(entry);
            }
        }
    }

    /**
     * Starts a history with one entry stamped now; the totals begin equal to that entry's values.
     */
    public PuzzleHistory(String puzzleUuid, int coins, int stars, String metadata, int pieceCount, boolean isRotating, long durationSeconds) {
        totalCoins = 0;
        totalStars = 0;
        totalDuration = 0;
        historyItems = new ArrayList<>();
        this.puzzleUuid = puzzleUuid;
        totalCoins = coins;
        totalStars = stars;
        totalDuration = durationSeconds;
        historyItems.add(new HistoryEntry(puzzleUuid, coins, stars, metadata, pieceCount, isRotating, durationSeconds, new Date().getTime()));
    }

    /**
     * Adopts the entry's UUID and values as the first entry without any check.
     */
    public PuzzleHistory(HistoryEntry entry) {
        totalCoins = 0;
        totalStars = 0;
        totalDuration = 0;
        historyItems = new ArrayList<>();
        puzzleUuid = entry.getPuzzleUuid();
        totalCoins = entry.getCoins();
        totalStars = entry.getStars();
        totalDuration = entry.getDuration();
        historyItems.add(entry);
    }

    /**
     * Totals are taken as stored, and entries are neither checked against the UUID nor summed.
     * Array elements that are not objects are skipped. An exception stops parsing but keeps the
     * entries read so far.
     */
    public PuzzleHistory(JSONObject json) {
        totalCoins = 0;
        totalStars = 0;
        totalDuration = 0;
        historyItems = new ArrayList<>();

        if (json != null) {
            try {
                puzzleUuid = json.optString("puzzleUuid", puzzleUuid);
                totalCoins = json.optInt("totalCoins", totalCoins);
                totalStars = json.optInt("totalStars", totalStars);
                totalDuration = json.optLong("totalDuration", totalDuration);

                if (json.has("historyItems")) {
                    JSONArray itemsJson = json.optJSONArray("historyItems");

                    if (itemsJson != null && itemsJson.length() > 0) {
                        for (int i = 0; i < itemsJson.length(); i++) {
                            if (itemsJson.get(i) instanceof JSONObject) {
                                HistoryEntry historyEntry = new HistoryEntry(itemsJson.getJSONObject(i));

                                historyItems.add(historyEntry);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                AppUtils.getExceptionMessage(ex);
            }
        }
    }
}
