/*
 * Shows a store item's thumbnail in a fixed-size, centred dialog, with a shimmering loading state,
 * an error state and a close button. setPuzzleItem switches to the loading state and starts a
 * Glide request. The request listener then hides the loading views and shows either the bitmap or
 * the error holder. Once the error holder is visible, a tap on the thumbnail area runs the same
 * show-and-load steps again.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import app.puzzle.data.StoreItem;
import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class ImageViewerDialog extends BaseDialog {

    private ImageView previewImage;
    private CompositeButton closeButton;
    private LinearLayout errorHolder;
    private LinearLayout loadingHolder;
    private RelativeLayout thumbnailHolder;
    private LabelView pleaseWaitLabel;
    private LabelView downloadLabel;

    public ImageViewerDialog(Context context) {
        super(context, R.layout.dialog_image_viewer, 250L, true, true);
        initViews();
    }


    @Override
    public void show() {
        super.show();
    }

    @Override
    public void cancel() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void initViews() {


        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // Window size comes from dimension resources; the cast truncates each one to whole pixels.
        layoutParams.width = (int) getContext().getResources().getDimension(R.dimen.image_viewer_dialog_width_dp);
        layoutParams.height = (int) getContext().getResources().getDimension(R.dimen.image_viewer_dialog_height_dp);

        getWindow().setAttributes(layoutParams);

        previewImage = (ImageView) findViewById(R.id.imgPuzzlePreview);
        closeButton = (CompositeButton) findViewById(R.id.btnClose);
        errorHolder = (LinearLayout) findViewById(R.id.thumbnailErrorHolder);
        loadingHolder = (LinearLayout) findViewById(R.id.thumbnailLoadingHolder);
        thumbnailHolder = (RelativeLayout) findViewById(R.id.pnlThumbnailHolder);
        pleaseWaitLabel = (LabelView) findViewById(R.id.txtPleaseWait);
        downloadLabel = (LabelView) findViewById(R.id.txtDownloadInProgress);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void showLoading() {
        // Cancels any earlier request bound to the image view and blanks it, so a late result for
        // a previous item cannot appear after the loading state is shown.
        Glide.clear(previewImage);
        previewImage.setImageBitmap(null);
        errorHolder.setVisibility(View.INVISIBLE);
        loadingHolder.setVisibility(View.VISIBLE);
        pleaseWaitLabel.startShimmer(20, 1000, 1500, ContextCompat.getColor(getContext(), R.color.colorShimmer));
        downloadLabel.startShimmer(20, 1000, 1500, ContextCompat.getColor(getContext(), R.color.colorShimmer));
    }

    public void setPuzzleItem(final StoreItem item) {
        // The trace is stopped right after the request starts, so it times only the setup, not the
        // asynchronous download.
        Trace appTrace = FirebasePerformance.startTrace("PuzzleConfigDialog->setPuzzleItem");

        // tapping the thumbnail after a failed load retries it
        thumbnailHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while loading or after a successful load do nothing; each setPuzzleItem
                // call replaces this handler, so a retry always loads the latest item.
                if (errorHolder.getVisibility() == View.VISIBLE) {
                    showLoading();
                    loadThumbnail(item);
                }
            }
        });

        showLoading();
        loadThumbnail(item);
        appTrace.stop();
    }

    private void loadThumbnail(StoreItem item) {
        try {
            // Builds a bitmap request for the item's thumbnail path.
            BitmapRequestBuilder<String, Bitmap> requestBuilder = Glide.with(getContext())
                    .load(item.getThumbnailPath(getContext(), true))
                    .asBitmap();

            requestBuilder.priority(Priority.HIGH);
            // Both callbacks return true, which tells Glide the listener has handled the outcome;
            // Glide then leaves the target alone, so onResourceReady sets the bitmap itself.
            requestBuilder.listener(new RequestListener<String, Bitmap>() {
                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                    // A failure stops the shimmer and makes the error holder visible, which
                    // enables the retry tap set up in setPuzzleItem.
                    loadingHolder.setVisibility(View.INVISIBLE);
                    errorHolder.setVisibility(View.VISIBLE);
                    pleaseWaitLabel.stopShimmer();
                    downloadLabel.stopShimmer();
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    loadingHolder.setVisibility(View.INVISIBLE);
                    errorHolder.setVisibility(View.INVISIBLE);
                    pleaseWaitLabel.stopShimmer();
                    downloadLabel.stopShimmer();
                    previewImage.setImageBitmap(resource);
                    return true;
                }
            });

            // Glide's disk cache is neither read nor written for this thumbnail, and dontAnimate
            // shows the bitmap without a transition.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
            requestBuilder.dontAnimate();
            requestBuilder.into(previewImage);

        } catch (Exception ex) {
            // An exception while building the request is only passed to
            // AppUtils.getExceptionMessage, which leaves the loading state on screen.
            AppUtils.getExceptionMessage(ex);
        }
    }
}
