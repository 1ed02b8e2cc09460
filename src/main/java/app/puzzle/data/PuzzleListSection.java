/*
 * Holds one section of a puzzle store list: its display settings, its visible StoreItems and the
 * pixel size at which each item tile is drawn. fromJson parses a section and computes tile sizes
 * from the list width it is given, while calculateItemDimen later recomputes them from the device
 * display and resources. isSameAs, updateFrom and upsertItem let a section received again be
 * merged into an existing one and report whether anything changed. toJson writes the same keys
 * fromJson reads, optionally cut off at displayLimit items.
 */
package app.puzzle.data;

import android.content.Context;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleListSection {
    /**
     * Section position, which also picks the default column count through defaultWeight.
     */
    private int index;
    private String uuid;
    private String title;
    private String titleImage;
    private boolean titleVisibility;
    private boolean visibility;
    /**
     * Number of item columns across the list width, before a tablet adds one more.
     */
    private int itemsWeight;
    private int displayLimit;
    /**
     * 0 means usage count plays no part in visibility; see isVisibleForUsage.
     */
    private int visibleAfterUsage;
    private List<StoreItem> items;
    private int itemWidth;
    private int itemHeight;

    /**
     * Used only by copyWith, which sets every field itself.
     */
    private PuzzleListSection() {
    }

    public static PuzzleListSection fromJson(JSONObject obj,
                                             int appsListWidth,
                                             int dividerSize,
                                             float maskRatio,
                                             boolean isTablet,
                                             int minHeight) {
        PuzzleListSection listSection = null;
        if (obj != null) {
            try {
                int index = obj.optInt("index", 0);
                // uuid and title are required. If either is missing, getString throws, the
                // exception is logged and null is returned.
                String uuid = obj.getString("uuid");
                String title = obj.getString("title");
                String titleImage = obj.optString("titleImage");
                boolean showTitle = obj.optBoolean("titleVisibility");
                boolean visibility = obj.optBoolean("visibility", true);
                int itemsWeight = obj.optInt("itemsWidthWeight", 2);
                int displayLimit = obj.optInt("displayLimit", 0);
                int visibleAfterUsage = obj.optInt("visibleAfterNumberOfUsage", 0);

                List<StoreItem> items = new ArrayList<>();
                JSONArray itemArray = obj.optJSONArray("items");
                if (itemArray != null) {
                    for (int i = 0; i < itemArray.length(); i++) {
                        // Null results and items that are not visible are dropped, so items holds
                        // only visible entries. A non-object element throws, and the whole section
                        // is lost as null.
                        StoreItem item = StoreItem.fromJson(itemArray.getJSONObject(i));
                        if (item != null && item.isVisible())
                            items.add(item);
                    }
                }
                listSection = new PuzzleListSection(index,
                        uuid,
                        title,
                        titleImage,
                        showTitle,
                        visibility,
                        itemsWeight,
                        displayLimit,
                        visibleAfterUsage,
                        appsListWidth,
                        dividerSize,
                        maskRatio,
                        items,
                        isTablet,
                        minHeight);
            } catch (Exception e) {
                AppUtils.getExceptionMessage(e);
            }
        }
        return listSection;
    }

    public int getIndex() {
        return index;
    }

    public List<StoreItem> getItems() {
        return items;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public int getItemsWeight() {
        return itemsWeight;
    }

    /**
     * Falls back to the hash of a fixed string when uuid is null, so every such section shares one
     * key. The int hash is widened to long.
     */
    public long hashKey() {
        return (getUuid() != null ? getUuid() : "NOT CORRECT").hashCode();
    }

    public String getTitle() {
        return title;
    }

    public String getTitleImage() {
        return titleImage;
    }

    public boolean isTitleVisible() {
        return titleVisibility;
    }

    public String getUuid() {
        return uuid;
    }

    public void sortItems() {
        if (items != null && items.size() > 0) {
            Collections.sort(items, new Comparator<StoreItem>() {
                @Override
                public int compare(StoreItem o1, StoreItem o2) {
                    // Ascending by item index, so items with indexes 3, 1, 2 end up as 1, 2, 3.
                    return o1.getIndex() - o2.getIndex();
                }
            });
        }
    }

    private PuzzleListSection(int _index,
                              String _uuid,
                              String _title,
                              String _titleImage,
                              boolean _titleVisibility,
                              boolean _visibility,
                              int _itemsWeight,
                              int _displayLimit,
                              int _visibleAfterUsage,
                              int appsListWidth,
                              int dividerSizeInPx,
                              float _maskRatio,
                              List<StoreItem> _items,
                              boolean isTablet,
                              int minHeight) {
        this.index = _index;
        this.uuid = _uuid;
        this.title = _title;
        this.titleImage = _titleImage;
        this.titleVisibility = _titleVisibility;
        this.visibility = _visibility;
        // The column count comes from defaultWeight of the index; for example, index 2 gives 3
        // columns.
        this.itemsWeight = defaultWeight(_index);
        this.displayLimit = _displayLimit;
        this.visibleAfterUsage = _visibleAfterUsage;
        this.items = _items;

        int widthFragments = itemsWeight;
        if (isTablet)
            widthFragments++;
        // The list width minus one divider per gap, counting both edges, is split evenly. For
        // example, width 1080, divider 10 and 3 columns on a phone give (1080 − 40) / 3 = 346.67,
        // rounded to 347. The height is the width times maskRatio.
        this.itemWidth = Math.round((float)(appsListWidth - (dividerSizeInPx * (widthFragments + 1))) / (float)widthFragments);
        this.itemHeight = Math.round(itemWidth * _maskRatio);

        // On phones, a tile taller than minHeight gets one more column to shrink it. In the same
        // example, 4 columns give (1080 − 50) / 4 = 257.5, rounded to 258. Tablets already got
        // their extra column above and are not adjusted here.
        if (itemHeight > minHeight && !isTablet) {
            widthFragments++;
            this.itemWidth = Math.round((float)(appsListWidth - (dividerSizeInPx * (widthFragments + 1))) / (float)widthFragments);
            this.itemHeight = Math.round(itemWidth * _maskRatio);
        }
    }

    public boolean isSameAs(PuzzleListSection section) {
        // Compares section settings only; items and tile sizes are ignored, and the string fields
        // are compared ignoring case.
        return index == section.index
                && uuid.equalsIgnoreCase(section.uuid)
                && title.equalsIgnoreCase(section.title)
                && titleImage.equalsIgnoreCase(section.titleImage)
                && titleVisibility == section.titleVisibility
                && visibility == section.visibility
                && itemsWeight == section.itemsWeight
                && displayLimit == section.displayLimit
                && visibleAfterUsage == section.visibleAfterUsage;
    }

    public static PuzzleListSection copyWith(PuzzleListSection sectionA,
                                             List<StoreItem> items) {
        // The copy keeps sectionA's tile sizes rather than recomputing them. It gets a new list
        // with sectionA's items followed by the given items, so later adds to the copy leave
        // sectionA's list alone.
        PuzzleListSection sectionB = new PuzzleListSection();

        sectionB.index = sectionA.index;
        sectionB.uuid = sectionA.getUuid();
        sectionB.title = sectionA.title;
        sectionB.titleImage = sectionA.titleImage;
        sectionB.titleVisibility = sectionA.titleVisibility;
        sectionB.visibility = sectionA.visibility;
        sectionB.itemsWeight = sectionA.itemsWeight;
        sectionB.displayLimit = sectionA.displayLimit;
        sectionB.itemWidth = sectionA.itemWidth;
        sectionB.itemHeight = sectionA.itemHeight;
        sectionB.visibleAfterUsage = sectionA.visibleAfterUsage;

        sectionB.items = new ArrayList<>();
        for (StoreItem i : sectionA.getItems()) {
            sectionB.items.add(i);
        }
        for (StoreItem i : items) {
            sectionB.items.add(i);
        }
        return sectionB;
    }

    public void refreshItems() {
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                // Each item drops its cached state through resetCaches.
                items.get(i).resetCaches();
            }
        }
    }

    public boolean updateFrom(PuzzleListSection section) {
        // Whether anything changed is judged before the fields are overwritten. Items and tile
        // sizes are not touched here.
        boolean isUpdated = !isSameAs(section);
        this.index = section.index;
        this.uuid = section.getUuid();
        this.title = section.title;
        this.titleImage = section.titleImage;
        this.titleVisibility = section.titleVisibility;
        this.visibility = section.visibility;
        this.itemsWeight = section.itemsWeight;
        this.displayLimit = section.displayLimit;
        this.visibleAfterUsage = section.visibleAfterUsage;
        return isUpdated;
    }

    public boolean isVisibleForUsage(int timesUsed) {
        // With no usage threshold, the visibility flag alone decides. Otherwise the section must
        // be visible and used strictly more times than the threshold, so a threshold of 3 shows it
        // from the fourth use on.
        return visibleAfterUsage == 0
                ? visibility
                : (visibility && timesUsed > visibleAfterUsage);
    }

    public void calculateItemDimen(Context context, int mask_height_min) {
        try {
            AppUtils.logDebug("PuzzleListSection",
                    "calcItemDimen (PRE)"
                    + " weight:" + itemsWeight
                    + " width:" + itemWidth
                    + " height:" + itemHeight
                    + " index:" + index);

            // A weight outside 2 to 5 falls back to the index default. The second check forces 5
            // if that default is also out of range.
            if (itemsWeight <= 1 || itemsWeight > 5)
                itemsWeight = defaultWeight(index);

            if (itemsWeight <= 1 || itemsWeight > 5)
                itemsWeight = 5;

            int widthFragments = itemsWeight;
            if (AppUtils.isTablet(context))
                widthFragments++;

            final int displayWidth = AppUtils.getDisplaySize(context)[0];
            int margins = (int)context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp);
            float maskRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);

            // Here each gap takes two item paddings instead of one divider. For example, display
            // width 1080, padding 8 and 4 columns give (1080 − 80) / 4 = 250.
            itemWidth = Math.round((float)(displayWidth - (margins * 2 * (widthFragments + 1))) / widthFragments);
            itemHeight = Math.round(itemWidth * maskRatio);

            // The width is checked against mask_height_min. A tile at or below it is widened to
            // the larger of 80 dp in pixels and that minimum, and its height is rescaled with the
            // same ratio.
            if (itemWidth <= mask_height_min) {
                AppUtils.logDebug("PuzzleListSection",
                        "calcItemDimen (MID)"
                        + " weight:" + itemsWeight
                        + " width:" + itemWidth
                        + " height:" + itemHeight
                        + " index:" + index);
                itemWidth = Math.max(AppUtils.dpToPx(context, 80), mask_height_min);
                itemHeight = Math.round(itemWidth * maskRatio);
            }

            AppUtils.logError("PuzzleListSection",
                    "calcItemDimen (POST)"
                    + " weight:" + itemsWeight
                    + " width:" + itemWidth
                    + " height:" + itemHeight
                    + " index:" + index);
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * An item with the same uuid (ignoring case) is replaced in place, keeping its position, and
     * counts as a change only if isSameAs finds a difference. An unknown item is inserted at
     * itemIndex, which must lie between 0 and the list size or add throws
     * IndexOutOfBoundsException; an insert always counts as a change.
     */
    public boolean upsertItem(int itemIndex, StoreItem item) {
        boolean found = false;
        boolean updated = false;
        for (int i = 0; i < items.size(); i++) {
            StoreItem src = items.get(i);
            if (src.getUuid().equalsIgnoreCase(item.getUuid())) {
                updated = !src.isSameAs(item);
                items.set(i, item);
                found = true;
                break;
            }
        }
        if (!found) {
            items.add(itemIndex, item);
            updated = true;
        }
        return updated;
    }

    public JSONObject toJson(boolean enableLimit) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("index", index);
            json.put("uuid", uuid);
            json.put("title", title);
            json.put("titleImage", titleImage);
            json.put("titleVisibility", titleVisibility);
            json.put("visibility", visibility);
            json.put("itemsWidthWeight", itemsWeight);
            json.put("displayLimit", displayLimit);
            json.put("visibleAfterNumberOfUsage", visibleAfterUsage);

            JSONArray array = new JSONArray();
            JSONObject itemJson;
            for (int i = 0; i < items.size(); i++) {
                itemJson = items.get(i).toJson();
                // Items whose JSON is null are skipped and do not count toward the limit.
                if (itemJson != null) {
                    array.put(itemJson);
                }
                // The limit applies only when enableLimit is set and displayLimit is positive. A
                // displayLimit of 5 stops after the fifth item is written, and 0 means no limit.
                if (enableLimit &&
                    displayLimit > 0 &&
                       array.length() >= displayLimit) {
                   break;
                }
            }
            json.put("items", array);

        } catch (Exception e) {
            // Any failure returns null rather than a partly filled object.
            json = null;
            AppUtils.getExceptionMessage(e);
        }
        return json;
    }

    /**
     * Maps a section index to a column count: index 1 gives 2, index 2 gives 3, indexes 4 and 6 to
     * 9 give 4, and every other index, including 0, 3 and 5, gives 5.
     */
    private int defaultWeight(int index) {
        switch (index) {
            case 1: return 2;
            case 2: return 3;
            case 4:
            case 6:
            case 7:
            case 8:
            case 9: return 4;
        }
        return 5;
    }
}
