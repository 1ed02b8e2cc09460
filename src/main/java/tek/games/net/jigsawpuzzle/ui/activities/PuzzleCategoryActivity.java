package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Bundle;

import org.json.JSONObject;

import app.puzzle.data.StoreItem;
import app.util.AppUtils;

/**
 * The puzzles of one pack (extra "PuzzleListSectionItem", the pack item's JSON with its
 * sub-items), shown like a section.
 */
public class PuzzleCategoryActivity extends PuzzleSectionActivity {

    @Override
    protected String loadItems(Bundle extras) {
        try {
            String json = extras == null ? null : extras.getString("PuzzleListSectionItem");
            StoreItem category = json == null ? null : StoreItem.fromJson(new JSONObject(json));
            if (category == null || category.getSubItems().size() == 0) return null;
            items.addAll(category.getSubItems());
            return category.getName();
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
            return null;
        }
    }
}
