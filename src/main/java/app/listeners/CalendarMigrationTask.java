/*
 * Copies every instance of one system calendar into the app's own database as circle rows for one
 * target calendar, after first clearing that target's circles and notifications. run() reads the
 * system instances through the calendar provider for 1900 to the end of 2100, UTC, and does all
 * deletes and inserts in one SQLite transaction. It runs entirely on the calling thread, which
 * SettingClickListener makes ioExecutor. It then hands an OperationResult, either the success
 * message or the exception text, to mainExecutor inside a BackgroundTask for the settings screen.
 */
package app.listeners;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;
import app.tasks.BackgroundTask;
import app.model.CalendarInfo;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivitySetting;
import app.result.OperationResult;

/**
 * Replaces every circle and notification of calendarId with the instances of system calendar
 * calendarSource.id.
 */
public final class CalendarMigrationTask implements Runnable {
    /**
     * Settings screen that supplies the Context and later receives the result.
     */
    public final ActivitySetting.SettingsFragment fragment;
    public final CalendarInfo calendarSource;
    /**
     * Stored as calendar_id in the app tables; SettingClickListener passes the tapped destination
     * position, 0 for the main calendar name and 1 for the sub calendar name.
     */
    public final int calendarId;

    public CalendarMigrationTask(final ActivitySetting.SettingsFragment settingsFragment, final CalendarInfo source, final int targetCalendarId) {
        fragment = settingsFragment;
        calendarSource = source;
        calendarId = targetCalendarId;
    }

    @Override
    public void run() {
        OperationResult result;
        Context context = fragment.activity;
        // Declared outside the try so the finally block can reach it; it is still null if
        // getWritableDatabase throws.
        SQLiteDatabase db = null;
        try {
            final CalendarDatabaseHelper helper = CalendarDatabaseHelper.getInstance(context);
            db = helper.getWritableDatabase();

            // The deletes and inserts share this transaction: if any step throws,
            // setTransactionSuccessful below is never reached, so the deletes are not committed
            // and the target keeps its old rows.
            db.beginTransactionNonExclusive();
            db.delete("T_CIRCLE", "calendar_id = ?", new String[]{String.valueOf(calendarId)});
            db.delete("T_NOTIFICATION", "calendar_id = ?", new String[]{String.valueOf(calendarId)});

            // Begin and end of the query window in epoch milliseconds, UTC; the 1900 start gives a
            // negative value. Instances outside this window are not copied.
            final long start = LocalDateTime.of(1900, 1, 1, 0, 0, 0, 0).atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
            final long end = LocalDateTime.of(2100, 12, 31, 23, 59, 59, 999999999).atZone(ZoneOffset.UTC).toInstant().toEpochMilli();

            final String[] INSTANCE_PROJECTION = new String[]{
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.EVENT_COLOR_KEY,
                    CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.ALL_DAY,
            };

            final String[] INSTANCE_CALENDAR = new String[]{
                    calendarSource.id
            };

            final String SELECTION_CALENDAR = CalendarContract.Instances.CALENDAR_ID + " = ?";

            // The Instances URI takes the window as two path segments, begin then end, so the
            // order of the two appendId calls matters.
            final Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, start);
            ContentUris.appendId(builder, end);
            final Cursor cursor = context.getContentResolver()
                    .query(builder.build(), INSTANCE_PROJECTION, SELECTION_CALENDAR, INSTANCE_CALENDAR, null);
            // A null cursor skips the loop, but the deletes above still commit, so the target is
            // left with no circles.
            if (cursor != null) {
                // One Calendar is reused for every row, and its time zone is set again on each
                // row, so one row's zone never carries into the next.
                final java.util.Calendar calendar = java.util.Calendar.getInstance();
                while (cursor.moveToNext()) {
                    final Instant instant = Instant.ofEpochMilli(cursor.getLong(0));
                    // This is the same instant. The date fields below are in the device's default
                    // time zone for a timed instance, and in UTC for an all-day one, which begins
                    // at UTC midnight of its date.
                    final Instant gmt = instant.atZone(ZoneOffset.UTC).toInstant();
                    final Date date = Date.from(gmt);
                    // For example, reading an all-day instance in a zone five hours behind UTC
                    // would give 19:00 of the previous day; reading it in UTC keeps the event's
                    // own date.
                    calendar.setTimeZone(cursor.getInt(3) == 0 ? java.util.TimeZone.getDefault() : java.util.TimeZone.getTimeZone("UTC"));
                    calendar.setTime(date);

                    final ContentValues values = new ContentValues();
                    values.put("calendar_id", calendarId);
                    values.put("year", calendar.get(java.util.Calendar.YEAR));
                    // Calendar.MONTH counts from 0, so March comes out as 2 and is stored as 3.
                    values.put("month", calendar.get(java.util.Calendar.MONTH) + 1);
                    values.put("day", calendar.get(java.util.Calendar.DATE));

                    // Column 1 is the event color key. A key of "3" becomes circle 3, while a null
                    // or non-numeric key makes parseInt throw and leaves circle 1.
                    String colorIndexString = cursor.getString(1);
                    int circleIndex = 1;
                    try {
                        circleIndex = Integer.parseInt(colorIndexString);
                    } catch (Exception ignored) {
                        // keep the default circle when the color key is not a number
                    }
                    values.put("circle", circleIndex);

                    // An event without a title gets an empty memo, as the screens expect.
                    values.put("memo", cursor.isNull(2) ? "" : cursor.getString(2));
                    // Column 3 is ALL_DAY. A timed instance keeps its local hour and minute, and
                    // an all-day one stores -1 for both.
                    if (cursor.getInt(3) == 0) {
                        values.put("hour", calendar.get(java.util.Calendar.HOUR_OF_DAY));
                        values.put("minute", calendar.get(java.util.Calendar.MINUTE));
                    } else {
                        values.put("hour", -1);
                        values.put("minute", -1);
                    }

                    // Every copied circle starts with alert 0, and no T_NOTIFICATION rows are
                    // rebuilt, so the target ends up with no notifications.
                    values.put("alert", 0);
                    db.insert("T_CIRCLE", null, values);
                }
                cursor.close();
            }

            db.setTransactionSuccessful();
            result = OperationResult.success(context.getString(R.string.msg_migrate_successful));
        } catch (final Exception e) {
            // The exception message may be null, and the failure then carries null.
            result = OperationResult.failure(e.getMessage());
        } finally {
            CalendarDatabaseHelper.endTransactionQuietly(db);
        }

        final TaskExecutors executors = TaskExecutors.getInstance();
        // Hands the result back through mainExecutor, with 14 as the code BackgroundTask receives
        // along with the fragment.
        executors.mainExecutor.execute(new BackgroundTask(fragment, 14, result));
    }
}
