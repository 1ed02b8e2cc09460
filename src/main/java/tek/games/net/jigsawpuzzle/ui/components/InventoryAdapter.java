/*
 * Drives the puzzle piece inventory strip. pieces holds the rows shown in the RecyclerView, and
 * placedPieces holds pieces moved off the strip that still count. Holders start drags and call
 * removePiece, moveToPlaced and returnPiece move a piece between the two lists, and insertPiece
 * puts pieces back into the strip. Each successful removal or insertion notifies the RecyclerView,
 * plays a sound unless silent, and passes both list sizes to the count listener. release frees
 * every piece in both lists and leaves the adapter empty.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.audio.SoundManager;
import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;

public class InventoryAdapter extends RecyclerView.Adapter<InventoryViewHolder>
{
  /**
   * Backs the visible rows, so row positions are indexes into this list.
   */
  private ArrayList<PuzzlePiece> pieces;
  /**
   * Pieces taken off the strip. They are not shown, but countPieces, getAllPieces and the
   * duplicate checks include them.
   */
  private ArrayList<PuzzlePiece> placedPieces;
  private Context context;
  private DragContainer dragContainer;

  private InventoryCountListener listener;

  public InventoryAdapter(ArrayList<PuzzlePiece> puzzlePieces, Context context, DragContainer dragContainer, InventoryCountListener inventoryCountListener)
  {
    this.pieces = puzzlePieces;
    this.context = context;
    this.placedPieces = new ArrayList<>();
    this.dragContainer = dragContainer;
    this.listener = inventoryCountListener;
  }

  @Override
  public void onBindViewHolder(InventoryViewHolder holder, int position)
  {
    holder.bind(pieces.get(position));
  }

  public int countPieces()
  {
    // Counts ids, not pieces: a piece whose countIds reports several ids adds all of them.
    int count = 0;

    if(pieces != null)
    {
      for(PuzzlePiece piece : pieces)
      {
        count += piece.countIds();
      }
    }

    if(placedPieces != null)
    {
      for(PuzzlePiece piece : placedPieces)
      {
        count += piece.countIds();
      }
    }

    return count;
  }

  public ArrayList<PuzzlePiece> getAllPieces()
  {
    // With nothing placed, the adapter's own pieces list is returned, so changes to the result
    // change the strip. Otherwise a new list is built with inventory pieces first.
    if(hasPlacedPieces())
    {
      ArrayList<PuzzlePiece> allPieces = new ArrayList<>();
      allPieces.addAll(pieces);
      allPieces.addAll(placedPieces);
      return allPieces;
    }
    else
    {
      return pieces;
    }
  }

  public ArrayList<PuzzlePiece> getPlacedPieces()
  {
    return placedPieces;
  }

  public ArrayList<PuzzlePiece> getPieces()
  {
    return pieces;
  }

  public boolean hasPlacedPieces()
  {
    return placedPieces.size() > 0;
  }

  @Override
  public int getItemCount()
  {
    return pieces != null ? pieces.size() : 0;
  }

  /**
   * After release both lists are null, and getItemCount and countPieces then return 0.
   */
  public void release()
  {
    try
    {
      // clean up old pieces
      if(pieces != null)
      {
        for(int c = 0; c < pieces.size(); c++)
        {
          pieces.get(c).release();
        }
        pieces.clear();
        pieces = null;
      }

      // clean up placed pieces
      if(placedPieces != null)
      {
        for(int c = 0; c < placedPieces.size(); c++)
        {
          placedPieces.get(c).release();
        }
        placedPieces.clear();
        placedPieces = null;
      }
    }
    catch (Exception e)
    {
      // An exception partway through stops the rest of the cleanup and is handed to
      // AppUtils.getExceptionMessage.
      AppUtils.getExceptionMessage(e);
    }
  }

  @Override
  public InventoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    View layout = LayoutInflater.from(context).inflate(R.layout.puzzle_piece_inventory_row_layout, null);
    return new InventoryViewHolder(layout, this, dragContainer);
  }

  /**
   * An out-of-range position is ignored. silent suppresses only the sound, not the
   * removal or the callback.
   */
  public void removePieceAt(int position, boolean silent)
  {
    if(pieces.size() > position)
    {
      pieces.remove(position);
      this.notifyItemRemoved(position);

      if(!silent)
      {
        playSound(0, "puzzle_inventory_pick");
      }

      // trigger callback
      if(listener != null)
      {
        listener.onCountChanged(pieces.size(), placedPieces.size());
      }
    }
  }

  public void moveToPlaced(int position, boolean silent)
  {
    if(pieces.size() > position)
    {
      // The piece is added to placedPieces before removal, so the count callback inside
      // removePieceAt already reports the larger placed count.
      placedPieces.add(pieces.get(position));
      removePieceAt(position, silent);
    }
  }

  public void returnPiece(int placedPosition, int position, boolean silent)
  {
    if(placedPieces.size() > placedPosition)
    {
      // The piece leaves placedPieces first, so insertPiece's callback reports the smaller placed
      // count. Passing placed as true skips the duplicate check in containsPiece.
      PuzzlePiece piece = placedPieces.remove(placedPosition);
      insertPiece(position, piece, silent, true);
    }
  }

  public void removePiece(PuzzlePiece piece, int fallbackPosition, boolean silent)
  {
    if(pieces == null || piece == null) return;

    // synchronize on the piece list while searching and removing
    synchronized(pieces)
    {
      int position = -1;

      // find position in adapter, stays -1 if not found
      if(piece != null && pieces.size() > 0)
      {
        int index = -1;
        for(PuzzlePiece curItem : pieces)
        {
          index++;

          // Pieces match on their id strings ignoring case, and the first match wins.
          if(piece.getPieceIds().equalsIgnoreCase(curItem.getPieceIds()))
          {
            position = index;
            break;
          }
        }
      }

      // found, remove from adapter and recycler layout
      if(position > -1)
      {
        removePieceAt(position, silent);
      }
      else
      {
        // not found, notify removal at fallback position
        if(fallbackPosition > -1 && pieces.size() > fallbackPosition)
        {
          // Only the RecyclerView is told of a removal at fallbackPosition; the list itself keeps
          // its contents.
          this.notifyItemRemoved(fallbackPosition);
        }
      }

      // check for positional anomaly
      if(position != fallbackPosition)
      {
        // Any mismatch, including a piece that was not found (-1), forces a full rebind. Example:
        // a piece found at 4 with fallback 3 removes row 4, logs "4 != 3" and refreshes every row.
        AppUtils.logDebug("PuzzlePieceInventoryAdapter", "removeItem-> " + position + " != " + fallbackPosition);
        this.notifyDataSetChanged();
      }
    }
  }

  /**
   * A position past the end appends: with 3 pieces and position 5, the piece goes in at index 3.
   * An empty list appends at 0.
   */
  public void insertPiece(int position, PuzzlePiece piece, boolean silent, boolean placed)
  {
    // A piece already present is not added again; the call only logs. See containsPiece for the
    // placed case.
    if(containsPiece(piece, placed))
    {
      AppUtils.logDebug("PuzzlePieceInventoryAdapter", "list already has this item");
      return; // item already exists in adapter, we're done
    }

    if(pieces.size() < position)
    {
      position = pieces.size(); // clamp to the end
    }

    // A position of -1 appends the piece to the end of the list.
    if(position == -1)
    {
      pieces.add(piece);
      position = 0;
    }
    else
    {
      pieces.add(position, piece);
    }

    this.notifyItemInserted(position);

    if(!silent)
    {
      playSound(0, "puzzle_inventory_put");
    }

    // trigger callback
    if(listener != null)
    {
      listener.onCountChanged(pieces.size(), placedPieces.size());
    }
  }

  /**
   * Skipped when there is no context; the delay goes straight to SoundManager.
   */
  private void playSound(long delay, String name)
  {
    // play the named sound
    if(context != null)
    {
      SoundManager.getInstance(context).playSound(name, delay);
    }
  }

  /**
   * Receives the inventory and placed list sizes after each removal or insertion.
   */
  public interface InventoryCountListener
  {
    void onCountChanged(int pieces, int placed);
  }

  /**
   * Searches both lists with matchesIds. When placed is true it returns false without searching.
   */
  public boolean containsPiece(PuzzlePiece piece, boolean placed)
  {
    boolean contains = false;

    // check against pieces
    if(!placed)
    {
      if(pieces != null && pieces.size() > 0)
      {
        for(PuzzlePiece curPiece : pieces)
        {
          if(curPiece.matchesIds(piece))
          {
            contains = true;
            break;
          }
        }
      }

      // check against placed pieces
      if(!contains && placedPieces != null && placedPieces.size() > 0)
      {
        for(PuzzlePiece curPiece : placedPieces)
        {
          if(curPiece.matchesIds(piece))
          {
            contains = true;
            break;
          }
        }
      }
    }

    return contains;
  }
}
