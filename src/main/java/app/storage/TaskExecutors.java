/*
 * Provides one lazily built pair of executors: a single background thread that runs tasks one at a
 * time in submission order, and a main-thread executor that posts to the main Looper.
 */
package app.storage;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutors {

    public static TaskExecutors instance = null;

    public static TaskExecutors getInstance() {
        if (instance == null) {
            // Checking again inside the lock stops two threads that both saw null from building
            // two instances.
            synchronized (TaskExecutors.class) {
                if (instance == null) {
                    ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
                    // Created but not kept.
                    Executors.newFixedThreadPool(3);
                    instance = new TaskExecutors(ioExecutor, new MainThreadExecutor());
                }
            }
        }
        return instance;
    }

    public final Executor ioExecutor;    // Executor for background tasks.
    public final Executor mainExecutor;  // Executor for main thread tasks.

    public TaskExecutors(ExecutorService ioExecutor, MainThreadExecutor mainExecutor) {
        this.ioExecutor = ioExecutor;
        this.mainExecutor = mainExecutor;
    }

    public static final class MainThreadExecutor implements Executor {
        public final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public final void execute(Runnable command) {
            // post queues the task even when called on the main thread, so the task never runs
            // inline.
            handler.post(command);
        }
    }
}
