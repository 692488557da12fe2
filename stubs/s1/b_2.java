/*
 * Stand-in for Google Play services' GoogleSignInResult (not Google's code): status (c) and
 * account (d).
 */
package s1;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public final class b_2 {
    public final Status c;
    public final GoogleSignInAccount d;

    public b_2(GoogleSignInAccount account, Status status) {
        this.d = account;
        this.c = status;
    }
}
