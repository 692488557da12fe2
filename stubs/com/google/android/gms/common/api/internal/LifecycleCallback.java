/*
 * Stand-in for Google Play services' LifecycleCallback (not Google's code): getFragment(Activity),
 * the per-activity holder of lifecycle callbacks (w1.b1_2).
 */
package com.google.android.gms.common.api.internal;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

public class LifecycleCallback {
    private static final Map<Activity, w1.b1_2> FRAGMENTS = new WeakHashMap<>();

    /** getFragment: the one holder of the activity, made on first use. */
    public static synchronized w1.g_2 b(Activity activity) {
        w1.b1_2 fragment = FRAGMENTS.get(activity);
        if (fragment == null) {
            fragment = new w1.b1_2();
            FRAGMENTS.put(activity, fragment);
        }
        return fragment;
    }
}
