/*
 * Asks the user to confirm a choice with Positive and Negative buttons and offers a
 * do-not-show-again checkbox. Each button passes its response string and the checkbox state to the
 * listener, but does not close the dialog itself. Dismiss and cancel both call onCancelled. So
 * when a response is followed by a dismiss, the listener also gets onCancelled.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class PanLockConfirmationDialog extends BaseDialog {
    private ConfirmationListener listener;
    private LabelView doNotShowLabel;
    private CheckBox doNotShowCheckBox;
    private CompositeButton positiveButton, negativeButton;

    public interface ConfirmationListener {
        void onResponse(String response, boolean doNotShowAgain);
        void onCancelled();
    }

    /**
     * The cancellable flag is passed straight to BaseDialog; the listener may be null, and then
     * clicks and closes report nothing.
     */
    public PanLockConfirmationDialog(Context context, boolean cancellable, ConfirmationListener l) {
        super(context, R.layout.dialog_pan_lock_confirmation, 100L, cancellable, true);
        this.listener = l;
        setupViews();
    }

    @Override
    public void cancel() {
        // Cancelling is handled as a plain dismiss
        super.dismiss();
        // The same call appears in dismiss, so any close reports onCancelled whether or not a
        // response came first.
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onCancelled();
        }
    }

    private void setupViews() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        // The dimension resource is resolved to pixels and cast to int, which drops the fraction.
        lp.width = (int) getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(lp);

        positiveButton = (CompositeButton) findViewById(R.id.btnPositiveResponse);
        negativeButton = (CompositeButton) findViewById(R.id.btnNegativeResponse);
        doNotShowCheckBox = (CheckBox) findViewById(R.id.chkDoNotShowAgain);
        doNotShowLabel = (LabelView) findViewById(R.id.txtDoNotShowAgain);
        // Tapping the label flips the checkbox, so the text works as part of the checkbox.
        doNotShowLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doNotShowCheckBox != null) {
                    doNotShowCheckBox.setChecked(!doNotShowCheckBox.isChecked());
                }

            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // A missing checkbox counts as unchecked, so doNotShowAgain is then false.
                    listener.onResponse("Positive", doNotShowCheckBox != null ? doNotShowCheckBox.isChecked() : false);
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Sends the same checkbox state as the positive button; only the response
                    // string differs.
                    listener.onResponse("Negative", doNotShowCheckBox != null ? doNotShowCheckBox.isChecked() : false);
                }
            }
        });
    }
}
