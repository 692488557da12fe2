/*
 * Stand-in for Google Play services' GoogleSignInClient (not Google's code): context (a), options
 * (d), silentSignIn (c()) and the implementation mode (d()). It contacts nothing.
 */
package s1;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;

import java.util.HashSet;

public final class a_2 {
    public final Context a;
    public final Object d;

    public a_2(Activity activity, GoogleSignInOptions options) {
        this.a = activity;
        this.d = options;
    }

    /**
     * silentSignIn: succeeds with the stored sign-in when it is for the options' account and holds
     * every asked scope; otherwise fails with SIGN_IN_REQUIRED (4).
     */
    public l2.l<GoogleSignInAccount> c() {
        GoogleSignInOptions options = (GoogleSignInOptions) d;
        GoogleSignInAccount stored = t1.m_2.a(a).b;
        l2.l<GoogleSignInAccount> task = new l2.l<>();
        synchronized (task.a) {
            task.c = true;
            if (stored != null && options.e != null && options.e.name.equals(stored.f)
                    && new HashSet<>(stored.l).containsAll(options.d)) {
                task.d = stored;
            } else {
                task.e = new v1.b_2(new Status(4));
            }
        }
        return task;
    }

    /** The implementation mode: 4, sign-in through the (stand-in) sign-in activity. */
    public int d() {
        return 4;
    }
}
