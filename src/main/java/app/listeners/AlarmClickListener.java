/*
 * Handles a button tap on the alarm screen. Mode 0 snoozes the alarm, any other mode ends it, and
 * in both cases the alarm activity then closes.
 */
package app.listeners;

import android.view.View;

import net.zaldatec.encircle_calendar_neo.service.ServiceAlarm;
import net.zaldatec.encircle_calendar_neo.ui.ActivityAlarm;

/**
 * This class provides click event listener.
 */
public final class AlarmClickListener implements View.OnClickListener {
  public final int mode;
  public final ActivityAlarm alarm;

  public AlarmClickListener(ActivityAlarm alarm, int mode) {
    this.mode = mode;
    this.alarm = alarm;
  }

  /** {@inheritDoc} */
  @Override
  public final void onClick(View v) {
    switch (mode) {
      case 0: {
        // Suspend alarm
        if (alarm.alarmService != null) {
          alarm.alarmService.snooze(false);
        }
        alarm.finish();
        break;
      }
      default: {
        // Cancel alarm
        if (alarm.alarmService != null) {
          alarm.alarmService.finishAlarm(false);
        }
        alarm.finish();
      }
    }
  }
}
