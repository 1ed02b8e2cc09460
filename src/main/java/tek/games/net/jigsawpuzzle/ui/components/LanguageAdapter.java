/*
 * Shows the language list in a RecyclerView, each row a flag and a label inside a frame drawn in a
 * selected or plain style. A tap on a row's frame goes to selectLanguage, which marks that item as
 * the only selected one, redraws every row, then tells the listener. The adapter works directly on
 * the list it was given, so the caller holding that list sees the selection changes.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.LanguageDialog;

/**
 * Row list of app languages: flag and label in a frame that marks the selected one. A tap moves
 * the mark and hands the item to the listener.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>
{
  private ArrayList<LanguageItem> items;
  private Context context;
  private LanguageDialog.LanguageListener listener;

  public LanguageAdapter(ArrayList<LanguageItem> items, Context context, LanguageDialog.LanguageListener listener)
  {
    this.items = items;
    this.context = context;
    this.listener = listener;
  }

  @Override
  public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    View layout = LayoutInflater.from(context).inflate(R.layout.app_language_selection_row_layout, null);
    return new LanguageViewHolder(layout);
  }

  @Override
  public void onBindViewHolder(LanguageViewHolder holder, int position)
  {
    holder.bind(items.get(position));
  }

  @Override
  public int getItemCount()
  {
    // A null list shows as empty instead of failing.
    return items != null ? items.size() : 0;
  }

  private void selectLanguage(LanguageItem item)
  {
    for(LanguageItem language : items)
    {
      // Items are compared by identity, so exactly the tapped item ends up selected, even if two
      // items share a code.
      language.setSelected(language == item);
    }
    // Rebinds all rows, so the frame of the previous selection is redrawn plain as well as the
    // tapped row.
    notifyDataSetChanged();

    if(listener != null) listener.onLanguageSelected(item);
  }

  class LanguageViewHolder extends RecyclerView.ViewHolder
  {
    private ImageView image;
    private LabelView label;
    private LinearLayout border;

    LanguageViewHolder(View view)
    {
      super(view);
      image = (ImageView) view.findViewById(R.id.imageView);
      label = (LabelView) view.findViewById(R.id.txtLanguageLabel);
      border = (LinearLayout) view.findViewById(R.id.imageViewBorder);
    }

    void bind(final LanguageItem item)
    {
      image.setImageResource(item.getFlagDrawable());
      label.setText(item.getLabel());
      border.setBackgroundResource(item.isSelected() ? R.drawable.floating_frame_dark_selected : R.drawable.floating_frame_dark);
      // The listener is set on every bind because holders are reused for other positions, and it
      // must capture the item bound now.
      border.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
          selectLanguage(item);
        }
      });
    }
  }
}
