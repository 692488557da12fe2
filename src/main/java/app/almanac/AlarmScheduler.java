/*
 * Registers and removes exact alarm-clock alarms that start ServiceMain as a foreground service,
 * one alarm per calendar id, date and snooze flag. Both methods build the same action, data URI
 * and request code, so cancelAlarm only matches an alarm that scheduleAlarm set with equal
 * arguments. Scheduling again with the same key replaces the earlier alarm.
 */
package app.almanac;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.zaldatec.encircle_calendar_neo.service.ServiceMain;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;

public final class AlarmScheduler {
    public static final Uri alarmUri = Uri.parse("alarm://net.zaldatec.encircle_calendar_neo");
    public static void cancelAlarm(Context context, int calendar_id, int year, int month, int day, boolean is_snooze) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Cancel must rebuild the same intent and request code as scheduling, or nothing
            // matches. The code is the calendar id, then yyyyMMdd, then 1 for a snooze or 0 for the
            // alert itself: id 7 without a snooze gives "7" + date + "0".
            String requestCode = calendar_id + DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDate.of(year, month, day)) + (is_snooze ? "1" : 0);
            Intent intent = new Intent(context, ServiceMain.class);
            intent.setAction("net.zaldatec.encircle_calendar_neo.ACTION_ALARM_CIRCLE");
            // The request code is also appended to the data URI, so intents for different keys
            // stay distinct even though their action and component are equal.
            intent.setData(Uri.withAppendedPath(alarmUri, requestCode));
            // Integer.parseInt throws NumberFormatException when the concatenated digits exceed
            // the int range.
            PendingIntent pendingIntent = PendingIntent.getForegroundService(context, Integer.parseInt(requestCode), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * year, month and day only form the alarm's key; the alarm_* arguments give the local time at
     * which it fires.
     */
    public static void scheduleAlarm(Context context, int calendar_id, int year, int month, int day, boolean is_snooze, int alarm_year, int alarm_month, int alarm_day, int alarm_hour, int alarm_minute) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            String requestCode = calendar_id + DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDate.of(year, month, day)) + (is_snooze ? "1" : 0);
            Intent intent = new Intent(context, ServiceMain.class);
            intent.setAction("net.zaldatec.encircle_calendar_neo.ACTION_ALARM_CIRCLE");
            intent.setData(Uri.withAppendedPath(alarmUri, requestCode));
            PendingIntent pendingIntent = PendingIntent.getForegroundService(context, Integer.parseInt(requestCode), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The wall-clock time is read in the device's default time zone and turned into epoch
            // milliseconds.
            long alarmTime = LocalDateTime.of(alarm_year, alarm_month, alarm_day, alarm_hour, alarm_minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // A time that is not in the future schedules nothing, and any earlier alarm with this
            // key stays as it was.
            if (System.currentTimeMillis() < alarmTime) {
                Intent intentShow = new Intent(context, ActivityMain.class);
                intentShow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Tapping the alarm the system shows opens ActivityMain in a fresh task.
                PendingIntent pendingIntentShow = PendingIntent.getActivity(context, Integer.parseInt(requestCode), intentShow, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTime, pendingIntentShow), pendingIntent);
            }
        }
    }
}
