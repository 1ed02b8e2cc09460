/*
 * Downloads the images of a store item's sub-items and shows progress, a preview of each finished
 * image, then either a completion state or an error panel with retry. beginDownload stores the
 * item and resets progress, then after 750 ms startDownload builds one request per sub-item and
 * runs an ImageLoadTask. DownloadCallback sends each item's progress to updateProgress. Once the
 * batch ends it waits 750 ms, then switches the panels by whether every request succeeded. The
 * dialog is not cancelable while a download runs and becomes cancelable again when the result is
 * shown.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.wang.avi.AVLoadingIndicatorView;

import app.audio.SoundManager;
import app.puzzle.data.StoreItem;
import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.modules.ImageLoadTask;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class PuzzleDownloadDialog extends BaseDialog {
    LinearLayout progressPanel, errorPanel;
    LabelView titleLabel, errorLabel;
    DownloadListener listener;

    private ImageView previewImage;
    private ProgressBar progressBar;
    private LabelView progressText;
    CompositeButton doneButton, cancelButton, retryButton;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Set by beginDownload; startDownload and the result runnable read it, so beginDownload must
     * run before either.
     */
    StoreItem item;

    /**
     * Replaced on every startDownload; cancelDownload and the next startDownload cancel the
     * previous task.
     */
    private ImageLoadTask downloadTask;
    /**
     * Runs both the delayed start and the delayed result display on the thread that built the
     * dialog.
     */
    final Handler handler = new Handler();
    // Posted by beginDownload; cancelDownload removes it while it is still pending.
    private final Runnable startDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            PuzzleDownloadDialog.this.startDownload();
        }
    };

    public PuzzleDownloadDialog(Context context, DownloadListener listener) {
        super(context, R.layout.dialog_puzzle_download, 250L, true, true);

        this.listener = listener;
        setupViews();
    }

    @Override
    public void cancel() {
        // Cancelling is handled as a plain dismiss
        super.dismiss();
        if (previewImage != null) {
            // Clears the Glide request held by the preview view before the memory cache is cleared
            // below.
            Glide.clear(previewImage);
        }

        if (listener != null) {
            // Reported on every close, including after onDownloaded, because the Done button also
            // reaches this method.
            listener.onCancelled();
        }

        // Glide's clearMemory must be called on the main thread, so cancel and dismiss rely on
        // being called from it.
        Glide.get(getContext()).clearMemory();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (previewImage != null) {
            Glide.clear(previewImage);
        }
        if (listener != null) {
            listener.onCancelled();
        }

        Glide.get(getContext()).clearMemory();
    }

    private void cancelDownload() {
        // Drops a start still pending, cancels the task without interrupting its thread, then
        // closes the dialog.
        handler.removeCallbacks(startDownloadRunnable);
        // cancel(false) does not interrupt a running thread; compare startDownload, which uses
        // cancel(true) on a task it replaces.
        if (downloadTask != null && !downloadTask.isCancelled())
            downloadTask.cancel(false);

        cancel();
    }

    private void retryDownload() {
        // Done and Retry are hidden before the new attempt so only Cancel can act while it runs.
        doneButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        titleLabel.setText(R.string.downloading_dot_dot_dot);
        // Fades the error panel out and the progress panel in; crossfade does nothing unless the
        // error panel is visible and the progress panel is not.
        crossfade(errorPanel, progressPanel, true);
        // showPreview is false, so beginDownload leaves the panels and buttons as set here.
        // startDownload rebuilds every request, choosing the source for each sub-item from
        // hasLocalImage again.
        beginDownload(item, false);
    }

    private void setupViews() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(lp);

        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.puzzlePreviewLoading);
        progressPanel = (LinearLayout) findViewById(R.id.pnlDownloadProgressPanel);
        errorPanel = (LinearLayout) findViewById(R.id.pnlDownloadErrorPanel);

        titleLabel = (LabelView) findViewById(R.id.lblDownloadTitle);
        errorLabel = (LabelView) findViewById(R.id.lblDownloadError);
        previewImage = (ImageView) findViewById(R.id.imgPuzzlePreview);
        progressBar = (ProgressBar) findViewById(R.id.pbDownloadProgressBar);
        progressText = (LabelView) findViewById(R.id.lblDownloadProgressText);
        doneButton = (CompositeButton) findViewById(R.id.btnDownloadEnded);
        cancelButton = (CompositeButton) findViewById(R.id.btnCancelDownload);
        retryButton = (CompositeButton) findViewById(R.id.btnRetryDownload);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PuzzleDownloadDialog.this.cancelDownload();
            }
        });

        // Done takes the same path as Cancel, so it also cancels any task still present and closes
        // the dialog.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PuzzleDownloadDialog.this.cancelDownload();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PuzzleDownloadDialog.this.retryDownload();
            }
        });
    }

    public interface DownloadListener {
        void onCancelled();
        void onDownloaded(StoreItem item);
    }

    private void startDownload() {
        // One request per sub-item; the same count goes to DownloadCallback, which needs it to
        // decide success.
        int total = item.getSubItems().size();

        if (downloadTask != null && !downloadTask.isCancelled())
            downloadTask.cancel(true);

        downloadTask = new ImageLoadTask(Glide.with(getContext()), 20, 500, true, new DownloadCallback(this, total));

        String puzzleImagesDir = AppUtils.getPuzzleImagesPath(getContext());

        ImageLoadTask.DownloadRequest[] requests = new ImageLoadTask.DownloadRequest[total];
        for(int i = 0; i < total; ++i) {
            StoreItem si = item.getSubItems().get(i);

            // A sub-item without a local image gets a request with its URL, the puzzle images
            // folder and its uuid plus .jpg as the file name.
            if (!si.hasLocalImage(getContext())) {
                String fileName = si.getUuid() + ".jpg";
                requests[i] = new ImageLoadTask.DownloadRequest(si.getImageUrl(), puzzleImagesDir, (fileName));
            }
            else {
                String imagePath = si.getLocalImagePath(getContext(), false);
                // A sub-item that is already local gets its path as the source, with an empty
                // folder and file name.
                requests[i] = new ImageLoadTask.DownloadRequest(imagePath, "", "");
            }
        }

        downloadTask.execute(requests);
    }

    /**
     * Keeps the sub-item count from the start of the download, so success is judged against the
     * requests actually sent.
     */
    class DownloadCallback implements ImageLoadTask.DownloadEventListener {
        final PuzzleDownloadDialog dialog;
        final int itemCount;

        DownloadCallback(PuzzleDownloadDialog dialog, int itemCount) {
            this.dialog = dialog;
            this.itemCount = itemCount;
        }

        @Override
        public void onItemProgress(ImageLoadTask.DownloadProgress downloadProgress) {
            String path = downloadProgress.getItem().getTargetPath();
            // Items reported as local have their file at the source path, so the preview loads
            // from there instead of the target.
            if (downloadProgress.getItem().isLocal()) {
                path = downloadProgress.getItem().getSourcePath();
            }

            dialog.updateProgress(path, downloadProgress.getCompletedCount(), itemCount);
        }

        @Override
        public void onBatchFinished(ImageLoadTask.DownloadResult results) {
            // Waits 750 ms before showing the result, so the last progress update stays on screen
            // for a moment.
            dialog.handler.postDelayed(new DownloadResultRunnable(this, results), 750);
        }

        class DownloadResultRunnable implements Runnable {
            final DownloadCallback callback;
            final ImageLoadTask.DownloadResult result;

            DownloadResultRunnable(DownloadCallback callback, ImageLoadTask.DownloadResult result) {
                this.callback = callback;
                this.result = result;
            }

            @Override
            public void run() {
                int count = result.succeeded.size();

                // Success needs every request to succeed. With 12 sub-items and 11 successes the
                // error branch runs, and the message shows failed.size() in place of XX.
                if (count == callback.itemCount) {
                    if (callback.dialog.listener != null) {
                        // onDownloaded is sent before the UI changes; a later close through Done
                        // still sends onCancelled.
                        callback.dialog.listener.onDownloaded(callback.dialog.item);
                    }

                    callback.dialog.titleLabel.setText(R.string.download_completed);
                    callback.dialog.retryButton.setVisibility(View.GONE);
                    // The Cancel button fades out and Done fades in. Both call cancelDownload, so
                    // they differ only in label.
                    callback.dialog.crossfade(callback.dialog.cancelButton, callback.dialog.doneButton, true);
                    callback.dialog.setCancelable(true);
                }
                else {
                    String str = callback.dialog.getContext().getResources().getString(R.string.downloading_x_failed);
                    // The string resource holds an XX placeholder that is replaced with the number
                    // of failed items.
                    str = str.replace("XX", String.valueOf(result.failed.size()));

                    callback.dialog.errorLabel.setText(str);
                    callback.dialog.titleLabel.setText(R.string.download_error);
                    callback.dialog.retryButton.setVisibility(View.VISIBLE);
                    SoundManager.getInstance(callback.dialog.getContext()).playSound("puzzle_package_download_failed", 0L);
                    // The dialog becomes cancelable again and Retry is now visible, so the user
                    // can retry or close.
                    callback.dialog.crossfade(callback.dialog.progressPanel, callback.dialog.errorPanel, true);
                    callback.dialog.setCancelable(true);
                }
            }
        }
    }

    /**
     * Loads at high priority with no disk cache and no animation; each call replaces the image
     * shown before.
     */
    private void loadPreview(String url) {
        DrawableTypeRequest<String> builder = Glide.with(getContext()).load(url);
        builder.priority(Priority.HIGH);
        builder.diskCacheStrategy(DiskCacheStrategy.NONE);
        builder.dontAnimate();
        builder.into(previewImage);
    }

    private void updateProgress(String url, int progress, int total) {
        // Progress above total is ignored, so late or extra updates do not move the bar past its
        // end.
        if (progress > total) {
            return;
        }

        // The secondary bar shows the item in flight. With total 5, progress 2 shows primary 2 and
        // secondary 3, and progress 5 shows 5 for both.
        int secondary = progress + 1;
        if (progress == total)
            secondary = progress;

        progressBar.setMax(total);
        progressBar.setProgress(progress);
        progressBar.setSecondaryProgress(secondary);

        String str = getContext().getResources().getString(R.string.downloading_x_of_y);
        // The XX and YY placeholders become the completed count and the total, so the text reads
        // like 2 of 5.
        str = str.replace("XX", String.valueOf(progress));
        str = str.replace("YY", String.valueOf(total));
        progressText.setText(str);

        // beginDownload passes an empty URL for the reset, which skips the preview, the sound and
        // hiding the spinner. The first real item hides the spinner.
        if (url.length() > 0) {
            if (loadingIndicator.getVisibility() == View.VISIBLE) {
                loadingIndicator.hide();
            }

            loadPreview(url);
            SoundManager.getInstance(getContext()).playSound("puzzle_item_downloaded", 0L);
        }
    }

    private void crossfade(View from, final View to, final boolean animate) {
        // Does nothing unless from is visible and to is hidden, so calling it again or in the
        // wrong state changes nothing.
        if (from.getVisibility() != View.VISIBLE || to.getVisibility() == View.VISIBLE)
            return;

        if (animate) {
            final View v = from;
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(400);
            // The listener is attached after the animation starts; its end callback still runs
            // because the animation finishes later.
            from.startAnimation(anim);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // from is hidden only after its fade-out ends, then to fades in over another
                    // 400 ms.
                    v.setVisibility(View.GONE);
                    // to is checked again because something else may have shown it during the
                    // first 400 ms; in that case it is not animated a second time.
                    if (to.getVisibility() != View.VISIBLE) {
                        if (animate) {
                            AlphaAnimation anim = new AlphaAnimation(0, 1);
                            anim.setDuration(400);
                            to.startAnimation(anim);
                            to.setVisibility(View.VISIBLE);
                        } else {
                            to.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            from.setVisibility(View.GONE);
            to.setVisibility(View.VISIBLE);
        }
    }

    public void beginDownload(StoreItem item, boolean showPreview) {
        // The dialog stays non-cancelable until DownloadResultRunnable runs, so a back press
        // cannot close it during the download.
        setCancelable(false);
        loadingIndicator.show();

        // true resets panels, buttons and title to the starting state. retryDownload passes false
        // because it has already changed them with its crossfade.
        if (showPreview) {
            progressPanel.setVisibility(View.VISIBLE);
            errorPanel.setVisibility(View.GONE);

            cancelButton.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);

            titleLabel.setText(R.string.downloading_dot_dot_dot);
        }

        this.item = item;
        // Shows 0 of N, with the secondary bar at 1, and an empty URL so no preview loads yet.
        updateProgress("", 0, item.getSubItems().size());

        // Give the dialog time to show before the download starts
        handler.postDelayed(startDownloadRunnable, 750);
    }
}
