package app.auth;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

/**
 * Wrapper for a more specific recoverable auth exception so that we can throw it as an IOException.
 */
public final class UnrecoverableAuthException extends RecoverableAuthException {

    /**
     * GooglePlayServicesAvailabilityException must be a UserRecoverableAuthException, since the
     * superclass constructor takes one.
     */
    public UnrecoverableAuthException(GooglePlayServicesAvailabilityException cause) {
        super(cause);
    }

    @Override
    public final UserRecoverableAuthException getRecoverableCause() {
        return (GooglePlayServicesAvailabilityException) super.getRecoverableCause();
    }

    @Override
    public final GoogleAuthException getAuthCause() {
        // Calls the superclass getter; that chain ends at Throwable.getCause and never re-enters
        // these overrides.
        return (GooglePlayServicesAvailabilityException) super.getRecoverableCause();
    }

    @Override
    public final Throwable getCause() {
        return (GooglePlayServicesAvailabilityException) super.getRecoverableCause();
    }
}
