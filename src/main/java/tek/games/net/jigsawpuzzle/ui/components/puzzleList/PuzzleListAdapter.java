/*
 * Feeds a list of PuzzleListSection objects to a RecyclerView, one row per section. Each row is
 * inflated from puzzle_list_row_layout and bound with the shared context and listener.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.puzzle.data.PuzzleListSection;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleListAdapter extends RecyclerView.Adapter<PuzzleListRowViewHolder> {
    private List<PuzzleListSection> items;
    private Context context;
    private PuzzleListListener listener;

    public PuzzleListAdapter(List<PuzzleListSection> items, Context context, PuzzleListListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        // Stable ids come from getItemId, which returns each section's hashKey, so RecyclerView
        // can keep a row's identity across data changes. Two sections with the same hashKey would
        // get the same id.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(PuzzleListRowViewHolder puzzleViewHolder, final int i) {
        puzzleViewHolder.bind(context, items.get(i), listener);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so RecyclerView never calls onBindViewHolder and
        // items.get is never reached.
        return (null != items ? items.size() : 0);
    }

    @Override
    public long getItemId(int i) {
        return items.get(i).hashKey();
    }

    @Override
    public void onViewRecycled(PuzzleListRowViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public PuzzleListRowViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated against the list without attaching, so the layout_ attributes on the row
        // layout's root are applied.
        View rowView = LayoutInflater.from(context).inflate(R.layout.puzzle_list_row_layout, viewGroup, false);
        // The holder is given this adapter as well as the row view.
        return new PuzzleListRowViewHolder(rowView, this);
    }
}
