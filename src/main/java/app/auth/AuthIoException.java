package app.auth;

import com.google.android.gms.auth.GoogleAuthException;

import java.io.IOException;

/**
 * Wraps an auth exception so that it can be thrown as an IOException.
 */
public class AuthIoException extends IOException {

    /**
     * The no-argument IOException leaves the cause unset, so initCause can be called here, and
     * only once.
     */
    public AuthIoException(GoogleAuthException cause) {
        initCause(cause);
    }

    /**
     * Retrieves the auth exception which caused this exception.
     *
     * @see #getCause()
     */
    public GoogleAuthException getAuthCause() {
        // The cast holds because the only constructor accepts a GoogleAuthException.
        return (GoogleAuthException) super.getCause();
    }

    @Override
    public Throwable getCause() {
        return getAuthCause();
    }
}
