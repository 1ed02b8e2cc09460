/*
 * Gathers facts about the app build and the device into one JSON object. getDeviceInfo calls each
 * single-value getter in turn and puts the result under a fixed key. The getters can also be
 * called on their own, and they read from the Context given at construction or from global
 * platform state.
 */
package app.util;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import tek.games.net.jigsawpuzzle.R;

/** Facts about the app and the device, sent with each request to the game's server and put into support mails. */
public class RemoteConfig {

    private final Context context;

    public RemoteConfig(Context context) {
        this.context = context;
    }

    /**
     * The keys are the camelCase names of the getters; for example, the value from getLocaleName
     * goes under "locale".
     */
    public JSONObject getDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("appName", getAppName());
            info.put("versionName", getVersionName());
            info.put("versionCode", getVersionCode());
            info.put("model", getDeviceModel());
            info.put("osVersion", getOsVersion());
            info.put("sdkLevel", getSdkLevel());
            info.put("locale", getLocaleName());
        } catch (JSONException e) {
            // If a put fails, the keys already added stay in the object, and it is returned anyway
            // rather than null.
            AppUtils.getExceptionMessage(e);
        }
        return info;
    }

    public String getAppName() {
        return context.getString(R.string.app_name);
    }

    public String getVersionName() {
        return AppUtils.getVersionName(context);
    }

    public int getVersionCode() {
        return AppUtils.getVersionCode(context);
    }

    public String getDeviceModel() {
        // The manufacturer and model are joined by one space.
        return AppUtils.getManufacturer() + " " + AppUtils.getModel();
    }

    public String getOsVersion() {
        return AppUtils.getAndroidVersion();
    }

    public int getSdkLevel() {
        return Build.VERSION.SDK_INT;
    }

    public String getLocaleName() {
        // Locale.toString gives the language and country joined by an underscore, such as "en_US".
        return Locale.getDefault().toString();
    }
}
