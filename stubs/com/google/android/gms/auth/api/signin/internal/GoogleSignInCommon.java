/*
 * Stand-in for Google Play services' sign-in intent helper (not Google's code; the real one is
 * internal and logs as "GoogleSignInCommon"): its logger and the sign-in intent for the stand-in
 * SignInHubActivity.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class GoogleSignInCommon {
    public static final Logger LOGGER = new Logger("GoogleSignInCommon");

    private GoogleSignInCommon() {
    }

    public static Intent getSignInIntent(Context context, GoogleSignInOptions options) {
        LOGGER.debug("getSignInIntent()", new Object[0]);
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        intent.setPackage(context.getPackageName());
        intent.setClass(context, SignInHubActivity.class);
        String[] scopes = new String[options.scopes.size()];
        for (int index = 0; index < scopes.length; index++) {
            scopes[index] = options.scopes.get(index).uri;
        }
        intent.putExtra(SignInHubActivity.EXTRA_ACCOUNT_NAME, options.account == null ? null : options.account.name);
        intent.putExtra(SignInHubActivity.EXTRA_SCOPES, scopes);
        return intent;
    }

    public static final class Logger {
        private final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        public void debug(String format, Object[] args) {
            Log.d(tag, String.format(format, args));
        }
    }
}
