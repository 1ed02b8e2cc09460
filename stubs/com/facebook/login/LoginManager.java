// Stand-in for the Facebook SDK's LoginManager (Facebook Login is a sign-in service, not served). No user is
// signed in, so a login ends cancelled, unless a test hands a profile over with signInWith(user): the login then
// succeeds with a token for that profile.
package com.facebook.login;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;
    private JSONObject user;

    public static LoginManager getInstance() {
        return instance;
    }

    /** Test hook: the profile (Graph /me fields) of the user the next login signs in. */
    public void signInWith(JSONObject user) {
        this.user = user;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        this.callback = null;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        if (callback == null) {
            return;
        }
        if (user == null) {
            callback.onCancel();
        } else {
            Date expires = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60));
            callback.onSuccess(new LoginResult(new AccessToken(user, expires)));
        }
    }

    public void logOut() {
        user = null;
    }
}
