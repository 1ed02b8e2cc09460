/*
 * A RecyclerView adapter for completed-puzzle history. It keeps its own copy of the entries,
 * dropping any without a positive duration, and leaves binding and cleanup of each row to
 * HistoryViewHolder.
 */
package tek.games.net.jigsawpuzzle.ui.components.challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.puzzle.data.HistoryEntry;
import tek.games.net.jigsawpuzzle.R;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {

    private Context context;
    private List<HistoryEntry> items = new ArrayList<>();

    public HistoryAdapter(List<HistoryEntry> items, Context context) {
        this.context = context;
        setItems(items);
        // Stable IDs rely on getItemId giving each entry a distinct value, which here comes from
        // the entry's own stable id.
        setHasStableIds(true);
    }

    /**
     * Clears and refills the adapter's own list and skips entries with a duration of 0 or less. It
     * does not notify the RecyclerView, so callers have to do that after changing the items.
     */
    public void setItems(List<HistoryEntry> items) {
        this.items.clear();
        for (HistoryEntry item : items) {
            if (item.getDuration() > 0) {
                this.items.add(item);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        HistoryEntry item = items.get(position);
        return item.getStableId();
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The view is inflated with a null root, so layout params on the XML root are not resolved
        // against the parent.
        View view = layoutInflater.inflate(R.layout.puzzle_completion_history_item_layout, null);
        return new HistoryViewHolder(view, context);
    }

    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public void onViewRecycled(HistoryViewHolder holder) {
        super.onViewRecycled(holder);
        holder.recycle();
    }


}
