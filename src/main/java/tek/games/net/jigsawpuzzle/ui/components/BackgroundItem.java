/*
 * Holds one background choice for the picker: both image paths, whether it matches the stored
 * choice, and a small thumbnail of the board image decoded when the item is built. The item owns
 * that thumbnail until recycle frees it.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Bitmap;

import app.util.AppUtils;

/**
 * One board and inventory background pair of the picker. It is selected when the stored board
 * path names its board image.
 */
public class BackgroundItem
{
  private static final int THUMBNAIL_SIZE = 128;

  private String inventoryImage;
  private String boardImage;
  private boolean selected;
  private Bitmap thumbnail;

  public BackgroundItem(Context context, String selectedBoardPath, String inventoryImagePath, String boardImagePath)
  {
    this.inventoryImage = inventoryImagePath;
    this.boardImage = boardImagePath;
    // The comparison ignores case. boardImagePath must not be null, while a null selectedBoardPath
    // just leaves the item unselected.
    this.selected = boardImagePath.equalsIgnoreCase(selectedBoardPath);
    try
    {
      // The sample size is the first value returned by getImageSampleInfo for a 128 by 128 target,
      // so the decoded bitmap is reduced toward thumbnail size.
      int sampleSize = AppUtils.getImageSampleInfo(context, boardImagePath, THUMBNAIL_SIZE, THUMBNAIL_SIZE)[0];
      thumbnail = AppUtils.loadBitmap(context, boardImagePath, sampleSize, null);
    }
    catch(Exception e)
    {
      // If loading fails the thumbnail stays null, so callers of getThumbnail must handle null.
      AppUtils.logInfo("BackgroundItem", "thumbnail ERR " + boardImagePath);
    }
  }

  /**
   * The board image path, the value stored as board_background_image_path.
   */
  public String getPath()
  {
    return boardImage;
  }

  public String getBoardImage()
  {
    return boardImage;
  }

  public String getInventoryImage()
  {
    return inventoryImage;
  }

  public boolean isSelected()
  {
    return selected;
  }

  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }

  public Bitmap getThumbnail()
  {
    return thumbnail;
  }

  public void recycle()
  {
    if(thumbnail != null)
    {
      // Setting the field to null after recycling makes a second call a no-op, and getThumbnail
      // returns null from then on.
      thumbnail.recycle();
      thumbnail = null;
    }
  }
}
