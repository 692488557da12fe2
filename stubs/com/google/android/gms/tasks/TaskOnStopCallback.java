/*
 * Stand-in for Google Play services' TaskOnStopCallback (not Google's code): the listeners tied to
 * an activity, kept by weak reference; it adds itself to the activity's holder.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.api.internal.LifecycleFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class TaskOnStopCallback {
    public final List<WeakReference<OnSuccessCompletionListener<?>>> listeners = new ArrayList<>();

    public TaskOnStopCallback(LifecycleFragment fragment) {
        fragment.addCallback("TaskOnStopCallback", this);
    }
}
