// Stand-in for the Google Sign-In screen (sign-in service, not served): it asks nothing and returns at once,
// RESULT_CANCELED when no account was handed to Auth.GoogleSignInApi, RESULT_OK otherwise.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean signedIn = Auth.GoogleSignInApi.getSignInResultFromIntent(getIntent()).isSuccess();
        setResult(signedIn ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
