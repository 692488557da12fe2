/*
 * Stand-in for Google Play services' GoogleSignInOptions (not Google's code), with the fields the
 * app's inlined options builder reads: scopes (d), account (e), the three request flags (f, g, h),
 * server client id (i), hosted domain (j), extensions (k) and log session id (l).
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GoogleSignInOptions {
    /** SCOPE_EMAIL */
    public static final Scope o = new Scope(1, "email");
    /** SCOPE_OPEN_ID */
    public static final Scope p = new Scope(1, "openid");
    /** SCOPE_GAMES_LITE */
    public static final Scope q = new Scope(1, "https://www.googleapis.com/auth/games_lite");
    /** SCOPE_GAMES */
    public static final Scope r = new Scope(1, "https://www.googleapis.com/auth/games");
    /** DEFAULT_SIGN_IN: the id and the profile. */
    public static final GoogleSignInOptions n = new GoogleSignInOptions(3,
            new ArrayList<>(List.of(p, new Scope(1, "profile"))), null,
            false, false, false, null, null, Collections.emptyMap(), null);

    public final ArrayList<Scope> d;
    public final Account e;
    public final boolean f;
    public final boolean g;
    public final boolean h;
    public final String i;
    public final String j;
    public final ArrayList<Object> k;
    public final String l;

    public GoogleSignInOptions(int version, ArrayList<Scope> scopes, Account account,
            boolean idTokenRequested, boolean serverAuthCodeRequested, boolean forceCodeForRefreshToken,
            String serverClientId, String hostedDomain, Map<Integer, Object> extensions, String logSessionId) {
        this.d = scopes;
        this.e = account;
        this.f = idTokenRequested;
        this.g = serverAuthCodeRequested;
        this.h = forceCodeForRefreshToken;
        this.i = serverClientId;
        this.j = hostedDomain;
        this.k = new ArrayList<>(extensions.values());
        this.l = logSessionId;
    }

    /** The extensions by type. The stand-in knows no extension type, so each keeps its index. */
    public static Map<Integer, Object> e(List<Object> extensions) {
        Map<Integer, Object> map = new HashMap<>();
        if (extensions != null) {
            for (int index = 0; index < extensions.size(); index++) {
                map.put(index, extensions.get(index));
            }
        }
        return map;
    }
}
