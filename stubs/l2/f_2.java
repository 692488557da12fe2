/*
 * Stand-in for Google Play services' TaskExecutors (not Google's code): MAIN_THREAD.
 */
package l2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class f_2 {
    private f_2() {
    }

    public static final Executor a = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };
}
