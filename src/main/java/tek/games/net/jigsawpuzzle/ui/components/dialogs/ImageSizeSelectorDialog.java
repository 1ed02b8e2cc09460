/*
 * Shows a slider that sets the preview image scale between 35 and 65, reporting each slider change
 * to a listener and saving the scale to preferences when a drag ends. The dialog sits at the top
 * centre, 70% of a layout width and shifted left, and closes itself after autoDismissDelay unless
 * the slider moved first. Every dismiss or cancel stops that timer and reports -1 to the listener,
 * so listeners see -1 as the close signal.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.SeekBar;

import app.util.AppUtils;
import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;

public class ImageSizeSelectorDialog extends BaseDialog implements SeekBar.OnSeekBarChangeListener {
    private long autoDismissDelay;
    private SizeChangeListener listener;
    private SeekBar sizeSlider;
    /**
     * Created without a Looper, so it runs on the thread that builds the dialog; it carries only
     * the auto-dismiss runnable posted in onShow.
     */
    private final Handler autoDismissHandler = new Handler();
    /**
     * Set by slider changes and by closing; the auto-dismiss runnable skips dismiss when it is
     * true.
     */
    private boolean userTouched = false;
    /**
     * Starts as the stored preference; after a slider change it always lies between 35 and 65.
     */
    private int scale;
    
    public interface SizeChangeListener {
        void onScaleChanged(int progress);
    }

    public ImageSizeSelectorDialog(Context context, long autoDismissDelay, SizeChangeListener listener) {
        super(context, R.layout.dialog_preview_image_size_selector, 250L, false, false);

        this.autoDismissDelay = autoDismissDelay;
        this.scale = loadSavedScale(context);
        this.listener = listener;
        setupViews();
    }

    private void setupViews() {
        int[] dialogLayout = AppUtils.getPuzzleLayout(getContext());

        int maxWidth = 1500;
        // Seventy percent of the first layout value, capped at 1500 pixels; a value of 1080 gives
        // 1080 * 70 / 100 = 756.
        int width = Math.min(dialogLayout[0] * 70 / 100, maxWidth);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.width = width;
        // Moves the dialog left by half of the third layout value; a value of 200 gives x = -100.
        lp.x = -1 * dialogLayout[2] / 2;

        getWindow().setAttributes(lp);

        // Inverse of the mapping in onProgressChanged. The integer division runs before
        // Math.round, so the round has no effect: scale 50 gives 15 * 100 / 30 = 50, scale 65
        // gives 0 and scale 35 gives 100.
        int progress = Math.round((65 - scale) * 100 / 30);
        sizeSlider = findViewById(R.id.sizeSelectorSlider);
        sizeSlider.setProgress(progress);
        sizeSlider.setOnSeekBarChangeListener(this);
    }

    @Override
    public void cancel() {
        // Cancelling is handled as a plain dismiss
        super.dismiss();
        // cancelAutoDismiss also sends -1 to the listener, so cancel reports a close just as
        // dismiss does.
        cancelAutoDismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after the window is gone, so the pending auto-dismiss cannot fire a second dismiss.
        cancelAutoDismiss();
    }

    private void cancelAutoDismiss() {
        try {
            userTouched = true;

            if (autoDismissHandler != null)
                autoDismissHandler.removeCallbacksAndMessages(null);

            if (listener != null) {
                // -1 is outside the 35..65 scale range, so the listener can tell a close apart
                // from a size change.
                listener.onScaleChanged(-1);
            }
        } catch (Exception ex) {
            // Errors from the listener are passed to getExceptionMessage and its result is
            // dropped, so a failing listener cannot stop the dialog from closing.
            AppUtils.getExceptionMessage(ex);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) {
            // Any slider change, including setProgress calls from code, blocks the auto-dismiss.
            userTouched = true;

            if (progress < 0) progress = 0;
            if (progress > 100) progress = 100;

            // Slider 0..100 maps to scale 65..35
            scale = 65 - (progress * 30 / 100);
            listener.onScaleChanged(scale);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The scale is stored only when a drag ends, not on each step, and it is written as a
        // string.
        PreferenceStore.getInstance(getContext()).putString("PreviewImageSizeScale", String.valueOf(scale));
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        super.onShow(dialogInterface);

        // Reset on every show so that changes from an earlier showing do not block the new timer.
        userTouched = false;
        if (autoDismissHandler != null) {
            autoDismissHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Skips the dismiss when the slider moved during the delay; in that case
                        // the dialog stays open until it is closed explicitly.
                        if (!userTouched)
                            ImageSizeSelectorDialog.this.dismiss();
                    } catch (Exception ex) {
                        AppUtils.getExceptionMessage(ex);
                    }
                }
            }, autoDismissDelay);
        }
    }

    public static int loadSavedScale(Context context) {
        PreferenceStore prefs = PreferenceStore.getInstance(context);
        // Falls back to 50 when nothing is stored, which puts the slider at its midpoint.
        return prefs.getInt("PreviewImageSizeScale", 50);
    }
}
