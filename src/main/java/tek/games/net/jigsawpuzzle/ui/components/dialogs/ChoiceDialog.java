package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Dialog with a title, a message, a footer and up to three buttons. A tap reports "Positive",
 * "Negative" or "Neutral" and leaves closing to the listener, so an option can keep the dialog
 * open; every close reports onDismissed.
 */
public class ChoiceDialog extends BaseDialog {

    public interface ConfirmDialogListener {
        void onOptionChosen(String option);

        void onDismissed();
    }

    private final ConfirmDialogListener listener;
    private final LabelView titleLabel;
    private final ImageView titleIcon;
    private final LabelView messageLabel;
    private final LabelView footerLabel;
    private final LinearLayout buttonHolder;
    private final CompositeButton positiveButton;
    private final CompositeButton negativeButton;
    private final CompositeButton neutralButton;
    private boolean hasPositive, hasNegative, hasNeutral;

    public ChoiceDialog(Context context, boolean cancelOnTouchOutside, ConfirmDialogListener listener) {
        super(context, R.layout.dialog_choice, 100L, cancelOnTouchOutside, true);
        this.listener = listener;
        useDefaultWidth();
        titleLabel = (LabelView) findViewById(R.id.txtDialogTitle);
        titleIcon = (ImageView) findViewById(R.id.imgDialogTitle);
        messageLabel = (LabelView) findViewById(R.id.txtDialogMessage);
        footerLabel = (LabelView) findViewById(R.id.txtDialogFooter);
        buttonHolder = (LinearLayout) findViewById(R.id.pnlDialogButtons);
        positiveButton = reportOnClick(R.id.btnPositiveResponse, "Positive");
        negativeButton = reportOnClick(R.id.btnNegativeResponse, "Negative");
        neutralButton = reportOnClick(R.id.btnNeutralResponse, "Neutral");
    }

    private CompositeButton reportOnClick(int id, final String option) {
        CompositeButton button = (CompositeButton) findViewById(id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOptionChosen(option);
                }
            }
        });
        return button;
    }

    /**
     * Sets the title, its icon, the message and the three buttons; -1 leaves a part out. A button
     * shows when it has a text or an icon.
     */
    public void setContent(int title, int titleIconResource, int message, int positiveText, int positiveIcon,
                           int negativeText, int negativeIcon, int neutralText, int neutralIcon) {
        showTitle(titleLabel, titleIcon, title, titleIconResource);
        messageLabel.setVisibility(message > -1 ? View.VISIBLE : View.GONE);
        if (message > -1) messageLabel.setText(message);
        footerLabel.setVisibility(View.GONE);
        hasPositive = showButton(positiveButton, positiveText, positiveIcon);
        hasNegative = showButton(negativeButton, negativeText, negativeIcon);
        hasNeutral = showButton(neutralButton, neutralText, neutralIcon);
    }

    /** The message, as HTML. */
    public void setMessage(String html) {
        setHtml(messageLabel, html);
    }

    /** A second, smaller text under the message, as HTML. */
    public void setFooter(String html) {
        setHtml(footerLabel, html);
    }

    private void setHtml(LabelView label, String html) {
        if (html != null && html.length() > 0) {
            label.setVisibility(View.VISIBLE);
            label.setText(AppUtils.fromHtmlText(html));
        }
    }

    /** Buttons stacked, for three or long labels. */
    public void prepareLayout() {
        buttonHolder.setOrientation(LinearLayout.VERTICAL);
    }

    /** Buttons side by side. */
    public void prepareSimpleLayout() {
        buttonHolder.setOrientation(LinearLayout.HORIZONTAL);
    }

    /** Marks the neutral button, the featured choice of a three-way dialog, in gold. */
    public void applyTheme() {
        highlight(neutralButton);
    }

    /** Marks the positive button, the featured choice of a two-way dialog, in gold. */
    public void applySimpleTheme() {
        highlight(positiveButton);
    }

    private void highlight(CompositeButton featured) {
        for (CompositeButton button : new CompositeButton[]{positiveButton, negativeButton, neutralButton}) {
            button.setTextColor(ContextCompat.getColor(getContext(), button == featured ? R.color.colorGold : R.color.colorWhite));
        }
    }

    /** Hides the three buttons; the show methods bring back those with content. */
    public void hideAll() {
        hidePositiveButton();
        hideNegativeButton();
        neutralButton.setVisibility(View.GONE);
    }

    public void showPositiveButton() {
        if (hasPositive) positiveButton.setVisibility(View.VISIBLE);
    }

    public void hidePositiveButton() {
        positiveButton.setVisibility(View.GONE);
    }

    public void showNegativeButton() {
        if (hasNegative) negativeButton.setVisibility(View.VISIBLE);
    }

    public void hideNegativeButton() {
        negativeButton.setVisibility(View.GONE);
    }

    public void showNeutralOption() {
        if (hasNeutral) neutralButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void cancel() {
        dismiss();
    }

    @Override
    public void dismiss() {
        boolean wasShowing = isShowing();
        super.dismiss();
        if (wasShowing && listener != null) {
            listener.onDismissed();
        }
    }
}
