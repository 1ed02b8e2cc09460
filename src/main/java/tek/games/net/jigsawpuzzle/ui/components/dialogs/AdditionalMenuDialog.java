/*
 * A centered settings menu dialog. Each button reports a fixed index to AdditionalMenuListener.
 * The tutorial button is shown inside PuzzlePlayActivity and the language button everywhere else,
 * and the dialog also shows the app version, a personalized-ads link in GDPR regions and a hidden
 * title tap on some devices. Both cancel and dismiss end in a single onDismissed call.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import app.ads.AdManager;
import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.activities.SampleActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

public class AdditionalMenuDialog extends BaseDialog {

    private LabelView dialogTitleLabel;
    private CompositeButton tutorialButton;
    private CompositeButton appLanguageButton;
    private CompositeButton contactUsButton;
    private CompositeButton faqButton;
    private CompositeButton privacyPolicyButton;
    private CompositeButton supportButton;
    private CompositeButton termsButton;
    private CompositeButton closeButton;
    private LabelView appVersionLabel;
    private LabelView personalizedAdsLabel;
    private AdditionalMenuListener listener;

    public interface AdditionalMenuListener {
        public void onItemClicked(CompositeButton clickedButton, int buttonIndex);
        public void onDismissed();
    }

    public AdditionalMenuDialog(Context context, boolean canCancel, AdditionalMenuListener listener) {
        super(context, R.layout.dialog_additional_menu_items, 100L, canCancel, true);

        // Views are set up before the listener is stored. This works because the click callbacks
        // read the field only when a button is clicked.
        setUpViews();

        this.listener = listener;
    }

    private void setUpViews() {

        //set window placement on the screen
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;

        // getDimension returns pixels as a float, and the cast drops the fraction.
        params.width = (int) getContext().getResources().getDimension(R.dimen.additional_menu_dialog_width_dp);

        getWindow().setAttributes(params);

        //get references to the views to be used in the dialog
        tutorialButton = findViewById(R.id.btnTutorial);
        appLanguageButton = findViewById(R.id.btnAppLanguage);
        contactUsButton = findViewById(R.id.btnContactUs);
        faqButton = findViewById(R.id.btnFaq);
        privacyPolicyButton = findViewById(R.id.btnPrivacyPolicy);
        supportButton = findViewById(R.id.btnSupport);
        termsButton = findViewById(R.id.btnTermsConditions);
        closeButton = findViewById(R.id.btnClose);
        appVersionLabel = findViewById(R.id.txtAppVersion);
        personalizedAdsLabel = findViewById(R.id.txtPersonalizedAds);
        dialogTitleLabel = findViewById(R.id.txtDialogTitle);

        // The indices do not follow button order: the language button is 7 and close is 6, so a
        // listener switching on these numbers must use exactly these values.
        bindButton(tutorialButton, 0);
        bindButton(appLanguageButton, 7);
        bindButton(contactUsButton, 1);
        bindButton(faqButton, 2);
        bindButton(privacyPolicyButton, 3);
        bindButton(supportButton, 4);
        bindButton(termsButton, 5);
        bindButton(closeButton, 6);

        // A null owner activity fails the instanceof check too, so any host other than
        // PuzzlePlayActivity, or none, gets the language button instead of the tutorial.
        if (getOwnerActivity() instanceof PuzzlePlayActivity) {
            tutorialButton.setVisibility(View.VISIBLE);
            appLanguageButton.setVisibility(View.GONE);
        } else {
            tutorialButton.setVisibility(View.GONE);
            appLanguageButton.setVisibility(View.VISIBLE);
        }

        String versionName = AppUtils.getVersionName(getContext());
        appVersionLabel.setText("Version: " + versionName);

        // The link starts hidden and is shown only when the GDPR check passes.
        personalizedAdsLabel.setVisibility(View.GONE);
        if (AdManager.getInstance(getOwnerActivity()).isGdprRegion(getContext())) {
            String adsLinkText = "<u>" + getContext().getResources().getString(R.string.ads_link_text) + "</u>";
            personalizedAdsLabel.setText(AppUtils.fromHtmlText(adsLinkText));
            personalizedAdsLabel.setVisibility(View.VISIBLE);

            personalizedAdsLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the link opens a StartupDialog for the host activity on top of this
                    // menu.
                    StartupDialog startupDialog = new StartupDialog(getContext(), getHostActivity());
                    startupDialog.show();
                }
            });
        }

        // The title opens SampleActivity only when AppUtils.isProblematicDevice is true; otherwise
        // the title has no click handler.
        if (AppUtils.isProblematicDevice()) {
            dialogTitleLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sampleActivityIntent = new Intent(getContext(), SampleActivity.class);
                    getContext().startActivity(sampleActivityIntent);
                }
            });
        }
    }

    @Override
    public void cancel() {
        // super.dismiss is called rather than super.cancel, because Dialog.cancel would route
        // through the dismiss override below and notify the listener twice.
        super.dismiss();

        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * Both parameters are final so the click listener can capture them; the listener field is read
     * at click time, not at bind time.
     */
    private void bindButton(final CompositeButton button, final int index) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClicked(button, index);
                }
            }
        });
    }
}
