package app.auth;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;

/**
 * Wrapper for UserRecoverableAuthException so that we can throw it as an IOException.
 */
public class RecoverableAuthException extends AuthIoException {

    /**
     * The cause is stored once in AuthIoException, so every getter returns that same object.
     */
    public RecoverableAuthException(UserRecoverableAuthException cause) {
        super(cause);
    }

    /**
     * Retrieves the recoverable auth exception.
     *
     * @see #getCause()
     */
    public UserRecoverableAuthException getRecoverableCause() {
        // Uses super.getAuthCause, not the override below, which calls back here and would recurse
        // without end.
        return (UserRecoverableAuthException) super.getAuthCause();
    }

    @Override
    public GoogleAuthException getAuthCause() {
        return getRecoverableCause();
    }

    @Override
    public Throwable getCause() {
        return getRecoverableCause();
    }
}
