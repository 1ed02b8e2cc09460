/*
 * Holds one signed-in user as five string fields that are never null, and builds them from a
 * Google account, a Facebook profile JSON, or the copy kept in the settings. save writes
 * getUserInfo's JSON under one preferences key, and fromContext reads the same keys back, so the
 * two calls round-trip. A session counts as logged in only while it has both an id and a provider.
 */
package app.util;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONException;
import org.json.JSONObject;

/** The signed-in user (Google or Facebook), kept in the settings between starts of the app. */
public class UserSession {

    private static final String PREFERENCE_KEY = "userSession";

    private String id = "";
    private String email = "";
    private String displayName = "";
    private String userName = "";
    private String provider = "";

    /**
     * If nothing has been stored, this parses "{}", so every field stays empty and isValid is
     * false.
     */
    public static UserSession fromContext(Context context) {
        UserSession session = new UserSession();
        try {
            JSONObject json = new JSONObject(PreferenceStore.getInstance(context).getString(PREFERENCE_KEY, "{}"));
            session.id = json.optString("id");
            session.email = json.optString("email");
            session.displayName = json.optString("displayName");
            session.userName = json.optString("userName");
            session.provider = json.optString("provider");
        } catch (JSONException e) {
            // The exception comes from the JSONObject constructor before any field is read, so
            // stored text that is not valid JSON leaves every field empty.
            AppUtils.getExceptionMessage(e);
        }
        return session;
    }

    /** A Facebook Graph "me" object: id, email, name, first_name, last_name. */
    public static UserSession fromJson(JSONObject json) {
        // A null profile gives null, not an empty session, so callers must check the result.
        if (json == null) return null;
        UserSession session = new UserSession();
        session.id = json.optString("id");
        session.email = json.optString("email");
        session.displayName = json.optString("name");
        // The trim drops the joining space when a part is missing; for example, first_name "Ann"
        // with no last_name gives "Ann".
        session.userName = (json.optString("first_name") + " " + json.optString("last_name")).trim();
        session.provider = "facebook";
        return session;
    }

    public static UserSession fromGoogleAccount(GoogleSignInAccount account) {
        if (account == null) return null;
        UserSession session = new UserSession();
        // Null account values become "" so the non-null rule on the fields holds.
        session.id = account.getId() != null ? account.getId() : "";
        session.email = account.getEmail() != null ? account.getEmail() : "";
        session.displayName = account.getDisplayName() != null ? account.getDisplayName() : "";
        // A Google session uses the email as its userName.
        session.userName = session.email;
        session.provider = "google";
        return session;
    }

    public boolean isValid() {
        return id.length() > 0 && provider.length() > 0;
    }

    public boolean isLoggedIn() {
        return isValid();
    }

    public void clearSession() {
        // The chained assignment clears all five fields, so saving afterwards stores an invalid
        // session.
        id = email = displayName = userName = provider = "";
    }

    /** Keeps this session in the settings (an empty one after clearSession). */
    public void save(Context context) {
        PreferenceStore.getInstance(context).putString(PREFERENCE_KEY, getUserInfo());
    }

    /** The user's key on the game's server. */
    public String getToken() {
        // For example, "google:123"; an empty session gives ":".
        return provider + ":" + id;
    }

    /**
     * These keys must match the ones fromContext reads back.
     */
    public String getUserInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("email", email);
            json.put("displayName", displayName);
            json.put("userName", userName);
            json.put("provider", provider);
        } catch (JSONException e) {
            AppUtils.getExceptionMessage(e);
        }
        return json.toString();
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserName() {
        return userName;
    }

    public String getProvider() {
        return provider;
    }
}
