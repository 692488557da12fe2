/*
 * Stand-in for Google Play services' Scope (not Google's code): an OAuth scope URI, equal by URI.
 */
package com.google.android.gms.common.api;

public final class Scope {
    public final String uri;

    public Scope(int versionCode, String uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && uri.equals(((Scope) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
