/*
 * Shows the ad-consent dialog and stores the player's choice through PreferenceStore, then closes
 * itself; each of the two buttons stores an answer and ends the dialog.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import app.ads.AdManager;
import app.util.PreferenceStore;

import tek.games.net.jigsawpuzzle.R;

/**
 * Asks for consent to personalised ads and saves the answer ("true" or "false") under
 * AdManager.CONSENT_KEY, where the ad code reads it.
 */
public class StartupDialog extends BaseDialog {

    public StartupDialog(Context context, boolean cancelOnTouchOutside) {
        super(context, R.layout.dialog_startup, 250L, cancelOnTouchOutside, true);
        findViewById(R.id.btnAllowPersonalizedAds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAnswer(true);
            }
        });
        findViewById(R.id.btnDenyPersonalizedAds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAnswer(false);
            }
        });
    }

    /**
     * Makes hostActivity the owner when it is given; a null activity leaves the dialog without an
     * owner.
     */
    public StartupDialog(Context context, Activity hostActivity) {
        this(context, true);
        if (hostActivity != null) {
            setOwnerActivity(hostActivity);
        }
    }

    private void saveAnswer(boolean personalizedAds) {
        // String.valueOf turns the boolean into exactly the text the ad code expects, and dismiss
        // runs only after the answer is stored.
        PreferenceStore.getInstance(getContext()).putString(AdManager.CONSENT_KEY, String.valueOf(personalizedAds));
        dismiss();
    }
}
