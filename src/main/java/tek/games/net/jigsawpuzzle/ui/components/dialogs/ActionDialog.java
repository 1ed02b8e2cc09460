/*
 * Builds a two-button dialog on BaseDialog with a 100 ms fade and a dimmed background. Content is
 * set in two steps: setContent stores resource ids and applyLayout writes them into the views.
 * Calls to setSubtitle, setMessage or setMessageHtml go in between, to add text that applyLayout
 * must not overwrite. Back press, and outside taps when allowed, go through cancel to dismiss,
 * which tells the listener once for each close of a showing dialog.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;

import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/**
 * Dialog offering two actions (e.g. the two sign-in providers) under a title, subtitle and
 * message. A tap reports "Positive" or "Negative" and leaves closing to the listener.
 */
public class ActionDialog extends BaseDialog {

    public interface ActionDialogListener {
        void onDismissed();

        /**
         * role is "Positive" or "Negative", as passed to reportOnClick.
         */
        void onButtonClicked(String role);
    }

    private final ActionDialogListener listener;
    private final LabelView titleLabel;
    private final ImageView titleIcon;
    private final LabelView subtitleLabel;
    private final LabelView messageLabel;
    private final CompositeButton positiveButton;
    private final CompositeButton negativeButton;
    /**
     * -1 marks a part as absent; showTitle, showButton and applyLayout test each one against it.
     */
    private int title = -1, titleIconResource = -1, message = -1;
    private int positiveText = -1, positiveIcon = -1, negativeText = -1, negativeIcon = -1;

    public ActionDialog(Context context, boolean cancelOnTouchOutside, ActionDialogListener listener) {
        super(context, R.layout.dialog_action, 100L, cancelOnTouchOutside, true);
        this.listener = listener;
        useDefaultWidth();
        titleLabel = (LabelView) findViewById(R.id.txtDialogTitle);
        titleIcon = (ImageView) findViewById(R.id.imgDialogTitle);
        subtitleLabel = (LabelView) findViewById(R.id.txtDialogSubtitle);
        messageLabel = (LabelView) findViewById(R.id.txtDialogMessage);
        // Lets links in text set by setMessageHtml respond to taps.
        messageLabel.setMovementMethod(LinkMovementMethod.getInstance());
        positiveButton = reportOnClick(R.id.btnPositiveResponse, "Positive");
        negativeButton = reportOnClick(R.id.btnNegativeResponse, "Negative");
    }

    private CompositeButton reportOnClick(int id, final String role) {
        CompositeButton button = (CompositeButton) findViewById(id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes the buttons do nothing.
                if (listener != null) {
                    listener.onButtonClicked(role);
                }
            }
        });
        return button;
    }

    /**
     * Keeps the title, its icon, the message and the two buttons (-1 = none) for applyLayout.
     * The subtitle is cleared; set it again after this call.
     */
    public void setContent(int title, int titleIconResource, int message, int positiveText, int positiveIcon,
                           int negativeText, int negativeIcon) {
        this.title = title;
        this.titleIconResource = titleIconResource;
        this.message = message;
        this.positiveText = positiveText;
        this.positiveIcon = positiveIcon;
        this.negativeText = negativeText;
        this.negativeIcon = negativeIcon;
        // Only the subtitle view is touched here; every other view keeps its state until
        // applyLayout.
        subtitleLabel.setVisibility(View.GONE);
    }

    public void setSubtitle(String text) {
        subtitleLabel.setVisibility(View.VISIBLE);
        subtitleLabel.setText(text);
    }

    public void setMessage(String text) {
        messageLabel.setText(text);
        // Clearing the stored id stops applyLayout from replacing this text with the resource
        // message. If setContent is called after this, the id given there wins instead.
        message = -1;
        messageLabel.setVisibility(View.VISIBLE);
    }

    /** The message as HTML; its links open when tapped. */
    public void setMessageHtml(String html) {
        messageLabel.setText(AppUtils.fromHtmlText(html));
        message = -1;
        messageLabel.setVisibility(View.VISIBLE);
    }

    /** Puts the content of setContent into the views; a part given as -1 is hidden. */
    public void applyLayout() {
        showTitle(titleLabel, titleIcon, title, titleIconResource);
        // With message at -1 the label is left as it is, so text from setMessage or setMessageHtml
        // survives. A label never given text keeps its layout visibility.
        if (message > -1) {
            messageLabel.setText(message);
            messageLabel.setVisibility(View.VISIBLE);
        }
        showButton(positiveButton, positiveText, positiveIcon);
        showButton(negativeButton, negativeText, negativeIcon);
    }

    @Override
    public void cancel() {
        // Routing cancel to dismiss makes back press and outside taps report onDismissed like any
        // other close.
        dismiss();
    }

    @Override
    public void dismiss() {
        // Read before super.dismiss, after which isShowing is false; a second dismiss, or one on a
        // dialog never shown, then does not notify the listener.
        boolean wasShowing = isShowing();
        super.dismiss();
        if (wasShowing && listener != null) {
            listener.onDismissed();
        }
    }
}
