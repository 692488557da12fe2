/*
 * Handles the buttons of the circle editing activity, with the action fixed by the mode at
 * construction. Mode 0 opens a time picker with the circle's hour, minute and alert. Mode 1
 * deletes the day's schedule and finishes. Mode 2 saves the current circle with the trimmed memo.
 * Any other mode asks the activity to confirm closing.
 */
package app.listeners;

import android.view.View;

import app.dialogs.DialogHelper;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityCircle;
import net.zaldatec.encircle_calendar_neo.ui.TimeDialog;
import app.almanac.ScheduleUtils;

public final class CircleActionClickListener implements View.OnClickListener {
    public final int mode;
    public final ActivityCircle activity;

    public CircleActionClickListener(ActivityCircle activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ActivityCircle activity = this.activity;
        switch (mode) {
            case 0:
                // The time dialog is registered under "DIALOG_TIME", with the activity passed to
                // DialogHelper together with the dialog.
                DialogHelper.showDialog(activity.getSupportFragmentManager(), TimeDialog.newInstance(activity.circle.hour, activity.circle.minute, activity.circle.alert), "DIALOG_TIME", activity);
                return;
            case 1:
                // The "delete_msg" setting defaults to true, so a confirmation is shown unless it
                // has been turned off. Cancel closes the dialog without deleting.
                if (activity.preferences.getBoolean("delete_msg", true)) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    builder.setMessage(R.string.msg_delete);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    // Confirming goes through CircleExitClickListener type 1, which performs the
                    // same delete and finish as the path below.
                    builder.setPositiveButton(android.R.string.ok, new CircleExitClickListener(activity, 1));
                    builder.show();
                    return;
                }
                // Deletion goes through the application context and happens before finish(), so
                // the schedule is removed even though the activity is closing.
                ScheduleUtils.deleteSchedule(activity.getApplicationContext(), activity.calendarId, activity.dayRecord);
                activity.finish();
                return;
            case 2:
                String memo = activity.memoEdit.getText().toString().trim();
                // Keeps the circle value already set and only replaces the memo, which is trimmed
                // of outer whitespace.
                activity.saveCircle(activity.circle.circle, memo);
                return;
            default:
                activity.confirmClose();
                return;
        }
    }
}
