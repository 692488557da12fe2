package app.auth;

import java.io.IOException;

/**
 * Wraps an auth exception so that it can be thrown as an IOException.
 */
public class AuthIoException extends IOException {

    /**
     * The no-argument IOException leaves the cause unset, so initCause can be called here, and
     * only once.
     */
    public AuthIoException(q1.a_2 cause) {
        initCause(cause);
    }

    /**
     * Retrieves the auth exception which caused this exception.
     *
     * @see #getCause()
     */
    public q1.a_2 getAuthCause() {
        // The cast holds because the only constructor accepts a q1.a_2.
        return (q1.a_2) super.getCause();
    }

    @Override
    public Throwable getCause() {
        return getAuthCause();
    }
}
