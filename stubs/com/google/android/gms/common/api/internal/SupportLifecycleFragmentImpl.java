/*
 * Stand-in for Google Play services' SupportLifecycleFragmentImpl (not Google's code): the
 * callbacks kept for one activity, by tag.
 */
package com.google.android.gms.common.api.internal;

import java.util.HashMap;
import java.util.Map;

public final class SupportLifecycleFragmentImpl implements LifecycleFragment {
    private final Map<String, Object> callbacks = new HashMap<>();

    @Override
    public synchronized void addCallback(String tag, Object callback) {
        callbacks.put(tag, callback);
    }

    public synchronized <T> T getCallbackOrNull(Class<T> type, String tag) {
        return type.cast(callbacks.get(tag));
    }
}
