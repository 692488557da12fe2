/*
 * Stand-in for Google Play services' sign-in storage (not Google's code): the last sign-in (field
 * b), kept in the app's own preferences file as Play services keeps it.
 */
package t1;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class m_2 {
    private final SharedPreferences prefs;
    public GoogleSignInAccount b;

    private m_2(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
        String email = prefs.getString("email", null);
        if (email != null) {
            List<Scope> scopes = new ArrayList<>();
            for (String uri : prefs.getStringSet("scopes", new HashSet<>())) {
                scopes.add(new Scope(1, uri));
            }
            b = new GoogleSignInAccount(email, scopes);
        }
    }

    public static m_2 a(Context context) {
        return new m_2(context.getApplicationContext());
    }

    /** Saves a new sign-in. */
    public synchronized void c(GoogleSignInAccount account) {
        Set<String> scopes = new HashSet<>();
        for (Scope scope : account.l) {
            scopes.add(scope.uri);
        }
        prefs.edit().putString("email", account.f).putStringSet("scopes", scopes).apply();
        b = account;
    }

    /** Drops the stored sign-in. */
    public synchronized void d() {
        prefs.edit().clear().apply();
        b = null;
    }
}
