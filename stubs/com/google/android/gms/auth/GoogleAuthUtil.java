/*
 * Stand-in for Google Play services' GoogleAuthUtil (not Google's code): getToken makes an OAuth
 * token from the account name and the scope, which the stand-in API server reads back; nothing is
 * contacted.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        byte[] grant = (accountName + "\n" + scope).getBytes(StandardCharsets.UTF_8);
        return "standin." + Base64.encodeToString(grant, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Tokens are made, not cached, so there is nothing to forget. */
    public static void clearToken(Context context, String token) throws GoogleAuthException {
    }
}
