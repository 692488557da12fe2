/*
 * Stand-in for Google Play services' GoogleAuthUtil (not Google's code): getToken (i) makes an
 * OAuth token from the account name and the scope, which the stand-in API server reads back;
 * nothing is contacted.
 */
package q1;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class b_2 {
    private b_2() {
    }

    /** getToken(context, accountName, scope) */
    public static String i(Context context, String accountName, String scope) throws IOException, a_2 {
        if (accountName == null || accountName.isEmpty()) {
            throw new a_2("BadUsername");
        }
        byte[] grant = (accountName + "\n" + scope).getBytes(StandardCharsets.UTF_8);
        return "standin." + Base64.encodeToString(grant, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** clearToken: tokens are made, not cached, so there is nothing to forget. */
    public static void h(Context context, String token) throws a_2 {
    }
}
