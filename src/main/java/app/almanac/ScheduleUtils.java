/*
 * Gathers static helpers for a calendar that stores two kinds of row per calendar and day: a
 * circle row in T_CIRCLE (mark, memo, time and alert code) and an optional alert-time row in
 * T_NOTIFICATION. loadCircle reads a day into a CalendarDay, and computeAlert turns its time and
 * alert code into an AlertEvent. saveCircle and deleteSchedule write both tables in one
 * transaction, using the loaded state to choose between insert and update. After each write, the
 * day's alarms are cancelled, widgets are refreshed, and rescheduleAlerts rebuilds future alarms
 * from T_NOTIFICATION and broadcasts their counts. Other helpers format dates and times, place a
 * date in the 6-by-7 month grid, map codes to drawables and view ids, and drive system services
 * such as alarms, keyboard, battery settings and vibration.
 */
package app.almanac;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import app.model.AlertEvent;
import app.model.CalendarDay;
import app.model.CircleDetail;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.service.ServiceMain;
import net.zaldatec.encircle_calendar_neo.ui.ActivitySetting;
import app.storage.CalendarDatabaseHelper;

/**
 * Holds no fields and every method is static; the only state the methods share is the database
 * reached through CalendarDatabaseHelper, the default SharedPreferences and the system alarms.
 */
public final class ScheduleUtils {

    /**
     * Returns true when the calendar has at least one T_NOTIFICATION row whose alert minute lies
     * strictly after the current minute, so an alert in the current minute does not count. On a
     * database error the error goes to showError and false is returned.
     */
    public static boolean hasFutureAlert(@NonNull final Context context, final int calendar_id) {
        boolean result = false;
        // Fixed-width yyyyMMddHHmm text, so comparing it as a string against the padded column
        // gives chronological order.
        String strNow = DateTimeFormatter.ofPattern("yyyyMMddHHmm").format(LocalDateTime.now());
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = CalendarDatabaseHelper.getInstance(context).getReadableDatabase();
            // Each part is left-padded and then cut to width, so alert_month 3 becomes 03 and the
            // result is always twelve digits, the same shape as strNow. SQLite accepts the alias
            // YMDHM in the WHERE clause.
            cursor = db.rawQuery(" SELECT SUBSTR('0000' || alert_year, -4, 4) || SUBSTR('00' || alert_month, -2, 2) || SUBSTR('00' || alert_day, -2, 2) || SUBSTR('00' || alert_hour, -2, 2) || SUBSTR('00' || alert_minute, -2, 2) AS YMDHM FROM T_NOTIFICATION WHERE calendar_id = ? AND   YMDHM > ?", new String[]{String.valueOf(calendar_id), strNow});
            // Only the row count matters here; no column value is read.
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        } catch (Exception e) {
            CalendarDatabaseHelper.showError(context, e);
        } finally {
            CalendarDatabaseHelper.closeCursor(cursor);
        }
        return result;
    }

    /**
     * Removes the circle row and its notification row for one day of one calendar in a single
     * transaction, so neither table keeps a row the other has lost. On error the transaction ends
     * without success and both rows stay.
     */
    public static void deleteSchedule(@NonNull final Context context, final int calendar_id, @NonNull final CalendarDay calendarDay) {
        SQLiteDatabase db = null;
        try {
            db = CalendarDatabaseHelper.getInstance(context).getWritableDatabase();
            db.beginTransactionNonExclusive();
            String[] args = new String[]{String.valueOf(calendar_id),
                    String.valueOf(calendarDay.year),
                    String.valueOf(calendarDay.month),
                    String.valueOf(calendarDay.day)};
            db.delete("T_CIRCLE",
                    "calendar_id = ? AND year = ? AND month = ? AND day = ?",
                    args);
            db.delete("T_NOTIFICATION",
                    "calendar_id = ? AND year = ? AND month = ? AND day = ?",
                    args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            CalendarDatabaseHelper.showError(context, e);
        } finally {
            CalendarDatabaseHelper.endTransactionQuietly(db);
        }
        // Day 0 rows never get an alarm, because computeAlert returns null for them, so cancelling
        // is done only for real days. Both values of the last flag are cancelled.
        if (calendarDay.day > 0) {
            AlarmScheduler.cancelAlarm(context, calendar_id, calendarDay.year, calendarDay.month, calendarDay.day, false);
            AlarmScheduler.cancelAlarm(context, calendar_id, calendarDay.year, calendarDay.month, calendarDay.day, true);
        }
        // Widgets are refreshed first, then rescheduleAlerts rebuilds the remaining alarms from
        // the rows left in T_NOTIFICATION.
        refreshWidgets(context, false);
        rescheduleAlerts(context);
    }

    /**
     * Reads the manifest meta-data entry named after the package plus .calendar.API_KEY. Any
     * exception, including one from an app with no meta-data bundle, yields an empty string; a
     * bundle without that key yields null from Bundle.getString.
     */
    public static String getApiKey(@NonNull Context context) {
        String api_key;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            api_key = ai.metaData.getString(context.getPackageName() + ".calendar.API_KEY");
        } catch (Exception e) {
            e.printStackTrace();
            api_key = "";
        }
        return api_key;
    }

    /**
     * The root URL of Google's APIs (Calendar and Drive), from the setting "api_root_url".
     */
    public static String getApiRootUrl(@NonNull Context context) {
        // Falls back to the built-in root when the preference has never been set.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("api_root_url", "https://www.googleapis.com/");
    }

    /**
     * Maps circle codes 1 to 12 to their drawables; any other code, including 0, gives 0, which is
     * not a valid resource id.
     */
    public static int getCircleDrawable(final int whichCircle) {
        return switch (whichCircle) {
            case 1 -> R.drawable.ic_circle_01;
            case 2 -> R.drawable.ic_circle_02;
            case 3 -> R.drawable.ic_circle_03;
            case 4 -> R.drawable.ic_circle_04;
            case 5 -> R.drawable.ic_circle_05;
            case 6 -> R.drawable.ic_circle_06;
            case 7 -> R.drawable.ic_circle_07;
            case 8 -> R.drawable.ic_circle_08;
            case 9 -> R.drawable.ic_circle_09;
            case 10 -> R.drawable.ic_circle_10;
            case 11 -> R.drawable.ic_circle_11;
            case 12 -> R.drawable.ic_circle_12;
            default -> 0;
        };
    }

    /**
     * Returns the stored circle of one day as a CalendarDay with its CircleDetail and, when one
     * exists, its AlertEvent. It returns null when T_CIRCLE has no such row or the query fails.
     * The LEFT JOINs keep the circle row even without a notification or holiday row, and
     * holidayTitle is then null.
     */
    public static CalendarDay loadCircle(@NonNull final Context context, final int calendar_id, final int year, final int month, final int day) {
        CalendarDay result = null;
        Cursor cursor = null;
        // Read once so that the comparison below uses a single date.
        LocalDate today = LocalDate.now();
        String sql = " SELECT TCIR.year, TCIR.month, TCIR.day, THOL.title, TCIR.circle, TCIR.memo, TCIR.hour, TCIR.minute, TCIR.alert, TNOT.alert_year, TNOT.alert_month, TNOT.alert_day, TNOT.alert_hour, TNOT.alert_minute, TNOT.snooze_state FROM T_CIRCLE TCIR LEFT JOIN T_NOTIFICATION TNOT ON       TCIR.calendar_id = TNOT.calendar_id AND   TCIR.year = TNOT.year AND   TCIR.month = TNOT.month AND   TCIR.day = TNOT.day LEFT JOIN T_HOLIDAY THOL ON       TCIR.year = THOL.year AND   TCIR.month = THOL.month AND   TCIR.day = THOL.day WHERE TCIR.calendar_id = ? AND   TCIR.year = ? AND   TCIR.month = ? AND   TCIR.day = ?";
        try {
            SQLiteDatabase db = CalendarDatabaseHelper.getInstance(context).getReadableDatabase();
            cursor = db.rawQuery(sql, new String[]{String.valueOf(calendar_id), String.valueOf(year), String.valueOf(month), String.valueOf(day)});
            if (cursor.moveToFirst()) {
                result = new CalendarDay();
                result.year = cursor.getInt(0);
                result.month = cursor.getInt(1);
                result.day = cursor.getInt(2);
                // Day 0 is not a calendar date, so it gets no weekday and is never today;
                // LocalDate.of would throw on a day of 0.
                if (result.day == 0) {
                    result.dayOfWeek = 0;
                    result.today = false;
                } else {
                    LocalDate circle_date = LocalDate.of(result.year, result.month, result.day);
                    // ISO value, Monday 1 to Sunday 7, which is the week_day range
                    // formatDateWithWeek expects.
                    result.dayOfWeek = circle_date.getDayOfWeek().getValue();
                    result.today = circle_date.isEqual(today);
                }
                result.selected = false;
                result.holidayTitle = cursor.getString(3);
                CircleDetail circleDetail = new CircleDetail();
                circleDetail.circle = cursor.getInt(4);
                circleDetail.memo = cursor.getString(5);
                circleDetail.hour = cursor.getInt(6);
                circleDetail.minute = cursor.getInt(7);
                circleDetail.alert = cursor.getInt(8);
                result.circleDetail = circleDetail;
                // Filled unconditionally because getInt gives 0 for a null column; the isNull
                // check below decides whether the object is kept.
                AlertEvent alertEvent = new AlertEvent();
                alertEvent.year = cursor.getInt(9);
                alertEvent.month = cursor.getInt(10);
                alertEvent.day = cursor.getInt(11);
                alertEvent.hour = cursor.getInt(12);
                alertEvent.minute = cursor.getInt(13);
                alertEvent.snoozeState = cursor.getInt(14);
                // Without a T_NOTIFICATION row it stays null, so saveCircle inserts one when needed.
                if (!cursor.isNull(9)) result.alertEvent = alertEvent;
            }
            cursor.close();
        } catch (Exception e) {
            CalendarDatabaseHelper.showError(context, e);
        } finally {
            CalendarDatabaseHelper.closeCursor(cursor);
        }
        return result;
    }

    /**
     * 指定した日付の通知時刻を算出し、AlertEventとして返す。算出できない場合null
     *
     * @param calendarDay   the CalendarDay
     * @param circle_detail the CircleDetail
     * @return the AlertEvent
     */
    public static AlertEvent computeAlert(@NonNull final CalendarDay calendarDay, @NonNull final CircleDetail circle_detail) {
        AlertEvent result = null;
        if (calendarDay.day == 0) {
            return null; // 予定が無ければnull
        }
        if (circle_detail.hour == -1) {
            return null; // 時刻が未指定の場合(時刻が無い場合)はnull
        }
        // Seconds and nanoseconds are zero, so the alert falls on a whole minute. LocalDateTime
        // arithmetic carries across month and year ends: alert code 7 on day 1 at 9:00 gives the
        // previous month's last day at 9:00, and code 3 at 9:05 gives 8:55.
        LocalDateTime circleDate = LocalDateTime.of(calendarDay.year, calendarDay.month, calendarDay.day, circle_detail.hour, circle_detail.minute, 0, 0);
        LocalDateTime alertDate = circleDate;
        // Codes 2 to 7 move the time back; code 1 and unknown codes fall through with no shift.
        switch (circle_detail.alert) {
            case 2:
                // 5分前
                alertDate = alertDate.minusMinutes(5);
                break;
            case 3:
                // 10分前
                alertDate = alertDate.minusMinutes(10);
                break;
            case 4:
                // 15分前
                alertDate = alertDate.minusMinutes(15);
                break;
            case 5:
                // 30分前
                alertDate = alertDate.minusMinutes(30);
                break;
            case 6:
                // 1時間前
                alertDate = alertDate.minusHours(1);
                break;
            case 7:
                // 1日前
                alertDate = alertDate.minusDays(1);
                break;
            case 1:
                // ちょうど
            case 0:
                // 無し
            default:
                break;
        }
        // Only code 0 yields null here; every other code, known or not, produces an event at
        // alertDate. snoozeState keeps its default.
        if (circle_detail.alert != 0) {
            result = new AlertEvent();
            result.year = alertDate.getYear();
            result.month = alertDate.getMonthValue();
            result.day = alertDate.getDayOfMonth();
            result.hour = alertDate.getHour();
            result.minute = alertDate.getMinute();
        }
        return result;
    }

    /***
     * 指定日がカレンダーに表示される位置を算出する
     *
     * @param context Context
     * @param target_date the LocalDate
     * @return 指定日が表示される位置
     */
    public static int getDayPosition(@NonNull final Context context, @NonNull final LocalDate target_date) {
        // Returns the 0-based cell index of target_date in a 6-by-7 month grid. The first column
        // is Monday when the mon_start preference is true and Sunday otherwise.
        int position = 0;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int year = target_date.getYear();
        int month = target_date.getMonthValue();
        int target_day = target_date.getDayOfMonth();
        LocalDate date = LocalDate.of(year, month, 1);
        // With mon_start set, the ISO value is already the 1-based cell: a month beginning on
        // Monday starts at cell 1, and one beginning on Sunday starts at cell 7.
        int first_cell = date.getDayOfWeek().getValue();
        // getValue() is ISO, with Monday as 1 and Sunday as 7. For a Sunday-first grid, each value
        // moves one cell right, and Sunday wraps from 8 to 1. first_cell is the 1-based cell of
        // the month's first day.
        if (!pref.getBoolean("mon_start", false)) {
            // 日曜始まりにする
            first_cell++;
            if (first_cell == 8) {
                first_cell = 1;
            }
        }
        // The grid is 6 rows of 7 cells. date only advances inside the target month, so the loop
        // stops on the target day. For example, with a Sunday-first grid and a month starting on
        // Wednesday, first_cell is 4, day 1 is at 3 and day 10 is at 12. Even the latest case, a
        // Saturday start with day 31, ends at 36, which is under 42.
        for (int i = 1; i <= (7 * 6); i++) {
            // i:画面上日付該当位置カウンタ
            if (i < first_cell) {
                // 月初より前の位置は飛ばす
            } else {
                if (date.getMonthValue() == month) {
                    if (date.getDayOfMonth() == target_day) {
                        // 画面上の先頭を0開始とするのでここでデクリメント
                        position = i - 1;
                        break;
                    }
                    date = date.plusDays(1);
                }
            }
        }
        return position;
    }

    /**
     * Calendarの各要素のIDを取得
     *
     * @param count 位置
     * @return Calendarの各要素のID
     */
    public static int getCircleViewId(final int count) {
        // Maps the 1-based positions 1 to 42, the same count as the grid cells getDayPosition
        // walks, to the circle image views; any other value gives 0.
        return count == 1 ? R.id.IV_CIRCLE1 : count == 2 ? R.id.IV_CIRCLE2 : count == 3 ? R.id.IV_CIRCLE3 : count == 4 ? R.id.IV_CIRCLE4 : count == 5 ? R.id.IV_CIRCLE5 : count == 6 ? R.id.IV_CIRCLE6 : count == 7 ? R.id.IV_CIRCLE7 : count == 8 ? R.id.IV_CIRCLE8 : count == 9 ? R.id.IV_CIRCLE9 : count == 10 ? R.id.IV_CIRCLE10 : count == 11 ? R.id.IV_CIRCLE11 : count == 12 ? R.id.IV_CIRCLE12 : count == 13 ? R.id.IV_CIRCLE13 : count == 14 ? R.id.IV_CIRCLE14 : count == 15 ? R.id.IV_CIRCLE15 : count == 16 ? R.id.IV_CIRCLE16 : count == 17 ? R.id.IV_CIRCLE17 : count == 18 ? R.id.IV_CIRCLE18 : count == 19 ? R.id.IV_CIRCLE19 : count == 20 ? R.id.IV_CIRCLE20 : count == 21 ? R.id.IV_CIRCLE21 : count == 22 ? R.id.IV_CIRCLE22 : count == 23 ? R.id.IV_CIRCLE23 : count == 24 ? R.id.IV_CIRCLE24 : count == 25 ? R.id.IV_CIRCLE25 : count == 26 ? R.id.IV_CIRCLE26 : count == 27 ? R.id.IV_CIRCLE27 : count == 28 ? R.id.IV_CIRCLE28 : count == 29 ? R.id.IV_CIRCLE29 : count == 30 ? R.id.IV_CIRCLE30 : count == 31 ? R.id.IV_CIRCLE31 : count == 32 ? R.id.IV_CIRCLE32 : count == 33 ? R.id.IV_CIRCLE33 : count == 34 ? R.id.IV_CIRCLE34 : count == 35 ? R.id.IV_CIRCLE35 : count == 36 ? R.id.IV_CIRCLE36 : count == 37 ? R.id.IV_CIRCLE37 : count == 38 ? R.id.IV_CIRCLE38 : count == 39 ? R.id.IV_CIRCLE39 : count == 40 ? R.id.IV_CIRCLE40 : count == 41 ? R.id.IV_CIRCLE41 : count == 42 ? R.id.IV_CIRCLE42 : 0;
    }

    /**
     * Asks the content resolver for the OpenableColumns.DISPLAY_NAME of the uri and returns the
     * first row's value. With no cursor, no row or an exception, it returns an empty string.
     */
    public static String getDisplayName(@NonNull final Context context, @NonNull final Uri uri) {
        String result = "";
        try {
            String[] projection = {OpenableColumns.DISPLAY_NAME};
            // uriからContentResolverを使ってCursorを取得する
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds year, month and day with their localized labels, then the weekday name in
     * parentheses, then hour:minute. Only the minute is zero-padded, so hour 9 and minute 5 give
     * 9:05.
     */
    public static String formatDateWithWeek(@NonNull final Context context, final int calendar_year, final int calendar_month, final int month_day, final int week_day, final int hour, final int minute) {
        final String[] arr_week = context.getResources().getStringArray(R.array.arr_week);
        final List<String> check_week = new ArrayList<>(Arrays.asList(arr_week));
        // Moving the first entry to the end shifts the list by one. Because week_day is an ISO
        // value, 1 now selects what was the second entry and 7 selects the original first. remove
        // drops the first equal string, which is that same entry.
        check_week.remove(arr_week[0]);
        check_week.add(arr_week[0]);
        StringBuilder date_text = new StringBuilder();
        // An empty string array gives an empty result; otherwise week_day must be 1 to 7 to index
        // the seven-entry list.
        if (!check_week.isEmpty()) {
            date_text
                    .append(calendar_year)
                    .append(context.getString(R.string.str_year))
                    .append(calendar_month)
                    .append(context.getString(R.string.str_month))
                    .append(month_day)
                    .append(context.getString(R.string.str_day))
                    .append("(")
                    .append(check_week.get(week_day - 1))
                    .append(") ")
                    .append(hour)
                    .append(":")
                    .append(String.format(Locale.getDefault(), "%1$02d", minute));
        }
        return date_text.toString();
    }

    /**
     * Day 0 is shown as the memo label instead of a date. Otherwise year, month and day are
     * zero-padded to 4, 2 and 2 digits, so month 3 and day 7 print as 03 and 07 between the
     * localized labels.
     */
    public static String formatDate(@NonNull final Context context, final int calendar_year, final int calendar_month, final int day_number) {
        final StringBuilder result = new StringBuilder();
        if (day_number == 0) {
            result.append(context.getString(R.string.str_memo));
        } else {
            result
                    .append(String.format(Locale.getDefault(), "%1$04d", calendar_year))
                    .append(context.getString(R.string.str_year))
                    .append(String.format(Locale.getDefault(), "%1$02d", calendar_month))
                    .append(context.getString(R.string.str_month))
                    .append(String.format(Locale.getDefault(), "%1$02d", day_number))
                    .append(context.getString(R.string.str_day));
        }
        return result.toString();
    }

    /**
     * Gives the time line and then the memo. Hour -1 marks an untimed circle and leaves only the
     * memo, and a null circle gives an empty string. For hour 14 and minute 0, the first line is
     * 14:00 followed by a newline.
     */
    public static String formatTime(@Nullable final CircleDetail circle) {
        final StringBuilder circle_text = new StringBuilder();
        if (circle != null) {
            if (circle.hour > -1) {
                circle_text
                        .append(circle.hour)
                        .append(":")
                        .append(String.format(Locale.getDefault(), "%1$02d", circle.minute))
                        .append("\n");
            }
            circle_text.append(circle.memo);
        }
        return circle_text.toString();
    }

    /**
     * Same time format without the memo; any hour below 0 gives an empty string.
     */
    public static String formatHourMinute(final int hour, final int minute) {
        final StringBuilder result = new StringBuilder();
        if (hour > -1) {
            result
                    .append(hour)
                    .append(":")
                    .append(String.format(Locale.getDefault(), "%1$02d", minute));
        }
        return result.toString();
    }

    /**
     * Same 1-to-12 mapping as getCircleDrawable, but to the toast background drawables; other
     * codes give 0.
     */
    public static int getToastCircleDrawable(final int circle_id) {
        return switch (circle_id) {
            case 1 -> R.drawable.toast_style_circle_01;
            case 2 -> R.drawable.toast_style_circle_02;
            case 3 -> R.drawable.toast_style_circle_03;
            case 4 -> R.drawable.toast_style_circle_04;
            case 5 -> R.drawable.toast_style_circle_05;
            case 6 -> R.drawable.toast_style_circle_06;
            case 7 -> R.drawable.toast_style_circle_07;
            case 8 -> R.drawable.toast_style_circle_08;
            case 9 -> R.drawable.toast_style_circle_09;
            case 10 -> R.drawable.toast_style_circle_10;
            case 11 -> R.drawable.toast_style_circle_11;
            case 12 -> R.drawable.toast_style_circle_12;
            default -> 0;
        };
    }

    /**
     * Finds which of five yyyymmdd ranges contains the first day of the given month. It returns
     * that range's arr_gengo entry with the year counted from the range's starting year, wrapped
     * in parentheses with the year label. No matching range gives an empty string.
     */
    public static String getEraName(@NonNull final Context context, final int year, final int month) {
        String[] arr_gengo = context.getResources().getStringArray(R.array.arr_gengo);
        String eraName = "";
        String meiji1 = "18680908";
        String meiji2 = "19120729";
        String taisyo1 = "19120730";
        String taisyo2 = "19261224";
        String syowa1 = "19261225";
        String syowa2 = "19890107";
        String heisei1 = "19890108";
        String heisei2 = "20190430";
        String reiwa1 = "20190501";
        String reiwa2 = "99991231";
        String[][] gengo = new String[][]{{meiji1, meiji2, arr_gengo[0]}, {taisyo1, taisyo2, arr_gengo[1]}, {syowa1, syowa2, arr_gengo[2]}, {heisei1, heisei2, arr_gengo[3]}, {reiwa1, reiwa2, arr_gengo[4]}};
        // DecimalFormat pads the month to two digits, so a four-digit year builds an
        // eight-character string that compares correctly as text against the range bounds.
        String monthStr = new DecimalFormat("00").format(month);
        // Day 01 means the month's first day decides the range, so a month whose range starts
        // after day 1 still maps to the earlier range.
        String yyyymmdd = year + monthStr + "01";

        int gengoIndex;
        for (gengoIndex = 0; gengoIndex < gengo.length; gengoIndex++) {
            if (yyyymmdd.compareTo(gengo[gengoIndex][0]) >= 0 && yyyymmdd.compareTo(gengo[gengoIndex][1]) <= 0) {
                break;
            }
        }

        if (gengoIndex < gengo.length) {
            // Counting starts at 1 in the range's first year, so a year three after that start
            // gives 4.
            int gengoYear = year - Integer.parseInt(gengo[gengoIndex][0].substring(0, 4)) + 1;
            // The first year is written as 元 instead of the digit 1.
            String gengoYearStr = (gengoYear == 1) ? "元" : "" + gengoYear;
            eraName = "(" + gengo[gengoIndex][2] + gengoYearStr + context.getString(R.string.str_year) + ")";
        }
        return eraName;
    }

    /**
     * With calendar_changed, widget state is reset through initWidgetState with 1; otherwise only
     * the list data is marked as changed. In both cases the four mini widgets are redrawn and the
     * day notification is shown again.
     */
    public static void refreshWidgets(@NonNull final Context context, final boolean calendar_changed) {
        if (calendar_changed) {
            WidgetUpdater.initWidgetState(context, 1);
        } else {
            WidgetUpdater.notifyListDataChanged(context);
        }
        WidgetUpdater.updateMiniMainCurrent(context);
        WidgetUpdater.updateMiniMainNext(context);
        WidgetUpdater.updateMiniSubCurrent(context);
        WidgetUpdater.updateMiniSubNext(context);
        NotificationHelper.showDayNotification(context, false);
    }

    /**
     * Rebuilds alarms from T_NOTIFICATION. It first clears every snooze_state to 0, then walks the
     * rows whose alert date is today or later, in alert order. For each row it cancels both alarm
     * variants for the row's day and schedules a new one, with the flag false, only when the alert
     * time is still in the future. The count of scheduled alarms per calendar_id is broadcast as
     * notifications_count.
     */
    public static void rescheduleAlerts(@NonNull final Context context) {
        // One slot per calendar_id, indexed directly by the id read from each row, so ids 0 and 1
        // are the ones it holds.
        int[] notifications_count = new int[]{0, 0};
        Cursor cursor = null;
        try {
            SQLiteDatabase db = CalendarDatabaseHelper.getInstance(context).getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("snooze_state", 0);
            // A null where-clause updates every row, so all snoozes are dropped before the alarms
            // are rebuilt.
            db.update("T_NOTIFICATION", values, null, null);
            String sql = " SELECT SUBSTR('0000' || alert_year, -4, 4) || SUBSTR('00' || alert_month, -2, 2) || SUBSTR('00' || alert_day, -2, 2) AS YMD, calendar_id, year, month, day, alert_year, alert_month, alert_day, alert_hour, alert_minute FROM T_NOTIFICATION WHERE YMD >= ? ORDER BY alert_year,alert_month,alert_day";
            // The filter compares only the date, so rows from earlier today are still read and are
            // then dropped by the millisecond check below.
            cursor = db.rawQuery(sql, new String[]{DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDate.now())});
            while (cursor.moveToNext()) {
                AlarmScheduler.cancelAlarm(context, cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), false);
                AlarmScheduler.cancelAlarm(context, cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), true);
                LocalDateTime dt = LocalDateTime.of(cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), 0, 0);
                // The alert fields are read as local time in the device's default zone.
                long alarm_ms = dt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                if (System.currentTimeMillis() < alarm_ms) {
                    AlarmScheduler.scheduleAlarm(context, cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), false, cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9));
                    notifications_count[cursor.getInt(1)]++;
                }
            }
            cursor.close();
        } catch (Exception e) {
            CalendarDatabaseHelper.showError(context, e);
        } finally {
            CalendarDatabaseHelper.closeCursor(cursor);
        }
        // Sent even after a database error; the broadcast then carries whatever counts were
        // gathered, possibly all zero.
        Intent intent = new Intent("net.zaldatec.encircle_calendar_neo.ACTION_NOTIFICATIONS_CHANGED");
        intent.putExtra("notifications_count", notifications_count);
        context.sendBroadcast(intent);
    }

    /**
     * Cancels any pending date-change alarm. When the day notification is enabled or any widget
     * exists, it then sets a new one for just after the next local midnight.
     */
    public static void scheduleDateAlarm(@NonNull final Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 既存のアラームをキャンセル
        if (alarmManager != null) {
            Intent alarmIntent = new Intent(context, ServiceMain.class);
            alarmIntent.setAction("net.zaldatec.encircle_calendar_neo.ACTION_ALARM_DATE_CHANGED");
            // Request code 1, the same action and the same component make this PendingIntent match
            // the one set below, so cancel removes the earlier alarm.
            PendingIntent pendingIntent = PendingIntent.getForegroundService(context, 1, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
        // 日付変更アラームをセット
        if (pref.getBoolean("show_notification_day", false) || WidgetUpdater.hasAnyWidget(context)) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                Intent alarmIntent = new Intent(context, ServiceMain.class);
                alarmIntent.setAction("net.zaldatec.encircle_calendar_neo.ACTION_ALARM_DATE_CHANGED");
                PendingIntent pendingIntent = PendingIntent.getForegroundService(context, 1, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // yyyy/MM/dd 00:00(大晦日の場合は翌年)
                LocalDateTime tomorrow = LocalDateTime.now().plusDays(1);
                // plusDays already carries over month and year ends, so the date parts form the
                // next day; 1000000 nanoseconds puts the trigger 1 ms after midnight.
                LocalDateTime dt = LocalDateTime.of(tomorrow.getYear(), tomorrow.getMonth(), tomorrow.getDayOfMonth(), 0, 0, 0, 1000000);
                long next_trigger_ms = dt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_alarm_clock", false)) {
                    final Intent intent = new Intent(context, ActivitySetting.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("alarm_clock", true);
                    PendingIntent showIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    // In alarm-clock mode, the second PendingIntent is fired at the trigger time,
                    // and showIntent is what the system opens when the user taps the alarm info.
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(next_trigger_ms, showIntent), pendingIntent);
                } else {
                    // setExactAndAllowWhileIdle lets the alarm fire at the exact time even while
                    // the device is idle.
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next_trigger_ms, pendingIntent);
                }
            }
        }
    }

    /**
     * Increments the snooze_state of the day's notification row inside one transaction, so the
     * read and the write happen together. With no row, the state starts at -1, becomes 0, and the
     * update changes nothing. On error the transaction ends without success.
     */
    public static void snoozeNotification(@NonNull final Context context, final int calendar_id, final int year, final int month, final int day) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = CalendarDatabaseHelper.getInstance(context).getWritableDatabase();
            db.beginTransactionNonExclusive();
            String[] args = new String[]{String.valueOf(calendar_id),
                                         String.valueOf(year),
                                         String.valueOf(month),
                                         String.valueOf(day)};
            cursor = db.rawQuery(" SELECT snooze_state FROM T_NOTIFICATION WHERE calendar_id = ? AND year = ? AND month = ? AND day = ?", args);
            int snooze_state = -1;
            if (cursor.moveToFirst()) {
                snooze_state = cursor.getInt(0);
            }
            cursor.close();
            snooze_state++;
            ContentValues values = new ContentValues();
            values.put("snooze_state", snooze_state);
            String where = "calendar_id = ? AND year = ? AND month = ? AND day = ?";
            db.update("T_NOTIFICATION", values, where, args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            CalendarDatabaseHelper.showError(context, e);
        } finally {
            CalendarDatabaseHelper.closeCursor(cursor);
            CalendarDatabaseHelper.endTransactionQuietly(db);
        }
    }

    /***
     * ビューを表示し、0.5秒後に遅延処理を実行する
     * @param animate_text ビュー
     */
    public static void showThenFadeOut(@NonNull final TextView animate_text) {
        animate_text.setVisibility(View.VISIBLE);
        animate_text.postDelayed(new ViewFadeTask(animate_text, 0), 500);
    }

    /**
     * Does nothing in alarm-clock mode. If the app is not yet exempt from battery optimization, it
     * opens the system request for this package. If the app is already exempt, it opens the
     * general exemption list, except on initial display, where it does nothing.
     */
    public static void requestIgnoreBatteryOptimization(@NonNull final Activity activity, final boolean initial_display) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        if (pref.getBoolean("use_alarm_clock", false)) {
            return;
        }

        PowerManager powerManager = activity.getSystemService(PowerManager.class);
        if (powerManager != null) {
            // Any failure to start the settings screen, such as no activity handling the action,
            // is swallowed.
            try {
                Intent intent;
                if (powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    // 初期表示時以外は設定画面を開く
                    if (initial_display) {
                        return;
                    }
                    intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                } else {
                    intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    // The request action needs the package: URI to know which app to exempt.
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                // Passing 0 for both animations suppresses the transition.
                activity.overridePendingTransition(0, 0);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Focus is requested first so the input method attaches to this field. From Android R the
     * window insets controller shows the IME; earlier versions toggle the soft input through
     * InputMethodManager.
     */
    public static void showKeyboard(@NonNull final EditText target_text) {
        target_text.requestFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = target_text.getWindowInsetsController();
            controller.show(WindowInsets.Type.ime());
        } else {
            InputMethodManager imm = (InputMethodManager) target_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY); // キーボードを表示
            }
        }
    }

    /**
     * Writes one day's circle and alert in one transaction. The new values come from circleDetail
     * and alertEvent. calendarDay.circleDetail and calendarDay.alertEvent, as filled by
     * loadCircle, tell whether rows already exist: null means insert, and non-null means update by
     * the four-column key.
     */
    public static void saveCircle(@NonNull final Context context, final int calendar_id, @NonNull final CalendarDay calendarDay, @NonNull final CircleDetail circleDetail, @Nullable final AlertEvent alertEvent) {
        SQLiteDatabase db = null;
        try {
            db = CalendarDatabaseHelper.getInstance(context).getWritableDatabase();
            db.beginTransactionNonExclusive();
            String[] args = new String[]{String.valueOf(calendar_id),
                                         String.valueOf(calendarDay.year),
                                         String.valueOf(calendarDay.month),
                                         String.valueOf(calendarDay.day)};
            CircleDetail circle_detail = calendarDay.circleDetail;
            ContentValues values = new ContentValues();
            values.put("calendar_id", calendar_id);
            values.put("year", calendarDay.year);
            values.put("month", calendarDay.month);
            values.put("day", calendarDay.day);
            values.put("circle", circleDetail.circle);
            values.put("memo", circleDetail.memo);
            values.put("hour", circleDetail.hour);
            values.put("minute", circleDetail.minute);
            values.put("alert", circleDetail.alert);
            if (circle_detail == null) {
                db.insert("T_CIRCLE", null, values);
            } else {
                String where = "calendar_id = ? AND year = ? AND month = ? AND day = ?";
                db.update("T_CIRCLE", values, where, args);
            }
            AlertEvent alert_event = calendarDay.alertEvent;
            // A null new alertEvent removes any stored notification row, so the day ends up with
            // no alert.
            if (alertEvent == null) {
                db.delete("T_NOTIFICATION", "calendar_id = ? AND year = ? AND month = ? AND day = ?", args);
            } else {
                // snooze_state is not set, so an update keeps the stored value; rescheduleAlerts,
                // called afterwards, resets every snooze_state to 0.
                ContentValues alert_values = new ContentValues();
                alert_values.put("calendar_id", calendar_id);
                alert_values.put("year", calendarDay.year);
                alert_values.put("month", calendarDay.month);
                alert_values.put("day", calendarDay.day);
                alert_values.put("alert_year", alertEvent.year);
                alert_values.put("alert_month", alertEvent.month);
                alert_values.put("alert_day", alertEvent.day);
                alert_values.put("alert_hour", alertEvent.hour);
                alert_values.put("alert_minute", alertEvent.minute);
                if (alert_event == null) {
                    db.insert("T_NOTIFICATION", null, alert_values);
                } else {
                    String where = "calendar_id = ? AND year = ? AND month = ? AND day = ?";
                    db.update("T_NOTIFICATION", alert_values, where, args);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            CalendarDatabaseHelper.showError(context, e);
        } finally {
            CalendarDatabaseHelper.endTransactionQuietly(db);
        }
        // The day's old alarms are cancelled, and rescheduleAlerts then schedules the new alert
        // time if it is still ahead.
        if (calendarDay.day > 0) {
            AlarmScheduler.cancelAlarm(context, calendar_id, calendarDay.year, calendarDay.month, calendarDay.day, false);
            AlarmScheduler.cancelAlarm(context, calendar_id, calendarDay.year, calendarDay.month, calendarDay.day, true);
        }
        refreshWidgets(context, false);
        rescheduleAlerts(context);
    }

    /**
     * One short pulse of 20 ms at the device's default amplitude.
     */
    public static void vibrate(@NonNull final Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }
}
