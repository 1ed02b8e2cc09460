/*
 * Shows background thumbnails in a RecyclerView and keeps one selected flag across its
 * BackgroundItem list. A row tap reaches selectBackground through the holder. It saves the chosen
 * path in preferences, plays a click, moves the flag from the old entry to the new one, refreshes
 * both rows and tells the listener. findByPath looks an entry up by path, and release recycles
 * every item and drops the list.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.audio.SoundManager;
import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.BackgroundDialog;

public class BackgroundSelectionAdapter extends RecyclerView.Adapter<BackgroundViewHolder>
{
  /**
   * The adapter holds this list from construction until release recycles its items and sets it to
   * null.
   */
  private ArrayList<BackgroundItem> items;
  private Context context;
  private BackgroundDialog.BackgroundListener listener;

  public BackgroundSelectionAdapter(ArrayList<BackgroundItem> items, Context context, BackgroundDialog.BackgroundListener listener)
  {
    this.items = items;
    this.context = context;
    this.listener = listener;
  }

  @Override
  public void onBindViewHolder(BackgroundViewHolder holder, int position)
  {
    holder.bind(items.get(position));
  }

  @Override
  public int getItemCount()
  {
    return items != null ? items.size() : 0;
  }

  /**
   * Afterwards getItemCount gives 0, but selectBackground and findByPath read items without a null
   * check, so they need a list that has not been released.
   */
  public void release()
  {
    if(items != null)
    {
      for(int c = 0; c < items.size(); c++)
      {
        items.get(c).recycle();
      }
      items.clear();
      items = null;
    }
  }

  @Override
  public BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    View layout = LayoutInflater.from(context).inflate(R.layout.puzzle_background_selection_row_layout, null);
    return new BackgroundViewHolder(layout, this);
  }

  public void selectBackground(BackgroundItem item)
  {
    int newSelection = -1;
    int previousSelection = -1;

    // Neither scan breaks early, so the last case-insensitive path match and the last selected
    // entry are the ones kept.
    for(int c = 0; c < items.size(); c++)
    {
      if(item.getPath().equalsIgnoreCase(items.get(c).getPath()))
      {
        newSelection = c;
      }

      if(items.get(c).isSelected())
      {
        previousSelection = c;
      }
    }

    // Nothing is saved, played, changed or reported unless both the tapped entry and a currently
    // selected entry are found.
    if(newSelection == -1 || previousSelection == -1) return; // not found, abort

    // store the new background path
    PreferenceStore prefs = PreferenceStore.getInstance(context);
    prefs.putString("board_background_image_path", item.getPath());

    playSound(50, "button_click");

    // The old flag is cleared before the new one is set. Tapping the row already selected at index
    // 2 gives 2 for both, so that row ends up selected and rebinds.
    items.get(previousSelection).setSelected(false);
    notifyItemChanged(previousSelection);

    items.get(newSelection).setSelected(true);
    notifyItemChanged(newSelection);

    if(listener != null) listener.onBackgroundSelected(item);
  }

  /**
   * Returns the first entry whose path matches ignoring case, or null when none matches.
   */
  public BackgroundItem findByPath(String path)
  {
    BackgroundItem selected = null;
    for(int c = 0; c < items.size(); c++)
    {
      if(path.equalsIgnoreCase(items.get(c).getPath()))
      {
        selected = items.get(c);
        break;
      }
    }
    return selected;
  }

  private void playSound(long delay, String name)
  {
    // play the named sound
    if(context != null)
    {
      SoundManager.getInstance(context).playSound(name, delay);
    }
  }
}
