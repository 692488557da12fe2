/*
 * Stand-in for Google Play services' on-success completion listener (not Google's code): runs the
 * OnSuccessListener on its executor when the task succeeded.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class OnSuccessCompletionListener<TResult> {
    private final Executor executor;
    private final OnSuccessListener<? super TResult> listener;

    public OnSuccessCompletionListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    void onComplete(final Task<?> task) {
        final Object result;
        synchronized (task.lock) {
            if (!task.complete || task.exception != null) {
                return;
            }
            result = task.result;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess((TResult) result);
            }
        });
    }
}
