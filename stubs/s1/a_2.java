/*
 * Stand-in for Google Play services' GoogleSignInClient (not Google's code): context (a), options
 * (d), signOut (c()) and the implementation mode (d()). It contacts nothing.
 */
package s1;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class a_2 {
    public final Context a;
    public final Object d;

    public a_2(Activity activity, GoogleSignInOptions options) {
        this.a = activity;
        this.d = options;
    }

    /** signOut: drops the stored sign-in and succeeds. */
    public com.google.android.gms.tasks.Task<Void> c() {
        t1.m_2.a(a).d();
        com.google.android.gms.tasks.Task<Void> task = new com.google.android.gms.tasks.Task<>();
        synchronized (task.lock) {
            task.complete = true;
        }
        return task;
    }

    /** The implementation mode: 4, sign-in through the (stand-in) sign-in activity. */
    public int d() {
        return 4;
    }
}
