/*
 * Stand-in for Google Play services' SupportLifecycleFragmentImpl (not Google's code): the
 * callbacks kept for one activity, by tag.
 */
package w1;

import java.util.HashMap;
import java.util.Map;

public final class b1_2 implements g_2 {
    private final Map<String, Object> callbacks = new HashMap<>();

    @Override
    public synchronized void a(String tag, Object callback) {
        callbacks.put(tag, callback);
    }

    /** getCallbackOrNull */
    public synchronized <T> T q0(Class<T> type, String tag) {
        return type.cast(callbacks.get(tag));
    }
}
