/*
 * Stand-in for Google Play services' GoogleAuthException (not Google's code).
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
