/*
 * Stand-in for Google Play services' Task implementation (not Google's code), shaped as the
 * sign-in code uses it: a lock, the listener queue, the completion flag, the result and the
 * exception.
 */
package com.google.android.gms.tasks;

import java.util.ArrayDeque;

public final class Task<TResult> {
    public final Object lock = new Object();
    public final Queue listenerQueue = new Queue();
    public boolean complete;
    public Object result;
    public Exception exception;

    /** The result, or the failure thrown as it is. */
    public Object getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                throw Task.<RuntimeException>sneakyThrow(exception);
            }
            return result;
        }
    }

    public void checkNotComplete() {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public void flushIfComplete() {
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        listenerQueue.flush(this);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /** The completion listeners, each told once when the task is flushed. */
    public static final class Queue {
        private final ArrayDeque<OnSuccessCompletionListener<?>> listeners = new ArrayDeque<>();

        public void add(OnSuccessCompletionListener<?> listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        public void flush(Task<?> task) {
            while (true) {
                OnSuccessCompletionListener<?> listener;
                synchronized (listeners) {
                    listener = listeners.poll();
                }
                if (listener == null) {
                    return;
                }
                listener.onComplete(task);
            }
        }
    }
}
