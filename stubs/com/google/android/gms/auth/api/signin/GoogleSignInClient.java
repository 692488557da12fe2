/*
 * Stand-in for Google Play services' GoogleSignInClient (not Google's code): its context, its
 * options, signOut and the implementation mode. It contacts nothing.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {
    public final Context context;
    public final Object options;

    public GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.context = activity;
        this.options = options;
    }

    /** Drops the stored sign-in and succeeds. */
    public Task<Void> signOut() {
        Storage.getInstance(context).clear();
        Task<Void> task = new Task<>();
        synchronized (task.lock) {
            task.complete = true;
        }
        return task;
    }

    /** 4: sign-in through the (stand-in) sign-in activity. */
    public int implementationMode() {
        return 4;
    }
}
