/*
 * Posts the app's two kinds of notifications and opens the system settings page for one
 * notification channel. An event alert is built from the circle record that
 * ScheduleUtils.loadCircle returns for one calendar and date. The ongoing day notification is
 * built from the current date: the weekday name, an icon chosen per weekday and day of month, a
 * holiday title read from T_HOLIDAY, AlmanacCalculator text, the era name and today's memos from
 * calendars 0 and 1. Each show method first calls the matching ensure method so that its channel
 * exists before Notification.Builder names that channel id. Tapping either notification starts
 * ServiceMain as a foreground service with the same action and a calendar_id extra.
 */
package app.almanac;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.model.CalendarDay;
import app.model.CircleDetail;
import app.storage.CalendarDatabaseHelper;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.service.ServiceMain;

/**
 * Holds only static methods and keeps no state of its own; everything it reads or writes lives in
 * the system NotificationManager, the default preferences or the database.
 */
public final class NotificationHelper {

    /**
     * Looks up the NotificationManager and creates the high-importance "alert" channel only when
     * no channel with that id exists yet. Repeated calls therefore do not recreate a channel the
     * user has already adjusted. If getSystemService yields null, no channel is made and null is
     * returned. The channel name is read from a string resource only at creation time.
     */
    public static NotificationManager ensureAlertChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && notificationManager.getNotificationChannel("alert") == null) {
            NotificationChannel channel = new NotificationChannel("alert", context.getString(R.string.channel_name_alert), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        return notificationManager;
    }

    /**
     * Follows the same lookup-then-create pattern as ensureAlertChannel, for the "day" channel at
     * default importance. The settings below take effect only when the channel is first created.
     * Once a "day" channel exists this block is skipped, so editing these lines does not change
     * the channel on a device where it already exists.
     */
    public static NotificationManager ensureDayChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && notificationManager.getNotificationChannel("day") == null) {
            NotificationChannel channel = new NotificationChannel("day", context.getString(R.string.channel_name_day), NotificationManager.IMPORTANCE_DEFAULT);
            // Passing null for both the sound URI and the audio attributes removes the sound that
            // a default-importance channel would otherwise have.
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);
            // VISIBILITY_SECRET keeps this channel's notifications off the lock screen entirely.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }
        return notificationManager;
    }

    /**
     * Posts a one-off alert for the circle on the given calendar and date. Nothing is posted when
     * loadCircle returns null or the day has no circleDetail. showDayNotification feeds loadCircle
     * a 1-based month from LocalDate.getMonthValue, and the month here goes into the same call and
     * into the title.
     */
    public static void showEventNotification(Context ctx, int calendarId, int year, int month, int day) {
        NotificationManager notificationManager = ensureAlertChannel(ctx);
        CalendarDay calendarDay = ScheduleUtils.loadCircle(ctx, calendarId, year, month, day);
        CircleDetail detail;
        // The assignment inside the condition both null-checks circleDetail and keeps it in detail
        // for the builder calls below.
        if (calendarDay != null && (detail = calendarDay.circleDetail) != null) {
            // Id built from calendar id and zero-padded date
            String notificationCode = String.valueOf(calendarId) +
                    String.format(Locale.getDefault(), "%1$04d", year) +
                    String.format(Locale.getDefault(), "%1$02d", month) +
                    String.format(Locale.getDefault(), "%1$02d", day);
            // Concatenating and then parsing gives one int per calendar and date. For example,
            // calendarId 1 with a four-digit year Y, month 3 and day 9 becomes "1" + Y + "03" +
            // "09", a nine-digit number. For calendarId 0, parseInt drops the leading zero and
            // leaves the eight date digits. The same number is used as both the notification id
            // and the PendingIntent request code, so posting again for the same calendar and date
            // replaces the earlier alert.
            int notificationId = Integer.parseInt(notificationCode);

            Notification.Builder builder = new Notification.Builder(ctx, "alert");
            builder.setSmallIcon(R.drawable.ic_alert);
            // Calendar 0 is tinted with colorWeek, and every other calendar id with colorTitle.
            builder.setColor(ContextCompat.getColor(ctx, (calendarId == 0) ? R.color.colorWeek : R.color.colorTitle));
            // The title combines the date, the weekday stored on the loaded day, and the event's
            // hour and minute from the circle detail.
            builder.setContentTitle(ScheduleUtils.formatDateWithWeek(ctx, year, month, day, calendarDay.dayOfWeek, detail.hour, detail.minute));
            builder.setContentText(detail.memo);
            // Auto-cancel removes the alert from the shade when the user taps it and fires the
            // content intent.
            builder.setAutoCancel(true);

            Intent intent = new Intent(ctx, ServiceMain.class);
            // ServiceMain receives this action string and the calendar_id extra.
            // showDayNotification sends the same action, so both notifications reach the service
            // the same way and differ only in the calendar id.
            intent.setAction("net.zaldatec.encircle_calendar_neo.ACTION_NOTIFICATION_RUN");
            intent.putExtra("calendar_id", calendarId);
            // getForegroundService makes a tap start ServiceMain as a foreground service rather
            // than an activity. FLAG_UPDATE_CURRENT rewrites the extras of an existing
            // PendingIntent with the same request code. FLAG_IMMUTABLE stops anything else from
            // filling in the intent.
            PendingIntent contentIntent = PendingIntent.getForegroundService(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(contentIntent);

            // This is posted on the "alert" channel created at the top of the method; the Builder
            // names that channel, so the ensure call has to come first.
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Builds and posts the ongoing notification for today's date, which comes from LocalDate.now
     * rather than from any argument. It does nothing unless the show_notification_day preference
     * is true, and that preference defaults to false.
     */
    public static void showDayNotification(Context ctx, boolean dayChange) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // getDefaultSharedPreferences reads the app-wide preference file; the same pref object is
        // reused below for the notification_calendar switch.
        if (!pref.getBoolean("show_notification_day", false)) {
            return;
        }
        NotificationManager notificationManager = ensureDayChannel(ctx);
        // When dayChange is true, the existing notification with id 2 is cancelled before the new
        // one is posted, so the new day's entry is posted fresh rather than edited in place.
        if (dayChange) {
            notificationManager.cancel(2);
        }
        Resources res = ctx.getResources();
        // The rotation below gives correct names only if arr_week holds seven weekday names with
        // Sunday's name at index 0.
        String[] weekStrings = res.getStringArray(R.array.arr_week);
        // Rotate so that Monday comes first, matching DayOfWeek values
        ArrayList<String> weekList = new ArrayList<>(Arrays.asList(weekStrings));
        // remove(Object) drops the first element equal to weekStrings[0], which is index 0 itself,
        // and add appends that name at the end. With a Sunday-first array, index weekValue - 1
        // then maps Monday (1) to index 0 and Sunday (7) to index 6, the name that was moved.
        weekList.remove(weekStrings[0]);
        weekList.add(weekStrings[0]);
        // The date uses the device's default time zone. The same year, 1-based month and day drive
        // the holiday query, the icon, the almanac text and the circle lookups, so all parts of
        // the notification describe one day.
        LocalDate now = LocalDate.now();
        int year = now.getYear();
        int month = now.getMonthValue();
        int day = now.getDayOfMonth();
        // This uses ISO numbering, 1 for Monday through 7 for Sunday. The value serves both as the
        // list index (minus one) and as the key for the icon branch.
        int weekValue = now.getDayOfWeek().getValue();
        String holiday = "";
        // The values are bound through rawQuery's selection args as strings. Only the first
        // matching row's title is used.
        String query = " SELECT title FROM T_HOLIDAY WHERE year = ? AND   month = ? AND   day = ?";
        String[] args = new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(day)};
        Cursor cursor = null;
        SQLiteDatabase db;
        // On any exception the error is reported through CalendarDatabaseHelper.showError and the
        // method carries on, so a database failure still produces a notification, normally with no
        // holiday.
        try {
            db = CalendarDatabaseHelper.getInstance(ctx).getReadableDatabase();
            cursor = db.rawQuery(query, args);
            // moveToFirst returns false on an empty result. holiday then stays the empty string,
            // which the color and content checks below treat as no holiday.
            if (cursor.moveToFirst()) {
                holiday = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            CalendarDatabaseHelper.showError(ctx, e);
        } finally {
            // closeCursor runs on every path, so it may receive null (when rawQuery threw), a
            // cursor already closed in the try block, or one left open by an exception.
            CalendarDatabaseHelper.closeCursor(cursor);
        }
        // The text is built as year, str_year, month, str_month, day, str_day, then the weekday
        // name in parentheses. The numbers are appended without padding, so month 3 appears as 3,
        // not 03.
        StringBuilder dateText = new StringBuilder();
        dateText.append(year)
                .append(ctx.getString(R.string.str_year))
                .append(month)
                .append(ctx.getString(R.string.str_month))
                .append(day)
                .append(ctx.getString(R.string.str_day))
                .append("(")
                .append(weekList.get(weekValue - 1))
                .append(")");
        // weekIcon stays 0 only if weekValue matched none of the seven branches, which does not
        // happen for ISO values 1 to 7.
        int weekIcon = 0;
        // Weekdays keep colorWeek; only the Sunday and Saturday branches override it, and a
        // holiday overrides it again below.
        int colorWeek = R.color.colorWeek;
        // Each weekday branch picks one drawable per day of month. The Sunday branch uses the
        // ic_week0 set and the Saturday branch the ic_week6 set, with the other weekdays in
        // between.
        if (weekValue == DayOfWeek.SUNDAY.getValue()) {
            colorWeek = R.color.colorWeekSunday;
            if (day == 1) {
                weekIcon = R.drawable.ic_week0_01;
            } else if (day == 2) {
                weekIcon = R.drawable.ic_week0_02;
            } else if (day == 3) {
                weekIcon = R.drawable.ic_week0_03;
            } else if (day == 4) {
                weekIcon = R.drawable.ic_week0_04;
            } else if (day == 5) {
                weekIcon = R.drawable.ic_week0_05;
            } else if (day == 6) {
                weekIcon = R.drawable.ic_week0_06;
            } else if (day == 7) {
                weekIcon = R.drawable.ic_week0_07;
            } else if (day == 8) {
                weekIcon = R.drawable.ic_week0_08;
            } else if (day == 9) {
                weekIcon = R.drawable.ic_week0_09;
            } else if (day == 10) {
                weekIcon = R.drawable.ic_week0_10;
            } else if (day == 11) {
                weekIcon = R.drawable.ic_week0_11;
            } else if (day == 12) {
                weekIcon = R.drawable.ic_week0_12;
            } else if (day == 13) {
                weekIcon = R.drawable.ic_week0_13;
            } else if (day == 14) {
                weekIcon = R.drawable.ic_week0_14;
            } else if (day == 15) {
                weekIcon = R.drawable.ic_week0_15;
            } else if (day == 16) {
                weekIcon = R.drawable.ic_week0_16;
            } else if (day == 17) {
                weekIcon = R.drawable.ic_week0_17;
            } else if (day == 18) {
                weekIcon = R.drawable.ic_week0_18;
            } else if (day == 19) {
                weekIcon = R.drawable.ic_week0_19;
            } else if (day == 20) {
                weekIcon = R.drawable.ic_week0_20;
            } else if (day == 21) {
                weekIcon = R.drawable.ic_week0_21;
            } else if (day == 22) {
                weekIcon = R.drawable.ic_week0_22;
            } else if (day == 23) {
                weekIcon = R.drawable.ic_week0_23;
            } else if (day == 24) {
                weekIcon = R.drawable.ic_week0_24;
            } else if (day == 25) {
                weekIcon = R.drawable.ic_week0_25;
            } else if (day == 26) {
                weekIcon = R.drawable.ic_week0_26;
            } else if (day == 27) {
                weekIcon = R.drawable.ic_week0_27;
            } else if (day == 28) {
                weekIcon = R.drawable.ic_week0_28;
            } else if (day == 29) {
                weekIcon = R.drawable.ic_week0_29;
            } else if (day == 30) {
                weekIcon = R.drawable.ic_week0_30;
            } else {
                // This branch is reached only for day 31, because LocalDate keeps the day of month
                // within 1 to 31; the same holds for the final else of every branch.
                weekIcon = R.drawable.ic_week0_31;
            }
        } else if (weekValue == DayOfWeek.MONDAY.getValue()) {
            if (day == 1) {
                weekIcon = R.drawable.ic_week1_01;
            } else if (day == 2) {
                weekIcon = R.drawable.ic_week1_02;
            } else if (day == 3) {
                weekIcon = R.drawable.ic_week1_03;
            } else if (day == 4) {
                weekIcon = R.drawable.ic_week1_04;
            } else if (day == 5) {
                weekIcon = R.drawable.ic_week1_05;
            } else if (day == 6) {
                weekIcon = R.drawable.ic_week1_06;
            } else if (day == 7) {
                weekIcon = R.drawable.ic_week1_07;
            } else if (day == 8) {
                weekIcon = R.drawable.ic_week1_08;
            } else if (day == 9) {
                weekIcon = R.drawable.ic_week1_09;
            } else if (day == 10) {
                weekIcon = R.drawable.ic_week1_10;
            } else if (day == 11) {
                weekIcon = R.drawable.ic_week1_11;
            } else if (day == 12) {
                weekIcon = R.drawable.ic_week1_12;
            } else if (day == 13) {
                weekIcon = R.drawable.ic_week1_13;
            } else if (day == 14) {
                weekIcon = R.drawable.ic_week1_14;
            } else if (day == 15) {
                weekIcon = R.drawable.ic_week1_15;
            } else if (day == 16) {
                weekIcon = R.drawable.ic_week1_16;
            } else if (day == 17) {
                weekIcon = R.drawable.ic_week1_17;
            } else if (day == 18) {
                weekIcon = R.drawable.ic_week1_18;
            } else if (day == 19) {
                weekIcon = R.drawable.ic_week1_19;
            } else if (day == 20) {
                weekIcon = R.drawable.ic_week1_20;
            } else if (day == 21) {
                weekIcon = R.drawable.ic_week1_21;
            } else if (day == 22) {
                weekIcon = R.drawable.ic_week1_22;
            } else if (day == 23) {
                weekIcon = R.drawable.ic_week1_23;
            } else if (day == 24) {
                weekIcon = R.drawable.ic_week1_24;
            } else if (day == 25) {
                weekIcon = R.drawable.ic_week1_25;
            } else if (day == 26) {
                weekIcon = R.drawable.ic_week1_26;
            } else if (day == 27) {
                weekIcon = R.drawable.ic_week1_27;
            } else if (day == 28) {
                weekIcon = R.drawable.ic_week1_28;
            } else if (day == 29) {
                weekIcon = R.drawable.ic_week1_29;
            } else if (day == 30) {
                weekIcon = R.drawable.ic_week1_30;
            } else {
                weekIcon = R.drawable.ic_week1_31;
            }
        } else if (weekValue == DayOfWeek.TUESDAY.getValue()) {
            if (day == 1) {
                weekIcon = R.drawable.ic_week2_01;
            } else if (day == 2) {
                weekIcon = R.drawable.ic_week2_02;
            } else if (day == 3) {
                weekIcon = R.drawable.ic_week2_03;
            } else if (day == 4) {
                weekIcon = R.drawable.ic_week2_04;
            } else if (day == 5) {
                weekIcon = R.drawable.ic_week2_05;
            } else if (day == 6) {
                weekIcon = R.drawable.ic_week2_06;
            } else if (day == 7) {
                weekIcon = R.drawable.ic_week2_07;
            } else if (day == 8) {
                weekIcon = R.drawable.ic_week2_08;
            } else if (day == 9) {
                weekIcon = R.drawable.ic_week2_09;
            } else if (day == 10) {
                weekIcon = R.drawable.ic_week2_10;
            } else if (day == 11) {
                weekIcon = R.drawable.ic_week2_11;
            } else if (day == 12) {
                weekIcon = R.drawable.ic_week2_12;
            } else if (day == 13) {
                weekIcon = R.drawable.ic_week2_13;
            } else if (day == 14) {
                weekIcon = R.drawable.ic_week2_14;
            } else if (day == 15) {
                weekIcon = R.drawable.ic_week2_15;
            } else if (day == 16) {
                weekIcon = R.drawable.ic_week2_16;
            } else if (day == 17) {
                weekIcon = R.drawable.ic_week2_17;
            } else if (day == 18) {
                weekIcon = R.drawable.ic_week2_18;
            } else if (day == 19) {
                weekIcon = R.drawable.ic_week2_19;
            } else if (day == 20) {
                weekIcon = R.drawable.ic_week2_20;
            } else if (day == 21) {
                weekIcon = R.drawable.ic_week2_21;
            } else if (day == 22) {
                weekIcon = R.drawable.ic_week2_22;
            } else if (day == 23) {
                weekIcon = R.drawable.ic_week2_23;
            } else if (day == 24) {
                weekIcon = R.drawable.ic_week2_24;
            } else if (day == 25) {
                weekIcon = R.drawable.ic_week2_25;
            } else if (day == 26) {
                weekIcon = R.drawable.ic_week2_26;
            } else if (day == 27) {
                weekIcon = R.drawable.ic_week2_27;
            } else if (day == 28) {
                weekIcon = R.drawable.ic_week2_28;
            } else if (day == 29) {
                weekIcon = R.drawable.ic_week2_29;
            } else if (day == 30) {
                weekIcon = R.drawable.ic_week2_30;
            } else {
                weekIcon = R.drawable.ic_week2_31;
            }
        } else if (weekValue == DayOfWeek.WEDNESDAY.getValue()) {
            if (day == 1) {
                weekIcon = R.drawable.ic_week3_01;
            } else if (day == 2) {
                weekIcon = R.drawable.ic_week3_02;
            } else if (day == 3) {
                weekIcon = R.drawable.ic_week3_03;
            } else if (day == 4) {
                weekIcon = R.drawable.ic_week3_04;
            } else if (day == 5) {
                weekIcon = R.drawable.ic_week3_05;
            } else if (day == 6) {
                weekIcon = R.drawable.ic_week3_06;
            } else if (day == 7) {
                weekIcon = R.drawable.ic_week3_07;
            } else if (day == 8) {
                weekIcon = R.drawable.ic_week3_08;
            } else if (day == 9) {
                weekIcon = R.drawable.ic_week3_09;
            } else if (day == 10) {
                weekIcon = R.drawable.ic_week3_10;
            } else if (day == 11) {
                weekIcon = R.drawable.ic_week3_11;
            } else if (day == 12) {
                weekIcon = R.drawable.ic_week3_12;
            } else if (day == 13) {
                weekIcon = R.drawable.ic_week3_13;
            } else if (day == 14) {
                weekIcon = R.drawable.ic_week3_14;
            } else if (day == 15) {
                weekIcon = R.drawable.ic_week3_15;
            } else if (day == 16) {
                weekIcon = R.drawable.ic_week3_16;
            } else if (day == 17) {
                weekIcon = R.drawable.ic_week3_17;
            } else if (day == 18) {
                weekIcon = R.drawable.ic_week3_18;
            } else if (day == 19) {
                weekIcon = R.drawable.ic_week3_19;
            } else if (day == 20) {
                weekIcon = R.drawable.ic_week3_20;
            } else if (day == 21) {
                weekIcon = R.drawable.ic_week3_21;
            } else if (day == 22) {
                weekIcon = R.drawable.ic_week3_22;
            } else if (day == 23) {
                weekIcon = R.drawable.ic_week3_23;
            } else if (day == 24) {
                weekIcon = R.drawable.ic_week3_24;
            } else if (day == 25) {
                weekIcon = R.drawable.ic_week3_25;
            } else if (day == 26) {
                weekIcon = R.drawable.ic_week3_26;
            } else if (day == 27) {
                weekIcon = R.drawable.ic_week3_27;
            } else if (day == 28) {
                weekIcon = R.drawable.ic_week3_28;
            } else if (day == 29) {
                weekIcon = R.drawable.ic_week3_29;
            } else if (day == 30) {
                weekIcon = R.drawable.ic_week3_30;
            } else {
                weekIcon = R.drawable.ic_week3_31;
            }
        } else if (weekValue == DayOfWeek.THURSDAY.getValue()) {
            if (day == 1) {
                weekIcon = R.drawable.ic_week4_01;
            } else if (day == 2) {
                weekIcon = R.drawable.ic_week4_02;
            } else if (day == 3) {
                weekIcon = R.drawable.ic_week4_03;
            } else if (day == 4) {
                weekIcon = R.drawable.ic_week4_04;
            } else if (day == 5) {
                weekIcon = R.drawable.ic_week4_05;
            } else if (day == 6) {
                weekIcon = R.drawable.ic_week4_06;
            } else if (day == 7) {
                weekIcon = R.drawable.ic_week4_07;
            } else if (day == 8) {
                weekIcon = R.drawable.ic_week4_08;
            } else if (day == 9) {
                weekIcon = R.drawable.ic_week4_09;
            } else if (day == 10) {
                weekIcon = R.drawable.ic_week4_10;
            } else if (day == 11) {
                weekIcon = R.drawable.ic_week4_11;
            } else if (day == 12) {
                weekIcon = R.drawable.ic_week4_12;
            } else if (day == 13) {
                weekIcon = R.drawable.ic_week4_13;
            } else if (day == 14) {
                weekIcon = R.drawable.ic_week4_14;
            } else if (day == 15) {
                weekIcon = R.drawable.ic_week4_15;
            } else if (day == 16) {
                weekIcon = R.drawable.ic_week4_16;
            } else if (day == 17) {
                weekIcon = R.drawable.ic_week4_17;
            } else if (day == 18) {
                weekIcon = R.drawable.ic_week4_18;
            } else if (day == 19) {
                weekIcon = R.drawable.ic_week4_19;
            } else if (day == 20) {
                weekIcon = R.drawable.ic_week4_20;
            } else if (day == 21) {
                weekIcon = R.drawable.ic_week4_21;
            } else if (day == 22) {
                weekIcon = R.drawable.ic_week4_22;
            } else if (day == 23) {
                weekIcon = R.drawable.ic_week4_23;
            } else if (day == 24) {
                weekIcon = R.drawable.ic_week4_24;
            } else if (day == 25) {
                weekIcon = R.drawable.ic_week4_25;
            } else if (day == 26) {
                weekIcon = R.drawable.ic_week4_26;
            } else if (day == 27) {
                weekIcon = R.drawable.ic_week4_27;
            } else if (day == 28) {
                weekIcon = R.drawable.ic_week4_28;
            } else if (day == 29) {
                weekIcon = R.drawable.ic_week4_29;
            } else if (day == 30) {
                weekIcon = R.drawable.ic_week4_30;
            } else {
                weekIcon = R.drawable.ic_week4_31;
            }
        } else if (weekValue == DayOfWeek.FRIDAY.getValue()) {
            if (day == 1) {
                weekIcon = R.drawable.ic_week5_01;
            } else if (day == 2) {
                weekIcon = R.drawable.ic_week5_02;
            } else if (day == 3) {
                weekIcon = R.drawable.ic_week5_03;
            } else if (day == 4) {
                weekIcon = R.drawable.ic_week5_04;
            } else if (day == 5) {
                weekIcon = R.drawable.ic_week5_05;
            } else if (day == 6) {
                weekIcon = R.drawable.ic_week5_06;
            } else if (day == 7) {
                weekIcon = R.drawable.ic_week5_07;
            } else if (day == 8) {
                weekIcon = R.drawable.ic_week5_08;
            } else if (day == 9) {
                weekIcon = R.drawable.ic_week5_09;
            } else if (day == 10) {
                weekIcon = R.drawable.ic_week5_10;
            } else if (day == 11) {
                weekIcon = R.drawable.ic_week5_11;
            } else if (day == 12) {
                weekIcon = R.drawable.ic_week5_12;
            } else if (day == 13) {
                weekIcon = R.drawable.ic_week5_13;
            } else if (day == 14) {
                weekIcon = R.drawable.ic_week5_14;
            } else if (day == 15) {
                weekIcon = R.drawable.ic_week5_15;
            } else if (day == 16) {
                weekIcon = R.drawable.ic_week5_16;
            } else if (day == 17) {
                weekIcon = R.drawable.ic_week5_17;
            } else if (day == 18) {
                weekIcon = R.drawable.ic_week5_18;
            } else if (day == 19) {
                weekIcon = R.drawable.ic_week5_19;
            } else if (day == 20) {
                weekIcon = R.drawable.ic_week5_20;
            } else if (day == 21) {
                weekIcon = R.drawable.ic_week5_21;
            } else if (day == 22) {
                weekIcon = R.drawable.ic_week5_22;
            } else if (day == 23) {
                weekIcon = R.drawable.ic_week5_23;
            } else if (day == 24) {
                weekIcon = R.drawable.ic_week5_24;
            } else if (day == 25) {
                weekIcon = R.drawable.ic_week5_25;
            } else if (day == 26) {
                weekIcon = R.drawable.ic_week5_26;
            } else if (day == 27) {
                weekIcon = R.drawable.ic_week5_27;
            } else if (day == 28) {
                weekIcon = R.drawable.ic_week5_28;
            } else if (day == 29) {
                weekIcon = R.drawable.ic_week5_29;
            } else if (day == 30) {
                weekIcon = R.drawable.ic_week5_30;
            } else {
                weekIcon = R.drawable.ic_week5_31;
            }
        } else if (weekValue == DayOfWeek.SATURDAY.getValue()) {
            // Saturday gets its own tint; Sunday's tint is also used for holidays below.
            colorWeek = R.color.colorWeekSaturday;
            if (day == 1) {
                weekIcon = R.drawable.ic_week6_01;
            } else if (day == 2) {
                weekIcon = R.drawable.ic_week6_02;
            } else if (day == 3) {
                weekIcon = R.drawable.ic_week6_03;
            } else if (day == 4) {
                weekIcon = R.drawable.ic_week6_04;
            } else if (day == 5) {
                weekIcon = R.drawable.ic_week6_05;
            } else if (day == 6) {
                weekIcon = R.drawable.ic_week6_06;
            } else if (day == 7) {
                weekIcon = R.drawable.ic_week6_07;
            } else if (day == 8) {
                weekIcon = R.drawable.ic_week6_08;
            } else if (day == 9) {
                weekIcon = R.drawable.ic_week6_09;
            } else if (day == 10) {
                weekIcon = R.drawable.ic_week6_10;
            } else if (day == 11) {
                weekIcon = R.drawable.ic_week6_11;
            } else if (day == 12) {
                weekIcon = R.drawable.ic_week6_12;
            } else if (day == 13) {
                weekIcon = R.drawable.ic_week6_13;
            } else if (day == 14) {
                weekIcon = R.drawable.ic_week6_14;
            } else if (day == 15) {
                weekIcon = R.drawable.ic_week6_15;
            } else if (day == 16) {
                weekIcon = R.drawable.ic_week6_16;
            } else if (day == 17) {
                weekIcon = R.drawable.ic_week6_17;
            } else if (day == 18) {
                weekIcon = R.drawable.ic_week6_18;
            } else if (day == 19) {
                weekIcon = R.drawable.ic_week6_19;
            } else if (day == 20) {
                weekIcon = R.drawable.ic_week6_20;
            } else if (day == 21) {
                weekIcon = R.drawable.ic_week6_21;
            } else if (day == 22) {
                weekIcon = R.drawable.ic_week6_22;
            } else if (day == 23) {
                weekIcon = R.drawable.ic_week6_23;
            } else if (day == 24) {
                weekIcon = R.drawable.ic_week6_24;
            } else if (day == 25) {
                weekIcon = R.drawable.ic_week6_25;
            } else if (day == 26) {
                weekIcon = R.drawable.ic_week6_26;
            } else if (day == 27) {
                weekIcon = R.drawable.ic_week6_27;
            } else if (day == 28) {
                weekIcon = R.drawable.ic_week6_28;
            } else if (day == 29) {
                weekIcon = R.drawable.ic_week6_29;
            } else if (day == 30) {
                weekIcon = R.drawable.ic_week6_30;
            } else {
                weekIcon = R.drawable.ic_week6_31;
            }
        }
        // A holiday title from T_HOLIDAY applies the Sunday tint whatever the weekday, while the
        // icon chosen above still follows the weekday.
        if (!TextUtils.isEmpty(holiday)) {
            colorWeek = R.color.colorWeekSunday;
        }
        // The title is the date text followed by the AlmanacCalculator rokuyo and solarTermName
        // results for the same date, each separated by one space.
        StringBuilder titleText = new StringBuilder();
        titleText.append(dateText)
                .append(" ")
                .append(AlmanacCalculator.rokuyo(year, month, day))
                .append(" ")
                .append(AlmanacCalculator.solarTermName(year, month, day));
        StringBuilder contentText = new StringBuilder();
        // The era name is looked up by year and month only.
        String era = ScheduleUtils.getEraName(ctx, year, month);
        if (!TextUtils.isEmpty(era)) {
            contentText.append(era);
        }
        // The separating space is appended whether or not an era was written before it.
        if (!TextUtils.isEmpty(holiday)) {
            contentText.append(" ");
            contentText.append(holiday);
        }
        // First calendar with a circle text today becomes the tap target
        int targetCalendarId = -1;
        // Only calendar ids 0 and 1 are scanned. Memos from both are appended in that order, but
        // targetCalendarId records just the first one found. If neither calendar has a memo, it
        // stays -1.
        for (int calendarId = 0; calendarId <= 1; calendarId++) {
            CalendarDay calendarDay = ScheduleUtils.loadCircle(ctx, calendarId, year, month, day);
            if (calendarDay != null) {
                CircleDetail detail = calendarDay.circleDetail;
                // A day counts only when it has a circleDetail with a non-empty memo; a circle
                // without text adds nothing and cannot become the tap target.
                if (detail != null && !TextUtils.isEmpty(detail.memo)) {
                    contentText.append(" ");
                    contentText.append(detail.memo);
                    if (targetCalendarId == -1) {
                        targetCalendarId = calendarId;
                    }
                }
            }
        }

        // This uses the "day" channel that ensureDayChannel guaranteed earlier in this method.
        Notification.Builder builder = new Notification.Builder(ctx, "day");
        builder.setSmallIcon(weekIcon);
        builder.setColor(ContextCompat.getColor(ctx, colorWeek));
        builder.setContentTitle(titleText.toString());
        builder.setContentText(contentText.toString());
        // setWhen(0) gives the notification a fixed timestamp of 0 instead of the time of posting,
        // so the value does not change between reposts.
        builder.setWhen(0);
        // Marked ongoing. Within this method it is replaced through id 2 and is cancelled only on
        // the dayChange path.
        builder.setOngoing(true);

        Intent intent = new Intent(ctx, ServiceMain.class);
        intent.setAction("net.zaldatec.encircle_calendar_neo.ACTION_NOTIFICATION_RUN");
        // -1 means no calendar had a memo today, and calendar 0 is sent in that case.
        intent.putExtra("calendar_id", (targetCalendarId == -1 ? 0 : targetCalendarId));
        // Request code 2 matches the notification id. With FLAG_UPDATE_CURRENT, each repost
        // rewrites the calendar_id extra of the one existing PendingIntent instead of creating
        // another. Event alerts use request codes of eight or more digits, so they never share
        // this one.
        PendingIntent contentIntent = PendingIntent.getForegroundService(ctx, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        // When notification_calendar is on (it defaults to false), the expanded view shows the
        // widget_mini layout filled by WidgetUpdater.fillMonthGrid for the same calendar as the
        // tap target; otherwise the standard expanded layout is used.
        if (pref.getBoolean("notification_calendar", false)) {
            RemoteViews contentView = new RemoteViews(ctx.getPackageName(), R.layout.widget_mini);
            WidgetUpdater.fillMonthGrid(ctx, contentView, (targetCalendarId == -1 ? 0 : targetCalendarId), true);
            builder.setCustomBigContentView(contentView);
        }
        // Id 2 is the same id used by cancel(2) above and by the PendingIntent request code, so
        // this method keeps at most one day notification in the shade.
        notificationManager.notify(2, builder.build());
    }

    /**
     * Opens the system's per-channel notification settings page for channelId in this app's
     * package, such as the "alert" or "day" channel created above. Any exception while building or
     * starting the intent is printed and otherwise ignored, so the caller gets no sign of failure.
     */
    public static void openChannelSettings(FragmentActivity activity, String channelId) {
        try {
            final Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            // NEW_TASK together with CLEAR_TASK starts the settings screen in its own task and
            // clears any activity already in that task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivity(intent);
            // Passing 0 for both animations suppresses the transition when the settings screen
            // opens.
            activity.overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
