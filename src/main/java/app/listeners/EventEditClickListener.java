/*
 * Handles the buttons of the time editing dialog, with the action code choosing the work. Code 0
 * opens a time picker and 1 offers the alert choices. Code 2 reports the chosen hour, minute and
 * alert index with the dialog's tag to its listener and then closes the dialog. Code 3 or any
 * other code asks before removing the time.
 */
package app.listeners;

import android.app.TimePickerDialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.TimeDialog;

public final class EventEditClickListener implements View.OnClickListener {
    public final TimeDialog fragment;
    public final int action;

    public EventEditClickListener(final TimeDialog timeDialog, final int actionId) {
        fragment = timeDialog;
        action = actionId;
    }

    @Override
    public void onClick(final View v) {
        switch (action) {
            case 0:
                // The picker uses 24-hour mode and starts at hour:minute. The picked time
                // reaches TimeSetListener.
                final TimePickerDialog dialog = new TimePickerDialog(fragment.activity, R.style.MyDialogAlertEmptyWidth, new TimeSetListener(fragment), fragment.hour, fragment.minute, true);
                dialog.show();
                break;
            case 1:
                // Both buttons have null listeners and only close the list. A tap on a choice is
                // handled at once by EventEditDialogListener code 0, which stores the index and
                // closes the list.
                final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
                builder.setTitle(R.string.str_set_alert);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, null);
                final String[] alertText = fragment.getResources().getStringArray(R.array.arr_alert);
                builder.setSingleChoiceItems(alertText, fragment.alertIndex, new EventEditDialogListener(fragment, 0));
                builder.show();
                break;
            case 2:
                if (fragment.listener != null) {
                    fragment.listener.onTimeSet(fragment.hour, fragment.minute, fragment.alertIndex, fragment.getTag());
                }
                fragment.dismiss();
                break;
            case 3:
            default:
                final AlertDialog.Builder newBuilder = new AlertDialog.Builder(fragment.activity);
                newBuilder.setMessage(R.string.msg_delete_time);
                newBuilder.setNegativeButton(android.R.string.cancel, null);
                // Only OK leads on, to EventEditDialogListener code 1, which reports the removal
                // and closes the time dialog.
                newBuilder.setPositiveButton(android.R.string.ok, new EventEditDialogListener(fragment, 1));
                newBuilder.show();
                break;
        }
    }
}
