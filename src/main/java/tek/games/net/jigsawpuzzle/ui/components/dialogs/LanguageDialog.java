/*
 * A language picker showing English, French, German and Spanish in a horizontal list. The current
 * choice comes from the stored preference, falling back to the device language, and is passed to
 * each item. The adapter reports a pick to LanguageListener, and any close reports null.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import app.util.AppUtils;
import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LanguageAdapter;
import tek.games.net.jigsawpuzzle.ui.components.LanguageItem;

public class LanguageDialog extends BaseDialog {

    private LanguageAdapter adapter;
    private String defaultLanguage = "en";
    private String userSelectedLanguage;

    private RecyclerView languageList;
    private LinearLayoutManager layoutManager;

    private LanguageListener listener;

    public interface LanguageListener {
        public void onLanguageSelected(LanguageItem languageItem);
    }

    public LanguageDialog(Context context, LanguageListener listener) {
        super(context, R.layout.dialog_app_language_selection, 250L, true, false);

        // This overwrites the "en" initializer, so the fallback is always the device's lowercased
        // language code.
        defaultLanguage = Locale.getDefault().getLanguage().toLowerCase();
        userSelectedLanguage = PreferenceStore.getInstance(context).getString("userSelectedAppLanguage", defaultLanguage);
        // A stored empty string is treated as unset and replaced by the device language.
        userSelectedLanguage = userSelectedLanguage.length() == 0 ? defaultLanguage : userSelectedLanguage;

        this.listener = listener;
        setUpViews();
    }

    private void setUpViews() {

        //set window placement on the screen
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        int dialogWidth = (int)getContext().getResources().getDimension(R.dimen.puzzle_config_dialog_width_dp);
        params.width = dialogWidth;

        getWindow().setAttributes(params);

        //setup adapter
        adapter = buildLanguageItems();
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        languageList = findViewById(R.id.languageSelectionList);
        languageList.setHasFixedSize(true);
        languageList.setLayoutManager(layoutManager);
        languageList.setAdapter(adapter);
    }

    private LanguageAdapter buildLanguageItems(){
        ArrayList<LanguageItem> languages = new ArrayList<>();

        String simCountryIso = AppUtils.getSimCountryCode(getContext()).toLowerCase();
        int englishFlagResource = R.drawable.ic_app_language_english_alt_48dp;
        // The code is already lowercased, and SIM countries us, usa, ca or canada switch English
        // to the alternate icon.
        if (simCountryIso.equalsIgnoreCase("us") ||
                simCountryIso.equalsIgnoreCase("usa") ||
                simCountryIso.equalsIgnoreCase("ca") ||
                simCountryIso.equalsIgnoreCase("canada")) {
            englishFlagResource = R.drawable.ic_app_language_american_alt_48dp;
        }

        // Each item gets the current selection and its own language code, so it can compare the
        // two.
        languages.add(new LanguageItem(userSelectedLanguage, "en", getContext().getResources().getString(R.string.app_language_english), englishFlagResource));
        languages.add(new LanguageItem(userSelectedLanguage, "fr", getContext().getResources().getString(R.string.app_language_french), R.drawable.ic_app_language_french_alt_48dp));
        languages.add(new LanguageItem(userSelectedLanguage, "de", getContext().getResources().getString(R.string.app_language_german), R.drawable.ic_app_language_german_alt_48dp));
        languages.add(new LanguageItem(userSelectedLanguage, "es", getContext().getResources().getString(R.string.app_language_spanish), R.drawable.ic_app_language_spanish_alt_48dp));

        return new LanguageAdapter(languages, getContext(), listener);
    }

    @Override
    public void cancel() {
        // super.dismiss avoids a second callback through the dismiss override, and the listener
        // gets null whenever the dialog closes.
        super.dismiss();

        if (listener != null) {
            listener.onLanguageSelected(null);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (listener != null) {
            listener.onLanguageSelected(null);
        }
    }

}
