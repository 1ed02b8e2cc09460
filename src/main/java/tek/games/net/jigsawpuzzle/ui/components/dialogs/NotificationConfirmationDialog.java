/*
 * Builds a configurable confirmation prompt. Callers fill in the title, icon, question, button
 * text and button icons through setters, and each setter shows its view only when given a usable
 * value. The two buttons report "Positive" or "Negative" to the ConfirmationListener, together
 * with the reward checkbox state. Every close, by cancel or dismiss, reports onDismissed. The
 * buttons do not close the dialog themselves; the caller does that.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class NotificationConfirmationDialog extends BaseDialog {

    public interface ConfirmationListener {
        void onOptionChosen(String selection, boolean allowReward);
        void onDismissed();
    }

    private LabelView titleLabel;
    private ImageView titleIcon;
    private LabelView questionLabel;
    private CompositeButton positiveButton;
    private CompositeButton negativeButton;
    private CheckBox rewardCheckBox;
    private LabelView rewardLabel;
    /**
     * Set through setConfirmationListener and cleared by hideAll; every callback checks it for
     * null.
     */
    private ConfirmationListener listener;

    /**
     * The reward row is made visible by showRewardOption.
     */
    public NotificationConfirmationDialog(Context context, boolean cancelOnTouchOutside) {
        // cancelOnTouchOutside is passed straight to BaseDialog.
        super(context, R.layout.dialog_notification_confirmation, 100L, cancelOnTouchOutside, true);
        initViews();
    }

    private void initViews(){

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = (int)getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(layoutParams);


        titleLabel = (LabelView) findViewById(R.id.txtDialogTitle);
        titleIcon = (ImageView) findViewById(R.id.imgDialogTitle);
        questionLabel = (LabelView) findViewById(R.id.txtDialogQuestion);

        positiveButton = (CompositeButton)findViewById(R.id.btnPositiveResponse);
        negativeButton = (CompositeButton) findViewById(R.id.btnNegativeResponse);
        rewardCheckBox = (CheckBox)findViewById(R.id.chkAllowRewardNotifications);
        rewardLabel = (LabelView) findViewById(R.id.txtAllowRewardNotifications);

        // Tapping the label text flips the checkbox, so the label and box act as one control.
        rewardLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rewardCheckBox != null){
                    rewardCheckBox.setChecked(!rewardCheckBox.isChecked());
                }
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){

                    // The checkbox is read even while the reward row is hidden, so its current
                    // checked state is reported either way.
                    boolean allowReward = false;
                    if(rewardCheckBox != null){
                        allowReward = rewardCheckBox.isChecked();
                    }
                    // Reports the choice without dismissing; closing is up to the caller.
                    listener.onOptionChosen("Positive", allowReward);
                }

            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    boolean allowReward = false;
                    if(rewardCheckBox != null){
                        allowReward = rewardCheckBox.isChecked();
                    }
                    listener.onOptionChosen("Negative", allowReward);
                }

            }
        });
    }

    /**
     * Hides every part and drops the listener. A caller reusing the dialog then shows the parts it
     * needs through the setters and must call setConfirmationListener again; until then, clicks
     * and closes report nothing.
     */
    public void hideAll(){
        if(titleLabel != null){
            titleLabel.setVisibility(View.GONE);
        }
        if(titleIcon != null){
            titleIcon.setVisibility(View.GONE);
        }
        if(questionLabel != null){
            questionLabel.setVisibility(View.GONE);
        }
        if(positiveButton != null){
            positiveButton.setVisibility(View.GONE);
        }
        if(negativeButton != null){
            negativeButton.setVisibility(View.GONE);
        }
        if(rewardCheckBox != null){
            rewardCheckBox.setVisibility(View.GONE);
        }
        if(rewardLabel != null){
            rewardLabel.setVisibility(View.GONE);
        }
        this.listener = null;

    }

    public void showRewardOption(){
        if(rewardCheckBox != null){
            rewardCheckBox.setVisibility(View.VISIBLE);
        }
        if(rewardLabel != null){
            rewardLabel.setVisibility(View.VISIBLE);
        }
    }

    public void hidePositiveButton(){
        if(positiveButton != null){
            positiveButton.setVisibility(View.GONE);
        }
    }

    public void showPositiveButton(){
        if(positiveButton != null){
            positiveButton.setVisibility(View.VISIBLE);
        }
    }

    public void  showNegativeButton(){
        if(negativeButton != null){
            negativeButton.setVisibility(View.VISIBLE);
        }
    }

    public void setIcon(int resource){
        // A negative resource id such as -1 leaves the icon as it was, which is hidden after
        // hideAll.
        if(resource > -1){
            titleIcon.setVisibility(View.VISIBLE);
            titleIcon.setImageResource(resource);
        }
    }

    public void setTitle(String text){
        // Null or empty text leaves the title as it was rather than clearing it.
        if(text != null && text.length() > 0){
            titleLabel.setVisibility(View.VISIBLE);
            titleLabel.setText(text);
        }

    }

    public void setQuestionText(String text){
        if(text != null && text.length() > 0){
            questionLabel.setVisibility(View.VISIBLE);
            questionLabel.setText(text);
        }
    }

    /**
     * Same rule as setQuestionText, but the text is converted by AppUtils.fromHtmlText before it
     * is set.
     */
    public void setLocalizedQuestion(String htmlText){
        if(htmlText != null && htmlText.length() > 0){
            questionLabel.setVisibility(View.VISIBLE);
            questionLabel.setText(AppUtils.fromHtmlText(htmlText));
        }
    }

    /**
     * A negative id skips that part, so text and icon can be changed separately, and the icon is
     * set with the animation flag off. This setter does not change visibility, so after hideAll
     * the button also needs showNegativeButton.
     */
    public void setNegativeButton(int buttonTextId, int iconResource){
        if(negativeButton != null) {
            if(buttonTextId > -1){
                negativeButton.setText(buttonTextId);
            }
            if(iconResource > -1){
                negativeButton.setImageDrawableAnimated(iconResource, false);
            }
        }
    }

    /**
     * Mirrors setNegativeButton; after hideAll, pair it with showPositiveButton.
     */
    public void setPositiveButton(int buttonTextId, int iconResource){
        if(positiveButton != null) {
            if(buttonTextId > -1){
                positiveButton.setText(buttonTextId);
            }
            if(iconResource > -1){
                positiveButton.setImageDrawableAnimated(iconResource, false);
            }
        }
    }

    public void setConfirmationListener(ConfirmationListener listener){
        this.listener = listener;
    }

    @Override
    public void cancel() {
        // Both close paths call super.dismiss and then onDismissed, so the listener hears one
        // onDismissed per close.
        super.dismiss();
        if(listener != null){
            listener.onDismissed();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if(listener != null){
            listener.onDismissed();
        }
    }



}
