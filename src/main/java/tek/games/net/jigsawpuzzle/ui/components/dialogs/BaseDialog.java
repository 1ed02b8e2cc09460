package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Base of the app's dialogs: a title-less window on a transparent background holding the given
 * layout, owned by the activity it was built with. Its content fades in over animationDuration ms
 * when shown; subclasses that override onShow call super.onShow.
 */
public class BaseDialog extends Dialog implements DialogInterface.OnShowListener {

    private final long animationDuration;

    /**
     * @param cancelOnTouchOutside whether a tap outside the window closes the dialog
     * @param dimBehind whether the screen behind the dialog is dimmed
     */
    public BaseDialog(Context context, int layoutResource, long animationDuration, boolean cancelOnTouchOutside, boolean dimBehind) {
        super(context);
        this.animationDuration = animationDuration;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResource);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (!dimBehind) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setOnShowListener(this);
    }

    /** Centres the window at the default dialog width. */
    protected void useDefaultWidth() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(layoutParams);
    }

    /** Shows the title and its icon; -1 hides a part. */
    protected static void showTitle(LabelView titleLabel, ImageView titleIcon, int title, int titleIconResource) {
        titleLabel.setVisibility(title > -1 ? View.VISIBLE : View.GONE);
        if (title > -1) titleLabel.setText(title);
        titleIcon.setVisibility(titleIconResource > -1 ? View.VISIBLE : View.GONE);
        if (titleIconResource > -1) titleIcon.setImageResource(titleIconResource);
    }

    /** Shows the button with its text and icon when it has either; -1 is none. Gives whether it shows. */
    protected static boolean showButton(CompositeButton button, int text, int icon) {
        if (text > -1) button.setText(text);
        if (icon > -1) button.setImageDrawableAnimated(icon, false);
        boolean hasContent = text > -1 || icon > -1;
        button.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        return hasContent;
    }

    public Activity getHostActivity() {
        return getOwnerActivity();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        View content = getWindow().getDecorView();
        content.setAlpha(0f);
        content.animate().alpha(1f).setDuration(animationDuration);
    }

    /**
     * Closes the dialog, after fading its content out when animated.
     */
    public void close(boolean animated) {
        if (!animated || !isShowing()) {
            dismiss();
            return;
        }
        getWindow().getDecorView().animate().alpha(0f).setDuration(animationDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }
}
