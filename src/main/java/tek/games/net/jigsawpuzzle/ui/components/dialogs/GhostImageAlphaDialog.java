/*
 * Shows a slider that sets the alpha of a background preview during play. Each change goes to a
 * listener as a 0..255 value, and the chosen percentage is saved in PreferenceStore under
 * "InGameBackgroundPreviewAlpha". The constructor reads the saved percentage, and initViews places
 * the window and sets the slider from it. onShow arms a timer that closes the dialog unless the
 * slider moves first. Every close path runs resetPreview, which cancels that timer and sends -1 to
 * the listener.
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

public class GhostImageAlphaDialog extends BaseDialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnAlphaChangedListener {
        void onAlphaChanged(int alpha);
    }

    private SeekBar alphaSlider;
    private final Handler handler = new Handler();
    /**
     * Set on any progress change, not only user drags, and read by the auto-dismiss runnable;
     * onShow clears it each time the dialog appears.
     */
    private boolean userAdjusted = false;
    private long autoDismissDelay;
    /**
     * Alpha as a percentage, not the 0..255 value sent to the listener.
     */
    private int alpha;
    private OnAlphaChangedListener listener;

    public GhostImageAlphaDialog(Context context, long autoDismissDelay, OnAlphaChangedListener listener) {
        super(context, R.layout.dialog_ghost_image_alpha_selector,250L, false, false);
        this.autoDismissDelay = autoDismissDelay;
        alpha = loadSavedAlpha(context);
        this.listener = listener;
        initViews();
    }

    /**
     * Saved percentage scaled to 0..255; the default 37 gives 37*255/100 = 94 in integer division.
     */
    public static int getSavedAlpha(Context context){
        int saved = loadSavedAlpha(context);
        return toAlpha(saved);
    }

    private static int loadSavedAlpha(Context context){
        return PreferenceStore.getInstance(context).getInt("InGameBackgroundPreviewAlpha", 37);
    }

    private void resetPreview() {
        try {
            // Marking the dialog as adjusted and dropping pending callbacks stops the auto-dismiss
            // runnable from firing after the dialog has closed.
            userAdjusted = true;
            if(handler != null){
               handler.removeCallbacksAndMessages(null);
            }
            if (listener != null) {
                listener.onAlphaChanged(-1);
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    @Override
    public void cancel() {
        // Goes to super.dismiss rather than this.dismiss, so resetPreview runs once per cancel.
        super.dismiss();
        resetPreview();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        resetPreview();
    }

    private void initViews() {

        int[] screenSize = AppUtils.getPuzzleLayout(getContext());
        // Width is 70% of the first value from getPuzzleLayout, capped at 1500: 1080 gives 756,
        // while 2400 gives 1680 and is capped.
        int dialogWidth = screenSize[0] * 70 / 100;
        if (dialogWidth > 1500) {
            dialogWidth = 1500;
        }

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        layoutParams.width = dialogWidth;
        // Shifts the window left by half of the third value from getPuzzleLayout, relative to the
        // top-centre gravity.
        layoutParams.x = (screenSize[2] * -1) / 2;

        getWindow().setAttributes(layoutParams);

        // Inverse of the mapping in onProgressChanged: the default 37 gives (37-27)*100/20 = 50,
        // the middle of the slider.
        int position = Math.round((alpha - 27) * 100 / 20);

        alphaSlider = (SeekBar) findViewById(R.id.alphaSelectorSlider);
        // Progress is set before the change listener is attached, so building the dialog fires no
        // onProgressChanged and reports no alpha.
        alphaSlider.setProgress(position);
        alphaSlider.setOnSeekBarChangeListener(this);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // With no listener, nothing is updated, not even the stored percentage.
        if (listener != null) {
            userAdjusted = true;

            if(progress < 0){
                progress = 0;
            }
            if(progress > 100){
                progress = 100;
            }
            // slider range 0..100 maps onto an alpha percentage of 27..47
            alpha = (progress * 20 / 100 + 27);
            // Example: progress 50 gives 10+27 = 37 percent, which is sent as 94.
            listener.onAlphaChanged(toAlpha(alpha));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saves the last percentage when the finger lifts, as a string under the key the
        // constructor reads.
        PreferenceStore.getInstance(getContext()).putString("InGameBackgroundPreviewAlpha", String.valueOf(alpha));
    }

    private static int toAlpha(int value){
        // Integer percentage to 0..255: 47 gives 119 and 27 gives 68.
        return value * 255 / 100;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);

        userAdjusted = false;
        if(handler != null){
            // closes the dialog by itself unless the slider was moved in the meantime
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(!userAdjusted){
                            // Goes through the overridden dismiss, so the timed close also runs
                            // resetPreview.
                            dismiss();
                        }
                    }catch (Exception e){
                        AppUtils.getExceptionMessage(e);
                    }
                }
            }, autoDismissDelay);
        }
    }
}
