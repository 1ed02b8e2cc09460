/*
 * Shows one inventory piece and starts its drag. bind displays the piece image and remembers the
 * piece. startDrag hands that piece to the DragContainer. If the drag starts, it asks the adapter
 * to remove the piece from the strip, using the holder's current layout position as the fallback.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;

public class InventoryViewHolder extends RecyclerView.ViewHolder
{
  private PuzzlePiece piece;
  private ImageView image;
  private DragContainer dragContainer;
  private InventoryAdapter adapter;

  public InventoryViewHolder(View view, InventoryAdapter adapter, DragContainer dragContainer)
  {
    super(view);

    image = (ImageView) view.findViewById(R.id.imageView);

    this.adapter = adapter;
    this.dragContainer = dragContainer;
  }

  public void startDrag(View containerView)
  {
    // A value of -1 (NO_POSITION) means the holder has no layout position, and no drag starts.
    int curPos = getLayoutPosition();

    if(curPos > -1)
    {
      // abort if no view is given
      if(containerView == null) return;

      // piece comes from the last bind, so startDrag needs an earlier bind with a non-null piece.
      piece.setGroupId(curPos);
      piece.beginDrag();

      // start dragging this piece, remove it from the inventory on success
      if(dragContainer.startDrag(containerView, null, piece, 0, "i"))
      {
        // curPos is the fallback that removePiece compares with; it refreshes every row if the
        // piece is found at a different index.
        adapter.removePiece(piece, curPos, false);
        AppUtils.logInfo("InventoryViewHolder", "item drag start");
      }
    }
  }

  public ImageView getImage()
  {
    return image;
  }

  public void bind(PuzzlePiece piece)
  {
    if(piece != null)
    {
      try
      {
        // If showing the image throws, the holder keeps its earlier piece and only a log line is
        // written.
        image.setImageBitmap(piece.getImage());

        this.piece = piece;

        // set group id to the adapter position
        piece.setGroupId(this.getAdapterPosition());
      }
      catch(Exception ex)
      {
        AppUtils.logInfo("InventoryViewHolder", "populateItem ERR");
      }
    }
  }
}
