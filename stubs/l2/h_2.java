/*
 * Stand-in for Google Play services' on-success completion listener (not Google's code): runs the
 * OnSuccessListener on its executor when the task succeeded.
 */
package l2;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.Executor;

public final class h_2<TResult> {
    private final Executor executor;
    private final OnSuccessListener<? super TResult> listener;

    public h_2(Executor executor, OnSuccessListener<? super TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    void a(final l<?> task) {
        final Object result;
        synchronized (task.a) {
            if (!task.c || task.e != null) {
                return;
            }
            result = task.d;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess((TResult) result);
            }
        });
    }
}
