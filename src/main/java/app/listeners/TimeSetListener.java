/*
 * Receives the time picked in the picker that the time editing dialog opens. It stores the hour
 * and minute on that dialog, where its OK button later reports them, and shows them formatted in
 * its time view.
 */
package app.listeners;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import app.almanac.ScheduleUtils;
import net.zaldatec.encircle_calendar_neo.ui.TimeDialog;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final TimeDialog fragment;

    public TimeSetListener(final TimeDialog timeDialog) {
        fragment = timeDialog;
    }

    @Override
    public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
        fragment.hour = hourOfDay;
        fragment.minute = minute;
        fragment.timeView.setText(ScheduleUtils.formatHourMinute(hourOfDay, minute));
    }
}
