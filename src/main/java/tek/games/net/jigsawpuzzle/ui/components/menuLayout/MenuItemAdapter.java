/*
 * Feeds a list of menu items into a RecyclerView. Each row view is inflated from the row layout,
 * and binding hands the item and the shared click listener to the view holder. Row ids come from
 * each item, and setItems swaps the whole list and redraws every row.
 */
package tek.games.net.jigsawpuzzle.ui.components.menuLayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tek.games.net.jigsawpuzzle.R;

public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemViewHolder> {
    private Context context;
    private List<MenuItem> items;
    private MenuItemClickListener itemListener;

    public MenuItemAdapter(List<MenuItem> items, Context context, MenuItemClickListener itemListener) {
        this.items = items;
        this.context = context;
        this.itemListener = itemListener;

        // Stable ids let RecyclerView keep row views matched to items across refreshes, so
        // getItemId must return the same value for the same item.
        setHasStableIds(true);
    }

    @Override
    public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.menu_item_row_layout, null);
        return new MenuItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuItemViewHolder holder, int position) {
        holder.bind(items.get(position), itemListener);
    }

    @Override
    public void onViewRecycled(MenuItemViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getItemId();
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of failing.
        return items != null ? items.size() : 0;
    }

    public void setItems(List<MenuItem> items) {
        this.items = items;
        // With no diff of the old and new lists, every visible row is rebound.
        notifyDataSetChanged();
    }
}
