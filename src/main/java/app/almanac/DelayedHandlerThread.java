/*
 * Waits on its own monitor for up to half a second, then sends an empty message with code 0 to the
 * given handler; an interrupt prints the stack trace and skips the message.
 */
package app.almanac;

import android.os.Handler;

public final class DelayedHandlerThread extends Thread {

    public final Handler handler;

    public DelayedHandlerThread(final Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            synchronized (this) {
                wait(500L);
            }
            handler.sendEmptyMessage(0);
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
    }
}
