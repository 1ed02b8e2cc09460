/*
 * Holds the views of one history row. bind fills the size, rotation, date, reward and duration
 * labels and starts a Glide thumbnail load, and loadPreview switches the loading and error views
 * as that load finishes. A tap on the thumbnail retries the load only while the error view is
 * visible. recycle undoes the click listener and the image request, so a holder reused for another
 * entry starts from a blank state.
 */
package tek.games.net.jigsawpuzzle.ui.components.challenges;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.wang.avi.AVLoadingIndicatorView;

import app.puzzle.data.HistoryEntry;
import app.util.AppUtils;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class HistoryViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    private LinearLayout itemLayout;
    private ImageView previewImage;
    private LabelView dateLabel;
    private LabelView sizeLabel;
    private LabelView rotationLabel;
    private RelativeLayout thumbnailHolder;

    private RelativeLayout rewardHolder;
    private LinearLayout coinRewardHolder;
    private LabelView coinsLabel;
    private LinearLayout starRewardHolder;
    private LabelView starsLabel;
    private LabelView durationLabel;
    private LinearLayout thumbnailErrorHolder;

    private AVLoadingIndicatorView loadingView;

    public HistoryViewHolder(View view, Context context) {
        super(view);
        this.context = context;

        itemLayout = view.findViewById(R.id.pnlItemHolder);
        previewImage = view.findViewById(R.id.imgPuzzlePreview);
        thumbnailHolder = view.findViewById(R.id.pnlThumbnailHolder);
        thumbnailErrorHolder = view.findViewById(R.id.thumbnailErrorHolder);

        sizeLabel = view.findViewById(R.id.lblPuzzleSize);
        rotationLabel = view.findViewById(R.id.lblPuzzleRotation);
        dateLabel = view.findViewById(R.id.lblPuzzleCompletionDate);

        rewardHolder = view.findViewById(R.id.pnlRewardHolder);
        coinRewardHolder = view.findViewById(R.id.pnlCoinRewardHolder);
        coinsLabel = view.findViewById(R.id.lblGameCoins);

        starRewardHolder = view.findViewById(R.id.pnlStarRewardHolder);
        starsLabel = view.findViewById(R.id.lblGameStars);

        durationLabel = view.findViewById(R.id.lblGameDuration);

        loadingView = view.findViewById(R.id.thumbnailLoadingView);

    }

    private String getString(int id) {
        return context.getResources().getString(id);
    }

    public void recycle() {
        //reset dynamic enhancements like click listeners
        if (thumbnailHolder != null) {
            thumbnailHolder.setOnClickListener(null);
        }
        if (previewImage != null) {
            // Glide.clear cancels any pending request bound to the view, so a late result for an
            // old entry cannot land in the reused row.
            Glide.clear(previewImage);
            previewImage.setImageBitmap(null);
        }
    }

    private String formatDate(long completedDateTime) {
        // A new formatter is built on each call, with day, short month name and 24-hour time in
        // the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        return sdf.format(completedDateTime);
    }

    public void bind(HistoryEntry historyEntry) {

        // A null entry leaves whatever the row showed before.
        if (historyEntry == null) {
            return;
        }

        // Any exception while binding is handed to AppUtils.getExceptionMessage and not rethrown,
        // so the row keeps whatever was set before the failure.
        try {

            // Bind data to views
            sizeLabel.setText(getString(R.string.puzzle_size_value).replace("XX", String.valueOf(historyEntry.getPieceCount())));
            rotationLabel.setText(historyEntry.isRotating() ? getString(R.string.yes) : getString(R.string.no));
            dateLabel.setText(formatDate(historyEntry.getCompletedDateTime()));

            coinsLabel.setText(String.valueOf(historyEntry.getCoins()));
            starsLabel.setText(String.valueOf(historyEntry.getStars()));

            durationLabel.setText(formatDuration(historyEntry.getDuration()));

            // Declared final so the retry listener below can capture it.
            final String thumbnailUrl = historyEntry.getThumbnailUrl(context);

            // tapping the thumbnail retries a failed load
            thumbnailHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps while the image is loading or after it has loaded do nothing; only the
                    // error state triggers a reload.
                    if (thumbnailErrorHolder.getVisibility() == View.VISIBLE) {
                        loadPreview(thumbnailUrl);
                    }
                }
            });
            loadPreview(thumbnailUrl);

        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
    }

    private void loadPreview(String thumbnailUrl) {

        // The error view is hidden and the spinner shown before each attempt, which is also what
        // happens on a retry.
        thumbnailErrorHolder.setVisibility(View.GONE);

        loadingView.show();

        // local images get a higher priority than remote ones
        Priority priority = Priority.HIGH;
        if (thumbnailUrl.toLowerCase().indexOf("http://") > -1 || thumbnailUrl.toLowerCase().indexOf("https://") > -1) {
            priority = Priority.NORMAL;
        }

        BitmapRequestBuilder<String, Bitmap> request = Glide.with(context)
                .load(thumbnailUrl)
                .asBitmap();

        request.priority(priority);

        //toggle the loading and error views once the image load finishes
        request.listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning true tells Glide the failure is handled, so Glide does not pass the
                // failure on to the target and only the error view is shown.
                loadingView.hide();
                thumbnailErrorHolder.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                loadingView.hide();
                thumbnailErrorHolder.setVisibility(View.GONE);
                // Returning false lets Glide go on and put the bitmap into previewImage.
                return false;
            }
        });

        // ALL caches both the source image and the resized result on disk, so scrolling back to a
        // row avoids another fetch.
        request.diskCacheStrategy(DiskCacheStrategy.ALL);

        request.dontAnimate();

        // The load is tied to previewImage, which is what lets Glide.clear in recycle cancel it.
        request.into(previewImage);
    }

    private String formatDuration(long duration) {
        // The stored duration is in seconds and is turned into milliseconds here. For 3725 s that
        // gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3720 = 5, so "01:02:05". Hours do
        // not wrap at 24, so 90000 s shows as "25:00:00".
        duration = (duration * 1000);
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }

}
