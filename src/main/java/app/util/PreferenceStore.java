/*
 * Shared settings store bound to the application context, over one private SharedPreferences file.
 * Every value is written as a string, and the typed getters parse it and fall back to their
 * default.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings: every value is kept as a string, and the typed getters parse it. */
public class PreferenceStore {

    private static PreferenceStore instance;
    private final Context context;
    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("PuzzlePreferences", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A new store is made when the application context differs from the one held.
        if (instance == null || instance.context != application) instance = new PreferenceStore(application);
        return instance;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        try {
            // A missing key parses the default's own text; " 42 " gives 42, and "abc" gives the
            // default.
            return Integer.parseInt(getString(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(getString(key, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        // The default is only used for a missing key; any stored text other than "true" (ignoring
        // case) gives false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
