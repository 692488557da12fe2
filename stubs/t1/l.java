/*
 * Stand-in for Google Play services' sign-in intent helper (not Google's code): its logger (field
 * a) and the sign-in intent (a(Context, options)) for the stand-in SignInHubActivity.
 */
package t1;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Scope;

public final class l {
    public static final Logger a = new Logger("GoogleSignInCommon");

    private l() {
    }

    public static Intent a(Context context, GoogleSignInOptions options) {
        a.a("getSignInIntent()", new Object[0]);
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        intent.setPackage(context.getPackageName());
        intent.setClass(context, SignInHubActivity.class);
        String[] scopes = new String[options.d.size()];
        for (int index = 0; index < scopes.length; index++) {
            scopes[index] = options.d.get(index).uri;
        }
        intent.putExtra(SignInHubActivity.EXTRA_ACCOUNT_NAME, options.e == null ? null : options.e.name);
        intent.putExtra(SignInHubActivity.EXTRA_SCOPES, scopes);
        return intent;
    }

    public static final class Logger {
        private final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        public void a(String format, Object[] args) {
            Log.d(tag, String.format(format, args));
        }
    }
}
