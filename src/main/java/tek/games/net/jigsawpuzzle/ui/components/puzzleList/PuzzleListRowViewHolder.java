/*
 * Binds one home-list section: it shows or hides the title row, resolving the title first as a
 * string resource name and otherwise as plain text, then gives the inner horizontal RecyclerView a
 * new ItemsAdapter over the section's items. The layout manager is made once per holder in the
 * constructor and reused by refreshItem, which walks the visible range of cards and starts each
 * card's thumbnail flip. ItemsAdapter inflates cards sized by the section's item width and height,
 * binds each item with the shared listener, and resets a card when it is recycled.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.puzzle.data.PuzzleListSection;
import app.puzzle.data.StoreItem;
import app.util.AppUtils;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * One section of the home list: its title (text or string resource name, optional image) and a
 * horizontal list of its cards. A tap on the title opens the whole section.
 */
public class PuzzleListRowViewHolder extends RecyclerView.ViewHolder {

    private final LinearLayout titleHolder;
    private final ImageView titleImage;
    private final LabelView title;
    private final RecyclerView itemsList;
    private final CustomLinearLayoutManager itemsLayoutManager;

    public PuzzleListRowViewHolder(View rowView, PuzzleListAdapter adapter) {
        super(rowView);
        titleHolder = rowView.findViewById(R.id.pnlSectionTitleHolder);
        titleImage = rowView.findViewById(R.id.imgSectionTitle);
        title = rowView.findViewById(R.id.txtSectionTitle);
        itemsList = rowView.findViewById(R.id.sectionItemsList);
        // Kept in a field so refreshItem can ask it for the first and last visible card; it is set
        // once here, while bind only swaps the adapter.
        itemsLayoutManager = new CustomLinearLayoutManager(rowView.getContext(), RecyclerView.HORIZONTAL, false);
        itemsList.setLayoutManager(itemsLayoutManager);
    }

    public void bind(Context context, final PuzzleListSection section, final PuzzleListListener listener) {
        if (section.isTitleVisible()) {
            titleHolder.setVisibility(View.VISIBLE);
            // A result above 0 means the title names a string resource, e.g.
            // "section_premium_puzzles" shows that resource's text; 0 or less falls back to
            // showing the title exactly as stored.
            int textRes = AppUtils.getStringResourceId(context, section.getTitle());
            if (textRes > 0) {
                title.setText(textRes);
            } else {
                title.setText(section.getTitle());
            }
            // A null image name skips the lookup and counts as no image, so the view is hidden
            // rather than left showing a picture from an earlier bind.
            int imageRes = section.getTitleImage() == null ? 0
                    : AppUtils.getDrawableResourceId(context, section.getTitleImage());
            titleImage.setVisibility(imageRes > 0 ? View.VISIBLE : View.GONE);
            if (imageRes > 0) {
                titleImage.setImageResource(imageRes);
            }
            // A new listener on each bind captures this bind's section, so a reused holder reports
            // the section it shows now; a null listener makes the tap do nothing.
            titleHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSectionClicked(section);
                    }
                }
            });
        } else {
            titleHolder.setVisibility(View.GONE);
            // Clearing the listener while the title is hidden keeps a reused holder from reporting
            // a section it showed before.
            titleHolder.setOnClickListener(null);
        }
        // Each bind builds a new adapter over the given section, so the inner list never keeps
        // another section's cards after the holder is reused.
        itemsList.setAdapter(new ItemsAdapter(context, section, listener));
    }

    /**
     * The card at the given index of this section, or null when it is not laid out.
     */
    public PuzzleListItemViewHolder getItemViewHolder(int index) {
        // Gives null both for positions not laid out and for holders of another type, so callers
        // must check the result.
        RecyclerView.ViewHolder holder = itemsList.findViewHolderForAdapterPosition(index);
        return holder instanceof PuzzleListItemViewHolder ? (PuzzleListItemViewHolder) holder : null;
    }

    /**
     * Starts the thumbnail flip of the package cards on screen; position is the row's place in
     * the home list.
     */
    public void refreshItem(int position) {
        // Both calls return RecyclerView.NO_POSITION (-1) when no card is laid out: Math.max
        // clamps the start to 0, and with last at -1 the loop does not run. Each card gets the
        // whole visible range, not only its own index.
        int first = itemsLayoutManager.findFirstVisibleItemPosition();
        int last = itemsLayoutManager.findLastVisibleItemPosition();
        for (int index = Math.max(first, 0); index <= last; index++) {
            PuzzleListItemViewHolder holder = getItemViewHolder(index);
            if (holder != null) {
                holder.startThumbnailFlip(first, last);
            }
        }
    }

    private static class ItemsAdapter extends RecyclerView.Adapter<PuzzleListItemViewHolder> {
        private final Context context;
        private final PuzzleListSection section;
        private final PuzzleListListener listener;

        ItemsAdapter(Context context, PuzzleListSection section, PuzzleListListener listener) {
            this.context = context;
            this.section = section;
            this.listener = listener;
        }

        @Override
        public PuzzleListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.puzzle_list_item_layout, parent, false);
            // Every card of a section gets the same size, read from the section when the holder is
            // created, not when it is bound.
            return new PuzzleListItemViewHolder(view, context, section.getItemWidth(), section.getItemHeight());
        }

        @Override
        public void onBindViewHolder(PuzzleListItemViewHolder holder, int position) {
            // getItems() is not null-checked here because binding only happens for positions below
            // getItemCount, which is 0 when the list is null.
            holder.bind(section.getItems().get(position), listener, true, false);
        }

        @Override
        public int getItemCount() {
            List<StoreItem> items = section.getItems();
            return items == null ? 0 : items.size();
        }

        @Override
        public void onViewRecycled(PuzzleListItemViewHolder holder) {
            super.onViewRecycled(holder);
            // reset runs each time a card is recycled, before the holder can be bound to another
            // item of this row.
            holder.reset();
        }
    }
}
