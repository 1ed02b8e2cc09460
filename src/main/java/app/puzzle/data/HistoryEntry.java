/*
 * Holds one completed play of a puzzle: its coin and star counts, piece count, rotation flag,
 * metadata, duration in seconds, completion time in milliseconds, and a server timestamp that is
 * set after creation. An entry is built either from values at the moment of completion or from a
 * JSONObject written by toJson. Both paths use the same keys, so an entry survives a round trip.
 * Image locations are resolved on demand from the puzzle UUID. Bundled assets are checked first,
 * then the app's puzzle images directory, and thumbnails finally fall back to a remote URL.
 * Thumbnail results are cached in fields once found.
 */
package app.puzzle.data;

import android.content.Context;

import app.api.PuzzleApi;
import app.util.AppUtils;

import java.io.File;

import org.json.JSONObject;

public class HistoryEntry {
    private String puzzleUuid = "";
    private String metadata = "";
    private int coins = 0;
    private int stars = 0;
    private int pieceCount = 0;
    /**
     * Seconds, as the constructor parameter durationSeconds shows; getDurationMillis converts to
     * milliseconds.
     */
    private long duration = 0;
    /**
     * Milliseconds since the epoch; PuzzleHistory stamps it with Date.getTime() when it creates an
     * entry.
     */
    private long completedDateTime = 0;
    /**
     * Zero until setServerTimestamp is called; the values constructor always resets it to 0.
     */
    private long serverTimestamp = 0;
    private boolean rotating = false;
    /**
     * These two caches are filled lazily by the thumbnail getters. toJson does not write them, so
     * an entry restored from JSON resolves them again.
     */
    private String remoteThumbnailUrl = "";
    private String localThumbnailUrl = "";

    public int getCoins() {
        return coins;
    }

    public long getCompletedDateTime() {
        return completedDateTime;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Example: a duration of 90 seconds returns 90000.
     */
    public long getDurationMillis() {
        return duration * 1000;
    }

    private String getRemoteThumbnailUrl() {
        // The URL is built once and then cached, so a later change to PuzzleApi.imageBaseUrl does
        // not affect an entry that has already built its URL. Example: UUID abc gives the base
        // followed by thumbnails/abc.jpg.
        if (remoteThumbnailUrl == null || remoteThumbnailUrl.length() == 0) {
            String thumbnailBaseUrl = PuzzleApi.imageBaseUrl + "thumbnails/";
            remoteThumbnailUrl = thumbnailBaseUrl + getPuzzleUuid() + ".jpg";
        }

        return remoteThumbnailUrl;
    }

    /**
     * Writes the same keys the JSONObject constructor reads, leaving out the thumbnail fields. If
     * a put throws, the exception goes to AppUtils.getExceptionMessage and the partly filled
     * object is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("puzzleUuid", puzzleUuid);
            json.put("metadata", metadata);
            json.put("coins", coins);
            json.put("stars", stars);
            json.put("pieceCount", pieceCount);
            json.put("duration", duration);
            json.put("completedDateTime", completedDateTime);
            json.put("serverTimestamp", serverTimestamp);
            json.put("rotating", rotating);
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }

        return json;
    }

    public String getMetadata() {
        return metadata;
    }

    public int getPieceCount() {
        return pieceCount;
    }

    public boolean isRotating() {
        return rotating;
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    public long getStableId() {
        // Concatenates the UUID and the completion time and hashes that string, so the id always
        // lies in int range. Two entries with the same UUID and time get the same id.
        return (getPuzzleUuid() + String.valueOf(getCompletedDateTime())).hashCode();
    }

    public int getStars() {
        return stars;
    }

    public String getPuzzleUuid() {
        return puzzleUuid;
    }

    private String resolveLocalThumbnailUrl(Context context) {
        String thumbUrl = localThumbnailUrl;

        // The lookup runs only while nothing is cached and the UUID is non-empty. A miss leaves
        // the cache empty, so the next call searches again.
        if ((localThumbnailUrl == null || localThumbnailUrl.length() == 0) && getPuzzleUuid().length() > 0) {
            String assetPath = "assets/thumbnails/" + getPuzzleUuid() + ".jpg";

            if (AppUtils.assetOrFileExists(context, assetPath)) {
                localThumbnailUrl = assetPath.replace("assets/", "file:///android_asset/");
                thumbUrl = localThumbnailUrl;
            } else {
                String filePath = AppUtils.getPuzzleImagesPath(context) + "/" + getPuzzleUuid() + ".jpg";

                File file = new File(filePath);

                if (file.exists()) {
                    localThumbnailUrl = filePath;
                    thumbUrl = localThumbnailUrl;
                }
            }
        }

        // Returns the cached value, the path just found, or the earlier empty or null value when
        // neither location has the file.
        return thumbUrl;
    }

    /**
     * Prefers a local thumbnail and falls back to the remote URL built by getRemoteThumbnailUrl().
     */
    public String getThumbnailUrl(Context context) {
        // The remote URL is built, and cached, before the local lookup, even when the local result
        // ends up being used.
        String remoteUrl = getRemoteThumbnailUrl();

        String thumbUrl = resolveLocalThumbnailUrl(context);

        if (thumbUrl != null && thumbUrl.length() > 0) {
            return thumbUrl;
        } else {
            return remoteUrl;
        }
    }

    /**
     * Uses the same asset-then-file lookup as the thumbnail, but under puzzles/ and without
     * caching. Returns an empty string when the UUID is empty or no copy exists.
     */
    public String getPuzzleImageUrl(Context context) {
        String imageUrl = "";

        if (getPuzzleUuid().length() > 0) {
            String assetPath = "assets/puzzles/" + getPuzzleUuid() + ".jpg";

            if (AppUtils.assetOrFileExists(context, assetPath)) {
                imageUrl = assetPath.replace("assets/", "file:///android_asset/");
            } else {
                String filePath = AppUtils.getPuzzleImagesPath(context) + "/" + getPuzzleUuid() + ".jpg";

                File file = new File(filePath);

                if (file.exists()) {
                    imageUrl = filePath;
                }
            }
        }

        return imageUrl;
    }

    public void setServerTimestamp(long timestamp) {
        this.serverTimestamp = timestamp;
    }

    /**
     * The two time parameters use different units: seconds for the duration, milliseconds for the
     * completion time.
     */
    public HistoryEntry(String puzzleUuid, int coins, int stars, String metadata, int pieceCount, boolean isRotating, long durationSeconds, long timestampMillis) {
        this.puzzleUuid = puzzleUuid;
        this.metadata = metadata;
        this.coins = coins;
        this.stars = stars;
        this.pieceCount = pieceCount;
        this.duration = durationSeconds;
        this.completedDateTime = timestampMillis;
        this.serverTimestamp = 0;
        this.rotating = isRotating;
    }

    public HistoryEntry(JSONObject json) {
        // A null json leaves every field at its initializer, and any missing key also keeps the
        // initial value of its field.
        if (json != null) {
            try {
                puzzleUuid = json.optString("puzzleUuid", "");
                metadata = json.optString("metadata", metadata);
                coins = json.optInt("coins", coins);
                stars = json.optInt("stars", stars);
                pieceCount = json.optInt("pieceCount", pieceCount);
                duration = json.optLong("duration", duration);
                completedDateTime = json.optLong("completedDateTime", completedDateTime);
                serverTimestamp = json.optLong("serverTimestamp", serverTimestamp);
                rotating = json.optBoolean("rotating", rotating);
            } catch (Exception ex) {
                AppUtils.getExceptionMessage(ex);
            }
        }
    }
}
