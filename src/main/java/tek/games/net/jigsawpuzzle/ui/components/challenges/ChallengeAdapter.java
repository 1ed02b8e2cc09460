/*
 * Flattens the tasks of the given challenges into one list, in challenge order and then task
 * order, and shows one row per task. Rows read the PuzzleChallenge objects themselves, so counts
 * from a later refresh of a challenge appear when a row is bound again.
 */
package tek.games.net.jigsawpuzzle.ui.components.challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.R;

/**
 * Lists the tasks of the given challenges, one row each: its description, how many of its
 * puzzles are done, and a check mark once it is done.
 */
public class ChallengeAdapter extends RecyclerView.Adapter<ChallengeAdapter.ItemViewHolder> {

    private final Context context;
    private final List<PuzzleChallenge> items = new ArrayList<>();

    public ChallengeAdapter(List<Challenge> challenges, Context context) {
        this.context = context;
        setChallenges(challenges);
    }

    public void setChallenges(List<Challenge> challenges) {
        // Clears first, so calling this again replaces the rows instead of appending; two
        // challenges with 3 and 2 tasks give 5 rows.
        items.clear();
        for (Challenge challenge : challenges) {
            items.addAll(challenge.getItems());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.challenge_item_row_layout, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        PuzzleChallenge item = items.get(position);
        String description = item.getDescription();
        // A null description shows as empty text; otherwise the HTML, highlight tags included,
        // becomes styled text.
        holder.description.setText(description == null ? "" : AppUtils.fromHtmlText(description));
        // For 2 of 5 puzzles done, this reads 2 / 5.
        holder.progress.setText(item.getCompletedCount() + " / " + item.getTargetCount());
        // INVISIBLE rather than GONE keeps the mark's space, so done and open rows line up.
        holder.doneMark.setVisibility(item.isGoalReached() ? View.VISIBLE : View.INVISIBLE);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView description;
        final TextView progress;
        final ImageView doneMark;

        ItemViewHolder(View view) {
            super(view);
            description = view.findViewById(R.id.txtChallengeItemDescription);
            progress = view.findViewById(R.id.txtChallengeItemProgress);
            doneMark = view.findViewById(R.id.imgChallengeItemDone);
        }
    }
}
