/*
 * Runs when a message reaches its Handler: it reads the application-wide launch counter for one
 * cell, starts ActivityCircle in a fresh task with the stored extras only when that counter
 * exceeds one, and then resets the counter to zero.
 */
package app.almanac;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;

import net.zaldatec.encircle_calendar_neo.MyApplication;
import net.zaldatec.encircle_calendar_neo.ui.ActivityCircle;

public final class ActivityLaunchCallback implements Handler.Callback {

    public final int cellIndex;

    public final Context context;

    public final Bundle extras;

    public ActivityLaunchCallback(final int cellIndex, final Context context, final Bundle extras) {
        this.cellIndex = cellIndex;
        this.context = context;
        this.extras = extras;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // The counter map is created lazily on the application object, so the first message for
        // any cell finds it missing and seeds this cell with 0.
        final MyApplication application = MyApplication.instance;
        final SparseIntArray launchCounts = application.launchCounts;
        if (launchCounts == null) {
            application.launchCounts = new SparseIntArray();
            application.launchCounts.put(cellIndex, 0);
        }
        // A missing key reads as 0, so launching needs a recorded count of 2 or more.
        if (application.launchCounts.get(cellIndex, 0) > 1) {
            final Intent intent = new Intent(context, ActivityCircle.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtras(this.extras);
            context.startActivity(intent);
        }
        // The map is read again from the application so that a map created just above is the one
        // reset, whether or not an activity started.
        final SparseIntArray currentCounts = MyApplication.instance.launchCounts;
        if (currentCounts != null) {
            currentCounts.put(cellIndex, 0);
        }

        return true;
    }
}
