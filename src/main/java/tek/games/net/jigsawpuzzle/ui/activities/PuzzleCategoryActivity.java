package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Bundle;

import org.json.JSONObject;

import app.puzzle.data.PuzzleListDatabase;
import app.puzzle.data.StoreItem;
import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleDownloadDialog;

/**
 * The puzzles of one pack (extra "PuzzleListSectionItem", the pack item's JSON with its
 * sub-items), shown like a section.
 */
public class PuzzleCategoryActivity extends PuzzleSectionActivity {
    private StoreItem category;

    @Override
    protected String loadItems(Bundle extras) {
        try {
            String json = extras == null ? null : extras.getString("PuzzleListSectionItem");
            category = json == null ? null : StoreItem.fromJson(new JSONObject(json));
            if (category == null || category.getSubItems().size() == 0) return null;
            items.addAll(category.getSubItems());
            return category.getName();
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
            return null;
        }
    }

    /**
     * A puzzle plays from a picture on the device: until the pack's pictures all are, a tap first
     * downloads them, and the tapped puzzle goes on once they are there.
     */
    @Override
    public void onItemClicked(final StoreItem item) {
        if (isPackDownloaded()) {
            super.onItemClicked(item);
            return;
        }
        PuzzleDownloadDialog downloadDialog = new PuzzleDownloadDialog(this, new PuzzleDownloadDialog.DownloadListener() {
            @Override
            public void onDownloaded(StoreItem pack) {
                PuzzleListDatabase.getInstance().addToDownloaded(pack);
            }

            @Override
            public void onCancelled() {
                if (isPackDownloaded()) PuzzleCategoryActivity.super.onItemClicked(item);
            }
        });
        downloadDialog.show();
        downloadDialog.beginDownload(category, true);
    }

    private boolean isPackDownloaded() {
        for (StoreItem subItem : category.getSubItems()) {
            if (!subItem.hasLocalImage(this)) return false;
        }
        return true;
    }
}
