/*
 * Stand-in for Google Play services' LifecycleFragment (not Google's code).
 */
package com.google.android.gms.common.api.internal;

public interface LifecycleFragment {
    /** Keeps a callback under its tag. */
    void addCallback(String tag, Object callback);
}
