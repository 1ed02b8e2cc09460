/*
 * Builds and keeps the list of puzzle sections shown to the user, with layout sizes taken from the
 * current screen. On construction it measures the layout and then loads a list JSON. On devices
 * flagged by AppUtils.isProblematicDevice, a plain debug list from assets is used when present.
 * Otherwise it takes the encrypted saved copy, merged with the bundled default when the bundled
 * version is newer, or else the bundled default itself. Sections are parsed, filtered by the
 * stored app usage counter and sorted by index. syncAll later refreshes section headers and then
 * history items from the server, updates the in-memory sections, writes them back encrypted and
 * reports per-section changes through a ResultCallback.
 */
package app.puzzle.data;

import android.content.Context;

import app.api.PuzzleApi;
import app.util.AppUtils;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleListManager {
    /**
     * Key given to AppUtils.encryptText and decryptText for both the saved list and the bundled
     * default list.
     */
    private final static String PUZZLE_LIST_PASSWORD = "YOUR_PUZZLE_LIST_KEY";

    private Context context;
    /**
     * Path of the encrypted saved list, set in the constructor under the puzzle list data
     * directory.
     */
    private String listFilePath = "";
    private String defaultListPath = "assets/lists/DefaultPuzzleList.json";
    private String debugListPath = "assets/lists/DebugPuzzleList.json";
    /**
     * version is sent to the server when asking for newer section headers. lastUpdateTime is sent
     * when asking for section items changed after it.
     */
    private int version = 0;
    private long lastUpdateTime = 0;
    /**
     * Set at construction and reset at the start of each header fetch.
     */
    private long loadTime = 0;
    /**
     * Fallback base URLs, replaced by the values in the loaded list or in a server reply.
     */
    private String httpBaseUrl = "http://api.sample-host.example/";
    private String imageBaseUrl = "https://s3-eu-west-1.amazonaws.com/sample-images/";
    /**
     * These layout inputs come from computeLayout and are passed to every
     * PuzzleListSection.fromJson call.
     */
    private int screenWidth;
    private int sectionHeight;
    private int itemPadding;
    private float maskAspectRatio;
    private boolean tablet;
    /**
     * Read once from preferences in the constructor and used for every isVisibleForUsage check.
     */
    private int appUsageCounter;
    /**
     * Kept sorted by section index after loading and after each server refresh.
     */
    private ArrayList<PuzzleListSection> sections;
    /**
     * Returns null unless the file exists, holds text, decrypts (when encryptedFile is set) to
     * non-empty text, parses as JSON and has a sections array with more than five entries. A
     * missing sections key throws, is caught, and also gives null.
     */
    private JSONObject loadListFile(String filePath, boolean encryptedFile) {
        JSONObject json = null;

        try {
            if (AppUtils.assetOrFileExists(context, filePath)) {
                String fileJson = AppUtils.readAssetText(context, filePath);

                if (fileJson != null && fileJson.length() > 0) {
                    String plainText = encryptedFile ? AppUtils.decryptText(PUZZLE_LIST_PASSWORD, fileJson) : fileJson;

                    if (plainText != null && plainText.length() > 0) {
                        JSONObject jsonObject = new JSONObject(plainText);

                        // Six or more sections make the list valid; five or fewer reject the whole
                        // file.
                        if (jsonObject.getJSONArray("sections") != null && jsonObject.getJSONArray("sections").length() > 5) {
                            AppUtils.logInfo("MainPuzzleList", "we have a valid list");

                            json = jsonObject;
                        } else {
                            AppUtils.logError("MainPuzzleList", "we have an invalid list!!");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }

        return json;
    }

    private void computeLayout() {
        int[] displaySize = AppUtils.getDisplaySize(context);
        screenWidth = displaySize[0];
        itemPadding = (int) context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp);
        maskAspectRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);
        tablet = AppUtils.isTablet(context);
        int titleBarHeight = tablet ? (int) context.getResources().getDimension(R.dimen.title_bar_custom_button_height_dp_tablet) : (int) context.getResources().getDimension(R.dimen.title_bar_custom_button_height_dp_phone);
        // Example: a 1920-pixel-high display with a 120-pixel title bar gives sectionHeight (1920
        // - 120) * 0.65 = 1170.
        sectionHeight = (int) ((displaySize[1] - titleBarHeight) * 0.65);
        // The padding is doubled after the dimension is read, so 8 becomes 16.
        itemPadding = (int) (itemPadding * 2.0);
    }

    private void sortSections() {
        if (sections.size() > 0) {
            // Sorts ascending by getIndex. Sorting in place reorders the same list that
            // getSections returns.
            Collections.sort(sections, new Comparator<PuzzleListSection>() {
                @Override
                public int compare(PuzzleListSection obj1, PuzzleListSection obj2) {
                    return obj1.getIndex() - obj2.getIndex();
                }
            });
        }
    }

    /**
     * Returns null when the bundled list cannot be read, is not newer than the saved one, or lacks
     * a required key. The caller then keeps the saved list unchanged.
     */
    private JSONObject mergeLists(JSONObject currentJson) {
        JSONObject json = null;

        try {
            JSONObject assetJson = loadListFile(defaultListPath, true);

            if (assetJson != null) {
                int oldVersion = currentJson.getInt("version");
                int newVersion = assetJson.getInt("version");

                if (newVersion > oldVersion) {
                    AppUtils.logInfo("MainPuzzleList", "updateCurrentList -> old:" + oldVersion + " new:" + newVersion);

                    JSONObject newJson = new JSONObject();

                    newJson.put("version", assetJson.getInt("version"));
                    newJson.put("httpBaseUrl", assetJson.getString("httpBaseUrl"));
                    newJson.put("imageBaseUrl", assetJson.getString("imageBaseUrl"));
                    // Keeps the later of the two stored update times.
                    newJson.put("lastUpdateTime", Math.max(currentJson.getLong("lastUpdateTime"), assetJson.getLong("lastUpdateTime")));

                    JSONArray currentSections = currentJson.getJSONArray("sections");
                    JSONArray newSections = assetJson.getJSONArray("sections");
                    JSONArray sectionsJson = new JSONArray();

                    // Saved sections with an index below 10 are kept, with title, title image,
                    // title visibility, width weight and display limit copied from the bundled
                    // section of the same index; their other fields stay as saved. Saved sections
                    // at index 10 or above are dropped.
                    for (int s = 0; s < currentSections.length(); s++) {
                        JSONObject sectionJson = (JSONObject) currentSections.get(s);
                        int sectionIndex = sectionJson.getInt("index");

                        if (sectionIndex < 10) {
                            for (int ns = 0; ns < newSections.length(); ns++) {
                                JSONObject newSectionJson = (JSONObject) newSections.get(ns);
                                int newSectionIndex = newSectionJson.getInt("index");

                                if (newSectionIndex == sectionIndex) {
                                    String title = newSectionJson.getString("title");
                                    String titleImage = newSectionJson.getString("titleImage");
                                    boolean titleVisibility = newSectionJson.getBoolean("titleVisibility");
                                    int itemsWidthWeight = newSectionJson.getInt("itemsWidthWeight");
                                    int displayLimit = newSectionJson.getInt("displayLimit");

                                    sectionJson.put("title", title);
                                    sectionJson.put("titleImage", titleImage);
                                    sectionJson.put("titleVisibility", titleVisibility);
                                    sectionJson.put("itemsWidthWeight", itemsWidthWeight);
                                    sectionJson.put("displayLimit", displayLimit);

                                    break;
                                }
                            }

                            sectionsJson.put(sectionJson);
                        }
                    }

                    // Every bundled section at index 10 or above is appended, while bundled
                    // sections below 10 with no saved match are not added. Example: saved indexes
                    // 1, 2, 12 and bundled 1, 3, 11 give 1 (refreshed), 2, 11.
                    for (int n = 0; n < newSections.length(); n++) {
                        JSONObject sectionJson = (JSONObject) newSections.get(n);
                        int sectionIndex = sectionJson.getInt("index");

                        if (sectionIndex >= 10) {
                            sectionsJson.put(sectionJson);
                        }
                    }

                    newJson.put("sections", sectionsJson);

                    json = newJson;
                }
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }

        return json;
    }

    /**
     * Serializes each section with toJson(true); sections that return null are left out.
     */
    private JSONArray sectionsToJson() {
        JSONArray json = new JSONArray();

        for (int s = 0; s < sections.size(); s++) {
            JSONObject sectionJson = sections.get(s).toJson(true);

            if (sectionJson != null) {
                json.put(sectionJson);
            }
        }

        return json;
    }

    /**
     * Writes the same top-level keys that loadSections reads back.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("version", version);
        json.put("lastUpdateTime", lastUpdateTime);
        json.put("httpBaseUrl", httpBaseUrl);
        json.put("imageBaseUrl", imageBaseUrl);
        json.put("sections", sectionsToJson());

        return json;
    }

    /**
     * Encrypts the serialized list and overwrites listFilePath. Returns false if serializing or
     * writing throws.
     */
    private boolean saveCurrentList() {
        boolean saved = false;

        try {
            JSONObject json = toJson();

            if (json != null) {
                String jsonStr = json.toString();
                AppUtils.writeTextFile(listFilePath, AppUtils.encryptText(PUZZLE_LIST_PASSWORD, jsonStr));

                saved = true;
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }

        return saved;
    }

    /**
     * The saved file is deleted first, so if the bundled list cannot be read no saved list
     * remains. A successful read is stored encrypted as the new saved copy.
     */
    private JSONObject loadDefaultList() {
        JSONObject json = null;

        try {
            AppUtils.deleteRecursively(listFilePath);

            json = loadListFile(defaultListPath, true);

            if (json != null) {
                AppUtils.writeTextFile(listFilePath, AppUtils.encryptText(PUZZLE_LIST_PASSWORD, json.toString()));
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }

        return json;
    }

    /**
     * The debug asset is read unencrypted but written back encrypted over the saved list. The
     * saved list is replaced only when the debug list parsed.
     */
    private JSONObject loadDebugList() {
        JSONObject json = null;

        try {
            json = loadListFile(debugListPath, false);

            if (json != null) {
                AppUtils.deleteRecursively(listFilePath);
                AppUtils.writeTextFile(listFilePath, AppUtils.encryptText(PUZZLE_LIST_PASSWORD, json.toString()));
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }

        return json;
    }

    private JSONObject loadCurrentList() {
        if (AppUtils.isProblematicDevice()) {
            if (AppUtils.assetOrFileExists(context, debugListPath)) {
                // Debug list
                JSONObject debugJson = loadDebugList();

                if (debugJson != null) {
                    // Load the debug list without merging etc
                    return debugJson;
                }
            }
        }

        // A saved list is used as it is unless mergeLists returns a newer combined list. The
        // merged result is not written to disk here; it lives in memory until saveCurrentList
        // runs.
        JSONObject json = loadListFile(listFilePath, true);

        if (json != null) {
            // Merge the list
            JSONObject merged = mergeLists(json);

            if (merged != null) {
                json = merged;
            }
        } else {
            // With no readable saved list, falls back to the bundled default, which may itself be
            // null.
            json = loadDefaultList();
        }

        return json;
    }

    /**
     * Appends to sections without clearing them and is called only from the constructor. Header
     * values keep their current values when keys are missing. Sections that fail to parse, or are
     * hidden at the current usage count, are skipped.
     */
    private void loadSections() {
        try {
            JSONObject json = loadCurrentList();

            if (json != null) {
                version = json.optInt("version", version);
                lastUpdateTime = json.optLong("lastUpdateTime", lastUpdateTime);
                httpBaseUrl = json.optString("httpBaseUrl", httpBaseUrl);
                imageBaseUrl = json.optString("imageBaseUrl", imageBaseUrl);

                JSONArray sectionsJson = json.getJSONArray("sections");

                if (sectionsJson != null) {
                    for (int s = 0; s < sectionsJson.length(); s++) {
                        PuzzleListSection puzzleListSection = PuzzleListSection.fromJson(
                                sectionsJson.getJSONObject(s),
                                screenWidth,
                                itemPadding,
                                maskAspectRatio,
                                tablet,
                                sectionHeight);

                        if (puzzleListSection != null && puzzleListSection.isVisibleForUsage(appUsageCounter)) {
                            // Items are sorted inside each section before the sections themselves
                            // are sorted.
                            puzzleListSection.sortItems();

                            sections.add(puzzleListSection);
                        }
                    }

                    sortSections();
                }
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
    }

    /**
     * Internal result of fetchSectionsFromServer; onFailure carries no reason.
     */
    private interface SectionsCallback {
        void onSuccess(int version, String httpBaseUrl, String imageBaseUrl, ArrayList<PuzzleListSection> sections);

        void onFailure();
    }

    /**
     * Internal result of fetchHistoryUpdates: items grouped by section UUID, plus the newest
     * update time seen.
     */
    private interface HistoryCallback {
        void onSuccess(HashMap<String, ArrayList<StoreItem>> historyBySection, long lastUpdateTime);

        void onFailure();
    }

    /**
     * The order matters: appUsageCounter and listFilePath must be set and computeLayout must run
     * before loadSections, which uses all of them.
     */
    public PuzzleListManager(Context context) {
        this.context = context;
        this.version = 0;
        this.lastUpdateTime = 0;
        this.sections = new ArrayList<>();

        loadTime = new Date().getTime();

        appUsageCounter = PreferenceStore.getInstance(this.context).getInt("appUsageCounter", 0);

        listFilePath = AppUtils.getPuzzleListDataPath(this.context) + "/PuzzleList.data";

        computeLayout();
        loadSections();
    }

    public String getImageBaseUrl() {
        return imageBaseUrl;
    }

    public int getVersion() {
        return version;
    }

    public ArrayList<PuzzleListSection> getSections() {
        return sections;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public long getLoadTime() {
        return loadTime;
    }

    /**
     * Clears cached paths on every item with this UUID in all sections, matching without regard to
     * case.
     */
    public void refreshPuzzle(String puzzleUuid) {
        for (int s = 0; s < sections.size(); s++) {
            for (int i = 0; i < sections.get(s).getItems().size(); i++) {
                if (sections.get(s).getItems().get(i).getUuid().equalsIgnoreCase(puzzleUuid)) {
                    sections.get(s).getItems().get(i).clearCachedPaths();
                }
            }
        }
    }

    /**
     * Asks for section items changed since lastUpdateTime. It reports onFailure for a null or
     * empty reply, a reply with no usable items, an API error or any exception.
     */
    private void fetchHistoryUpdates(long lastUpdateTime, HistoryCallback completionCallback) {
        try {
            PuzzleApi.getPuzzleSectionDetails(lastUpdateTime, new PuzzleApi.ArrayCallback() {
                @Override
                public void onSuccess(JSONArray json) {
                    try {
                        if (json != null) {
                            if (json.length() > 0) {
                                // Starts from the stored time, and an item without updated counts
                                // as that time, so the result never drops below it. Example: a
                                // stored 100 and items updated at 150 and 120 give 150.
                                long newLastUpdateTime = PuzzleListManager.this.lastUpdateTime;
                                HashMap<String, ArrayList<StoreItem>> historyBySection = new HashMap<>();

                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject item = json.getJSONObject(i);

                                    if (item != null) {
                                        String sectionUuid = item.optString("sectionId", "");
                                        long updateTime = item.optLong("updated", PuzzleListManager.this.lastUpdateTime);

                                        // Items without a sectionId are skipped and do not move
                                        // the update time. Items with one move it even when
                                        // StoreItem.fromJson returns null.
                                        if (sectionUuid.length() > 0) {
                                            newLastUpdateTime = Math.max(updateTime, newLastUpdateTime);

                                            StoreItem storeItem = StoreItem.fromJson(item);

                                            if (storeItem != null) {
                                                if (!historyBySection.containsKey(sectionUuid)) {
                                                    historyBySection.put(sectionUuid, new ArrayList<StoreItem>());
                                                }

                                                historyBySection.get(sectionUuid).add(storeItem);
                                            }
                                        }
                                    }
                                }

                                if (historyBySection.size() > 0) {
                                    if (completionCallback != null) {
                                        completionCallback.onSuccess(historyBySection, newLastUpdateTime);
                                    }
                                } else {
                                    if (completionCallback != null) {
                                        completionCallback.onFailure();
                                    }
                                }
                            } else {
                                if (completionCallback != null) {
                                    completionCallback.onFailure();
                                }
                            }
                        } else {
                            if (completionCallback != null) {
                                completionCallback.onFailure();
                            }
                        }
                    } catch (Exception ex) {
                        if (completionCallback != null) {
                            completionCallback.onFailure();
                        }

                        AppUtils.logInfo("MainPuzzleList", ex.getMessage());
                    }
                }

                @Override
                public void onError(Exception error) {
                    if (completionCallback != null) {
                        completionCallback.onFailure();
                    }
                }
            });
        } catch (Exception ex) {
            if (completionCallback != null) {
                completionCallback.onFailure();
            }

            AppUtils.logInfo("MainPuzzleList", ex.getMessage());
        }
    }

    /**
     * On success, the new update time is stored and the list is saved even if no item matched a
     * section. Each section whose upsertItem call reports a change is marked UPDATED, and items
     * for sections not in the list are dropped.
     */
    private void syncHistory(ResultCallback completionCallback) {
        fetchHistoryUpdates(getLastUpdateTime(), new HistoryCallback() {
            @Override
            public void onSuccess(HashMap<String, ArrayList<StoreItem>> historyBySection, long lastUpdateTime) {
                PuzzleListManager.this.lastUpdateTime = lastUpdateTime;

                HashMap<String, String> updates = new HashMap<String, String>();

                for (PuzzleListSection section : sections) {
                    if (historyBySection.containsKey(section.getUuid())) {
                        for (StoreItem item : historyBySection.get(section.getUuid())) {
                            if (section.upsertItem(0, item)) {
                                updates.put(section.getUuid(), "UPDATED");
                            }
                        }
                    }
                }

                saveCurrentList();

                if (completionCallback != null) {
                    completionCallback.onResult(true, updates);
                }
            }

            @Override
            public void onFailure() {
                if (completionCallback != null) {
                    completionCallback.onResult(false, null);
                }
            }
        });
    }

    /**
     * Applies server section headers to the in-memory list. Base URLs change only when the server
     * sent non-empty values.
     */
    private void refreshFromServer(ResultCallback completionCallback) {
        final PuzzleListManager self = this;

        fetchSectionsFromServer(getVersion(), new SectionsCallback() {
            @Override
            public void onSuccess(int version, String httpBaseUrl, String imageBaseUrl, ArrayList<PuzzleListSection> sections) {
                self.version = version;
                self.httpBaseUrl = (httpBaseUrl != null && httpBaseUrl.length() > 0) ? httpBaseUrl : self.httpBaseUrl;
                self.imageBaseUrl = (imageBaseUrl != null && imageBaseUrl.length() > 0) ? imageBaseUrl : self.imageBaseUrl;

                HashMap<String, String> updates = new HashMap<String, String>();

                for (PuzzleListSection newSection : sections) {
                    boolean found = false;

                    for (PuzzleListSection section : self.sections) {
                        if (newSection.getUuid().equalsIgnoreCase(section.getUuid())) {
                            // Visibility is compared before updateFrom changes the existing
                            // section. Visible to hidden reports DELETED, hidden to visible
                            // reports ADDED, and otherwise UPDATED; nothing is reported when
                            // updateFrom returns false. A section that becomes hidden stays in the
                            // list.
                            boolean oldVisibility = section.isVisibleForUsage(self.appUsageCounter);
                            boolean newVisibility = newSection.isVisibleForUsage(self.appUsageCounter);

                            if (section.updateFrom(newSection)) {
                                if (oldVisibility != newVisibility) {
                                    if (oldVisibility) {
                                        updates.put(newSection.getUuid(), "DELETED");
                                    } else {
                                        updates.put(newSection.getUuid(), "ADDED");
                                    }
                                } else {
                                    updates.put(newSection.getUuid(), "UPDATED");
                                }
                            }

                            found = true;

                            break;
                        }
                    }

                    // A section new to the list is appended and reported as ADDED without a
                    // visibility check. Sections absent from the reply are left unchanged.
                    if (!found) {
                        self.sections.add(newSection);

                        updates.put(newSection.getUuid(), "ADDED");
                    }
                }

                // Sorting before saving makes the stored order match index order.
                self.sortSections();

                self.saveCurrentList();

                if (completionCallback != null) {
                    completionCallback.onResult(true, updates);
                }
            }

            @Override
            public void onFailure() {
                if (completionCallback != null) {
                    completionCallback.onResult(false, null);
                }
            }
        });
    }

    public String getHttpBaseUrl() {
        return httpBaseUrl;
    }

    /**
     * Sends the current version. Success needs a positive version, a sections array and at least
     * one section that parses.
     */
    private void fetchSectionsFromServer(int version, SectionsCallback completionCallback) {
        try {
            loadTime = new Date().getTime();

            PuzzleApi.getPuzzleSectionHeaders(version, new PuzzleApi.ObjectCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    try {
                        if (json != null) {
                            int version = json.optInt("version", 0);
                            // Missing base URLs fall back to the current ones; refreshFromServer
                            // also ignores empty strings.
                            String httpBaseUrl = json.optString("httpBaseUrl", PuzzleListManager.this.httpBaseUrl);
                            String imageBaseUrl = json.optString("imageBaseUrl", PuzzleListManager.this.imageBaseUrl);
                            JSONArray sectionsJson = json.optJSONArray("sections");

                            if (version > 0 && sectionsJson != null) {
                                ArrayList<PuzzleListSection> updatedSections = new ArrayList<>();

                                for (int i = 0; i < sectionsJson.length(); i++) {
                                    PuzzleListSection section = PuzzleListSection.fromJson(sectionsJson.getJSONObject(i),
                                            screenWidth,
                                            itemPadding,
                                            maskAspectRatio,
                                            tablet,
                                            sectionHeight);

                                    if (section != null) {
                                        updatedSections.add(section);
                                    }
                                }

                                if (updatedSections.size() > 0) {
                                    if (completionCallback != null) {
                                        completionCallback.onSuccess(version, httpBaseUrl, imageBaseUrl, updatedSections);
                                    }
                                } else {
                                    if (completionCallback != null) {
                                        completionCallback.onFailure();
                                    }
                                }
                            } else {
                                if (completionCallback != null) {
                                    completionCallback.onFailure();
                                }
                            }
                        } else {
                            if (completionCallback != null) {
                                completionCallback.onFailure();
                            }
                        }
                    } catch (Exception ex) {
                        if (completionCallback != null) {
                            completionCallback.onFailure();
                        }

                        AppUtils.logInfo("MainPuzzleList", ex.getMessage());
                    }
                }

                @Override
                public void onError(Exception error) {
                    if (completionCallback != null) {
                        completionCallback.onFailure();
                    }
                }
            });
        } catch (Exception ex) {
            if (completionCallback != null) {
                completionCallback.onFailure();
            }

            AppUtils.logInfo("MainPuzzleList", ex.getMessage());
        }
    }

    /**
     * updates maps a section UUID to ADDED, UPDATED or DELETED, and is null when success is false.
     */
    public interface ResultCallback {
        void onResult(boolean success, HashMap<String, String> updates);
    }

    /**
     * Runs the header refresh first and the history sync second, so history items can land in
     * sections the refresh has just added.
     */
    public void syncAll(ResultCallback completionCallback) {
        refreshFromServer(new ResultCallback() {
            @Override
            public void onResult(boolean success, HashMap<String, String> sections) {
                if (success) {
                    // When the refresh changed sections, both results are combined for each
                    // section now in the list, with the refresh status winning. Example: a section
                    // ADDED by the refresh and updated by history reports ADDED.
                    if (sections.size() > 0) {
                        syncHistory(new ResultCallback() {
                            @Override
                            public void onResult(boolean success1, HashMap<String, String> sections1) {
                                if (success1) {
                                    HashMap<String, String> updatedSections = new HashMap<>();

                                    for (int s = 0; s < PuzzleListManager.this.sections.size(); s++) {
                                        String sectionUuid = PuzzleListManager.this.sections.get(s).getUuid();

                                        if (sections.containsKey(sectionUuid)) {
                                            updatedSections.put(sectionUuid, sections.get(sectionUuid));
                                        } else if (sections1.containsKey(sectionUuid)) {
                                            updatedSections.put(sectionUuid, sections1.get(sectionUuid));
                                        }
                                    }

                                    if (completionCallback != null) {
                                        completionCallback.onResult(true, updatedSections);
                                    }
                                } else {
                                    if (completionCallback != null) {
                                        // A failed history sync still reports success, carrying
                                        // only the refresh changes.
                                        completionCallback.onResult(true, sections);
                                    }
                                }
                            }
                        });
                    } else {
                        // With no refresh changes, or after a failed refresh, the history result
                        // is passed through unchanged, so overall success then depends only on
                        // history.
                        syncHistory(completionCallback);
                    }
                } else {
                    syncHistory(completionCallback);
                }
            }
        });
    }
}
