/*
 * Stand-in for Google Play services' GooglePlayServicesAvailabilityException (not Google's code).
 */
package q1;

import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;

public class c extends UserRecoverableAuthException {
    public c(String message, Intent intent) {
        super(message, intent);
    }
}
