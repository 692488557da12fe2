/*
 * Stand-in for Google Play services' TaskOnStopCallback (not Google's code): the listeners tied to
 * an activity, kept by weak reference; it adds itself to the activity's holder.
 */
package l2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class k_2 {
    public final List<WeakReference<h_2<?>>> d = new ArrayList<>();

    public k_2(w1.g_2 fragment) {
        fragment.a("TaskOnStopCallback", this);
    }
}
