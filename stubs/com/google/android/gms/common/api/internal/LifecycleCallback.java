/*
 * Stand-in for Google Play services' LifecycleCallback (not Google's code): getFragment(Activity),
 * the per-activity holder of lifecycle callbacks (SupportLifecycleFragmentImpl).
 */
package com.google.android.gms.common.api.internal;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

public class LifecycleCallback {
    private static final Map<Activity, SupportLifecycleFragmentImpl> FRAGMENTS = new WeakHashMap<>();

    /** The one holder of the activity, made on first use. */
    public static synchronized LifecycleFragment getFragment(Activity activity) {
        SupportLifecycleFragmentImpl fragment = FRAGMENTS.get(activity);
        if (fragment == null) {
            fragment = new SupportLifecycleFragmentImpl();
            FRAGMENTS.put(activity, fragment);
        }
        return fragment;
    }
}
