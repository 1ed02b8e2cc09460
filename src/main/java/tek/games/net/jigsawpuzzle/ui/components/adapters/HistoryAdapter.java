package tek.games.net.jigsawpuzzle.ui.components.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

import app.puzzle.data.HistoryEntry;
import tek.games.net.jigsawpuzzle.R;

/**
 * The completed puzzles of the history screen: one card of the given size per puzzle, showing its
 * picture with save, share and new-game buttons that report to the listener.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryItemViewHolder> {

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
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = itemWidth;
        params.height = itemHeight;
        view.setLayoutParams(params);
        return new HistoryItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HistoryItemViewHolder holder, int position) {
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
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // a tap on a picture that failed to load reports it and tries again
                if (holder.errorLabel.getVisibility() == View.VISIBLE) {
                    listener.onImageNotFound(item);
                    loadThumbnail(holder, item);
                }
            }
        });
        loadThumbnail(holder, item);
    }

    @Override
    public void onViewRecycled(HistoryItemViewHolder holder) {
        Glide.clear(holder.thumbnail);
        super.onViewRecycled(holder);
    }

    private void loadThumbnail(final HistoryItemViewHolder holder, HistoryEntry item) {
        holder.errorLabel.setVisibility(View.GONE);
        Glide.with(context)
                .load(item.getThumbnailUrl(context))
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        holder.errorLabel.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .into(holder.thumbnail);
    }

    static class HistoryItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final View errorLabel;
        final View saveButton;
        final View shareButton;
        final View newGameButton;

        HistoryItemViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.imgHistoryThumbnail);
            errorLabel = view.findViewById(R.id.txtHistoryThumbnailError);
            saveButton = view.findViewById(R.id.btnHistorySave);
            shareButton = view.findViewById(R.id.btnHistoryShare);
            newGameButton = view.findViewById(R.id.btnHistoryNewGame);
        }
    }
}
