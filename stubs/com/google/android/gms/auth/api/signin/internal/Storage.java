/*
 * Stand-in for Google Play services' sign-in Storage (not Google's code): the last sign-in, kept in
 * the app's own preferences file as Play services keeps it.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Storage {
    private final SharedPreferences prefs;
    public GoogleSignInAccount savedAccount;

    private Storage(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
        String email = prefs.getString("email", null);
        if (email != null) {
            List<Scope> scopes = new ArrayList<>();
            for (String uri : prefs.getStringSet("scopes", new HashSet<>())) {
                scopes.add(new Scope(1, uri));
            }
            savedAccount = new GoogleSignInAccount(email, scopes);
        }
    }

    public static Storage getInstance(Context context) {
        return new Storage(context.getApplicationContext());
    }

    /** Saves a new sign-in. */
    public synchronized void saveAccount(GoogleSignInAccount account) {
        Set<String> scopes = new HashSet<>();
        for (Scope scope : account.grantedScopes) {
            scopes.add(scope.uri);
        }
        prefs.edit().putString("email", account.email).putStringSet("scopes", scopes).apply();
        savedAccount = account;
    }

    /** Drops the stored sign-in. */
    public synchronized void clear() {
        prefs.edit().clear().apply();
        savedAccount = null;
    }
}
