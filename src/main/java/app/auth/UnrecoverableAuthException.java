package app.auth;

import com.google.android.gms.auth.UserRecoverableAuthException;

/**
 * Wrapper for a more specific recoverable auth exception so that we can throw it as an IOException.
 */
public final class UnrecoverableAuthException extends RecoverableAuthException {

    /**
     * q1.c must be a UserRecoverableAuthException, since the superclass constructor takes one.
     */
    public UnrecoverableAuthException(q1.c cause) {
        super(cause);
    }

    @Override
    public final UserRecoverableAuthException getRecoverableCause() {
        return (q1.c) super.getRecoverableCause();
    }

    @Override
    public final q1.a_2 getAuthCause() {
        // Calls the superclass getter; that chain ends at Throwable.getCause and never re-enters
        // these overrides.
        return (q1.c) super.getRecoverableCause();
    }

    @Override
    public final Throwable getCause() {
        return (q1.c) super.getRecoverableCause();
    }
}
