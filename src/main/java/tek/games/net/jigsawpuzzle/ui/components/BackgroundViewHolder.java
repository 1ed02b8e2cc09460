/*
 * Binds one BackgroundItem to a row: it shows the thumbnail, draws a selected or plain frame from
 * the item's flag, and forwards image taps to the adapter's selectBackground. The row
 * notifications from that call bring the holder back through bind, which redraws the frame.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import tek.games.net.jigsawpuzzle.R;

public class BackgroundViewHolder extends RecyclerView.ViewHolder
{
  private BackgroundSelectionAdapter adapter;
  private ImageView image;
  private LinearLayout border;

  public BackgroundViewHolder(View view, BackgroundSelectionAdapter adapter)
  {
    super(view);

    this.adapter = adapter;

    image = (ImageView) view.findViewById(R.id.imageView);
    border = (LinearLayout) view.findViewById(R.id.imageViewBorder);
  }

  private void updateBorder(BackgroundItem item)
  {
    if(item.isSelected())
    {
      border.setBackgroundResource(R.drawable.floating_frame_dark_selected);
    }
    else
    {
      border.setBackgroundResource(R.drawable.floating_frame_dark);
    }
  }

  public void bind(final BackgroundItem item)
  {
    image.setImageBitmap(item.getThumbnail());

    // The listener captures the item bound now, and each rebind replaces it, so a reused row never
    // selects its earlier item.
    image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        adapter.selectBackground(item);
      }
    });

    updateBorder(item);
  }
}
