/*
 * Stand-in for Google Play services' Task implementation (not Google's code), shaped as the
 * sign-in code uses it: a lock (a), the listener queue (b), the completion flag (c), the result (d)
 * and the exception (e).
 */
package l2;

import java.util.ArrayDeque;

public final class l<TResult> {
    public final Object a = new Object();
    public final Queue b = new Queue();
    public boolean c;
    public Object d;
    public Exception e;

    /** getResult: the result, or the failure thrown as it is. */
    public Object b() {
        synchronized (a) {
            if (!c) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (e != null) {
                throw l.<RuntimeException>sneakyThrow(e);
            }
            return d;
        }
    }

    /** checkNotComplete */
    public void d() {
        if (c) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    /** flushIfComplete */
    public void e() {
        synchronized (a) {
            if (!c) {
                return;
            }
        }
        b.e(this);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /** The completion listeners, each told once when the task is flushed. */
    public static final class Queue {
        private final ArrayDeque<h_2<?>> listeners = new ArrayDeque<>();

        public void d(h_2<?> listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        public void e(l<?> task) {
            while (true) {
                h_2<?> listener;
                synchronized (listeners) {
                    listener = listeners.poll();
                }
                if (listener == null) {
                    return;
                }
                listener.a(task);
            }
        }
    }
}
