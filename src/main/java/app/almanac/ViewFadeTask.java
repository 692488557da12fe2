/*
 * A Runnable that either fades a view out over 500 ms and then hides it through FadeOutListener,
 * or re-enables the view.
 */
package app.almanac;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class ViewFadeTask implements Runnable {
    public final int action;
    public final View view;

    public ViewFadeTask(View view, int action) {
        this.action = action;
        this.view = view;
    }

    @Override
    public final void run() {
        // Only action 0 fades; every other value, including negatives, just calls
        // setEnabled(true).
        switch (action) {
            case 0:
                Animation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(500L);
                animation.setAnimationListener(new FadeOutListener(view));
                view.startAnimation(animation);
                return;
            default:
                view.setEnabled(true);
        }
    }
}
