/*
 * Feeds a RecyclerView of completed-puzzle cards from its own copy of the entries.
 * onCreateViewHolder inflates each card and forces it to the width and height given at
 * construction. onBindViewHolder wires the save, share and new-game buttons to the listener for
 * the entry at that position, then bindEntry fills the card and arms a retry tap on its picture.
 * setItems swaps the whole list and redraws every card.
 */
package tek.games.net.jigsawpuzzle.ui.components.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.puzzle.data.HistoryEntry;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.challenges.HistoryViewHolder;

/**
 * The completed puzzles of the history screen: one card of the given size per puzzle, showing its
 * picture and details (as the challenge history rows do) with save, share and new-game buttons
 * that report to the listener.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryItemViewHolder> {

    /**
     * The adapter's own list: the constructor and setItems both copy entries into it, so later
     * changes to the caller's list are not seen until setItems is called again.
     */
    private final List<HistoryEntry> items = new ArrayList<>();
    private final int itemWidth;
    private final int itemHeight;
    private final Context context;
    private final PuzzleHistoryListener listener;

    public HistoryAdapter(List<HistoryEntry> items, int itemWidth, int itemHeight, Context context,
                          PuzzleHistoryListener listener) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.context = context;
        this.listener = listener;
        // A null list throws from addAll; an empty one gives no cards.
        this.items.addAll(items);
    }

    /**
     * Shows these entries in place of the current ones.
     */
    public void setItems(List<HistoryEntry> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public HistoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.puzzle_history_item_layout, parent, false);
        // With the parent passed and attachToRoot false, the inflater gives the root the parent's
        // layout params, so these are not null; overwriting width and height makes every card the
        // adapter's size, whatever the layout file says.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = itemWidth;
        params.height = itemHeight;
        view.setLayoutParams(params);
        return new HistoryItemViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(final HistoryItemViewHolder holder, int position) {
        // Each bind sets fresh listeners that capture this entry and replace those left by the
        // card's previous entry, so a recycled card reports the puzzle now at its position.
        final HistoryEntry item = items.get(position);
        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSaveClicked(item);
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShareClicked(item);
            }
        });
        holder.newGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNewGameClicked(item);
            }
        });
        bindEntry(holder, item);
    }

    /**
     * Shows the entry's details and picture; a tap on a picture that failed to load reports it
     * and loads it again.
     */
    private void bindEntry(final HistoryItemViewHolder holder, final HistoryEntry item) {
        holder.bind(item);
        holder.thumbnailHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the picture shows, the tap does nothing. Only after a failed load, when
                // the error view is visible, does it report the entry and bind it again, which
                // runs holder.bind once more and re-arms this same listener.
                if (holder.errorHolder.getVisibility() == View.VISIBLE) {
                    listener.onImageNotFound(item);
                    bindEntry(holder, item);
                }
            }
        });
    }

    @Override
    public void onViewRecycled(HistoryItemViewHolder holder) {
        holder.recycle();
        super.onViewRecycled(holder);
    }

    static class HistoryItemViewHolder extends HistoryViewHolder {
        final View thumbnailHolder;
        final View errorHolder;
        final View saveButton;
        final View shareButton;
        final View newGameButton;

        HistoryItemViewHolder(View view, Context context) {
            super(view, context);
            // A view missing from the layout comes back null and would fail when onBindViewHolder
            // sets its listener.
            thumbnailHolder = view.findViewById(R.id.pnlThumbnailHolder);
            errorHolder = view.findViewById(R.id.thumbnailErrorHolder);
            saveButton = view.findViewById(R.id.btnHistorySave);
            shareButton = view.findViewById(R.id.btnHistoryShare);
            newGameButton = view.findViewById(R.id.btnHistoryNewGame);
        }
    }
}
