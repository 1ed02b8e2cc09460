package app.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Saves the app language the user picked (read back by LanguageDialog) and applies it.
 */
public class LocaleHelper {

    private static final String SELECTED_LANGUAGE_KEY = "userSelectedAppLanguage";

    /**
     * Saves the language code, makes it the default locale of the app's resources and recreates
     * the activity so its texts are loaded again in that language.
     */
    public static void setLocale(Activity activity, String languageCode) {
        PreferenceStore.getInstance(activity).putString(SELECTED_LANGUAGE_KEY, languageCode);
        applySavedLocale(activity);
        activity.recreate();
    }

    /**
     * Makes the saved language the default locale of the app's resources; an empty or missing
     * value keeps the device language. Called by every screen before its layout is inflated.
     */
    public static void applySavedLocale(Activity activity) {
        String languageCode = PreferenceStore.getInstance(activity).getString(SELECTED_LANGUAGE_KEY, "");
        if (languageCode.length() == 0) return;

        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        updateResources(activity.getResources(), locale);
        updateResources(activity.getApplicationContext().getResources(), locale);
    }

    private static void updateResources(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
