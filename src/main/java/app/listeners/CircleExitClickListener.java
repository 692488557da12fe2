/*
 * Handles the positive button of the circle activity's exit or delete confirmation. Type 0 only
 * finishes the activity. Any other type first deletes the day's schedule for the activity's
 * calendar through the application context, then finishes.
 */
package app.listeners;

import android.content.DialogInterface;

import net.zaldatec.encircle_calendar_neo.ui.ActivityCircle;
import app.almanac.ScheduleUtils;

public final class CircleExitClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final ActivityCircle activity;

    public CircleExitClickListener(ActivityCircle activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCircle activity = this.activity;
        switch (type) {
            case 0:
                activity.finish();
                return;
            default:
                ScheduleUtils.deleteSchedule(activity.getApplicationContext(), activity.calendarId, activity.dayRecord);
                activity.finish();
                return;
        }
    }
}
