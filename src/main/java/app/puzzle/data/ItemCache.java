/*
 * Keeps one store's items in memory, read once in the constructor from an encrypted JSON array
 * file named after the store id. Adding, removing and clearing change only the in-memory list
 * until save() writes the whole list back, encrypted the same way. Every uuid comparison ignores
 * case.
 */
package app.puzzle.data;

import android.content.Context;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * A saved list of store items, one per store id, kept encrypted in the user data folder like the
 * user's progress.
 */
public class ItemCache {

    private final Context context;
    private final String storeId;
    private final String filePath;
    private final ArrayList<StoreItem> items = new ArrayList<>();

    public ItemCache(Context context, String storeId) {
        this.context = context;
        this.storeId = storeId;
        // A store id of "shop" gives the file shop.data in the user data folder.
        this.filePath = AppUtils.getPuzzleUserDataPath(context) + "/" + storeId + ".data";
        // A missing file, unreadable text or a bad entry leaves the list empty, or holding the
        // entries read before the error; the constructor never throws.
        load();
    }

    private void load() {
        try {
            if (AppUtils.assetOrFileExists(context, filePath)) {
                // The store id is the key for both decrypting here and encrypting in save().
                String text = AppUtils.decryptText(storeId, AppUtils.readAssetText(context, filePath));
                if (text != null && text.length() > 0) {
                    JSONArray array = new JSONArray(text);
                    for (int i = 0; i < array.length(); i++) {
                        StoreItem item = StoreItem.fromJson(array.getJSONObject(i));
                        // Entries that StoreItem.fromJson turns into null are skipped.
                        if (item != null) items.add(item);
                    }
                }
            }
        } catch (Exception exp) {
            AppUtils.logInfo("ItemCache", exp.getMessage());
        }
    }

    public boolean save() {
        try {
            JSONArray array = new JSONArray();
            for (StoreItem item : items) array.put(item.toJson());
            // Rewrites the whole file; on any error false is returned and the in-memory list is
            // unchanged.
            AppUtils.writeTextFile(filePath, AppUtils.encryptText(storeId, array.toString()));
            return true;
        } catch (Exception exp) {
            AppUtils.logInfo("ItemCache", exp.getMessage());
            return false;
        }
    }

    public ArrayList<StoreItem> getAllItems() {
        // The live list, not a copy: changes made through it are written by the next save().
        return items;
    }

    /** The items with this uuid and, with includeSubItems, the packages holding a sub-item with it. */
    public List<StoreItem> getItemsFor(String uuid, boolean includeSubItems) {
        List<StoreItem> found = new ArrayList<>();
        for (StoreItem item : items) {
            if (matches(item, uuid, includeSubItems)) found.add(item);
        }
        return found;
    }

    private static boolean matches(StoreItem item, String uuid, boolean includeSubItems) {
        if (item.getUuid().equalsIgnoreCase(uuid)) return true;
        // Only one level of sub-items is searched.
        if (includeSubItems && item.getSubItems() != null) {
            for (StoreItem subItem : item.getSubItems()) {
                if (subItem.getUuid().equalsIgnoreCase(uuid)) return true;
            }
        }
        return false;
    }

    /** Adds the item; with replace, the entries of the same uuid go first. */
    public void addItem(StoreItem item, boolean replace) {
        // With replace, all entries of the same uuid are removed first, so afterwards exactly one
        // entry has it.
        if (replace) removeById(item.getUuid(), true);
        items.add(item);
    }

    public boolean removeById(String uuid, boolean all) {
        boolean removed = false;
        // Removing through the iterator allows deleting while walking the list; without all, the
        // first match ends the loop.
        for (Iterator<StoreItem> it = items.iterator(); it.hasNext(); ) {
            if (it.next().getUuid().equalsIgnoreCase(uuid)) {
                it.remove();
                removed = true;
                if (!all) break;
            }
        }
        return removed;
    }

    /** Removes the entries of this uuid saved with this cut (ignoring case) and rotation. */
    public boolean removeMatching(String uuid, String cut, boolean rotation, boolean removeAll) {
        boolean removed = false;
        for (Iterator<StoreItem> it = items.iterator(); it.hasNext(); ) {
            StoreItem item = it.next();
            // For example, an entry saved with cut "Classic" and rotation true matches cut
            // "classic" and rotation true, but not rotation false.
            if (item.getUuid().equalsIgnoreCase(uuid) && item.getGameCut().equalsIgnoreCase(cut)
                    && item.isGameRotation() == rotation) {
                it.remove();
                removed = true;
                if (!removeAll) break;
            }
        }
        return removed;
    }

    public void clear() {
        items.clear();
    }
}
