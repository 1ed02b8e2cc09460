// Stand-in for the Facebook SDK's AccessToken (Facebook Login is a sign-in service, not served): the token of a
// signed-in user; the stand-in keeps that user's profile with it.
package com.facebook;

import org.json.JSONObject;

import java.util.Date;

public class AccessToken {
    private final JSONObject user;
    private final Date expires;

    public AccessToken(JSONObject user, Date expires) {
        this.user = user;
        this.expires = expires;
    }

    JSONObject getUser() {
        return user;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
