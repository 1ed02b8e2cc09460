/*
 * Shows puzzle history entries in a vertical RecyclerView, with the start and end of the time
 * range as formatted labels. showHistory may be called again: each call drops the previous adapter
 * and installs a new adapter and layout manager for the given list. The close button dismisses the
 * dialog, and cancel takes the same path as dismiss.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.puzzle.data.HistoryEntry;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.challenges.HistoryAdapter;

/**
 * Lists puzzle history entries between two times. Every close clears Glide's memory cache.
 */
public class PuzzleHistoryDialog extends BaseDialog {
    private LabelView titleLabel, startDateLabel, endDateLabel;
    private RecyclerView historyList;
    private LinearLayoutManager layoutManager;
    private HistoryAdapter adapter;
    private CompositeButton closeButton;

    public PuzzleHistoryDialog(Context context) {
        // Layout, delay and flags go to BaseDialog; the list stays empty until showHistory is
        // called.
        super(context, R.layout.dialog_puzzle_completion_history, 250L, true, true);

        setupViews();
    }

    /**
     * Goes through the overridden dismiss, so the close button also clears Glide memory.
     */
    private void close() {
        dismiss();
    }

    private void setupViews() {
        // The dimension resource is resolved to pixels and used as the dialog width.
        int listWidth = (int)getContext().getResources().getDimension(R.dimen.puzzle_history_dialog_list_width_dp);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = listWidth;

        getWindow().setAttributes(lp);

        titleLabel = (LabelView) findViewById(R.id.lblDialogTitle);
        startDateLabel = (LabelView) findViewById(R.id.lblStartDate);
        endDateLabel = (LabelView) findViewById(R.id.lblEndDate);

        historyList = (RecyclerView) findViewById(R.id.puzzleHistoryList);
        closeButton = (CompositeButton) findViewById(R.id.btnClose);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PuzzleHistoryDialog.this.close();
            }
        });
    }

    /**
     * Clears the adapter's data and drops the reference, so a later showHistory always builds a
     * new adapter.
     */
    public void clearAdapter() {
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
    }

    @Override
    public void cancel() {
        // Cancelling is handled as a plain dismiss
        super.dismiss();
        Glide.get(getContext()).clearMemory();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Glide.get(getContext()).clearMemory();
    }

    public void showHistory(List<HistoryEntry> list, long startTime, long endTime) {
        // Releases the old adapter before the new list is bound, so entries from an earlier call
        // are not kept.
        clearAdapter();

        startDateLabel.setText(formatDate(startTime));
        endDateLabel.setText(formatDate(endTime));

        adapter = new HistoryAdapter(list, getContext());
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
        // relayout of itself.
        historyList.setHasFixedSize(true);
        historyList.setLayoutManager(layoutManager);
        historyList.setAdapter(adapter);
    }

    private String formatDate(long dateMs) {
        // A new formatter is made on each call, so none is shared. The pattern shows day, short
        // month and 24-hour time in the default locale and time zone, with no year.
        SimpleDateFormat dFmt = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        // format accepts the long as a Number of milliseconds since the epoch.
        return dFmt.format(dateMs);
    }
}
