/*
 * Moves one calendar's circle entries between the database and a JSON file, on whatever thread
 * runs the task. Mode 0 reads T_CIRCLE rows joined with their notification and holiday rows. It
 * turns each row into a CalendarDay carrying a CircleDetail and an optional AlertEvent, then
 * writes the list with Gson into an export folder under the app's files directory. Mode 1 parses a
 * file of the same name from the cache directory back into CalendarDay objects and, in one
 * transaction, replaces that calendar's T_CIRCLE and T_NOTIFICATION rows. Modes 0 and 1 post their
 * OperationResult to a ShareTask on the main executor; any other mode does nothing.
 */
package app.listeners;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;

import app.almanac.EventListType;
import app.model.AlertEvent;
import app.model.CalendarDay;
import app.model.CircleDetail;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityShare;
import app.result.OperationResult;
import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;

public final class CircleTransferTask implements Runnable {
    /**
     * Selects the work done in run(): 0 exports, 1 imports, and any other value is ignored.
     */
    public final int                  mode;
    /**
     * The calendar whose rows are read on export and deleted then rewritten on import; it is bound
     * to the queries as a string argument.
     */
    public final int                  calendarId;
    /**
     * Must be an ActivityShare.SettingsFragment for modes 0 and 1, because run() casts it before
     * entering its try block, so another type throws ClassCastException out of run().
     */
    public final Object               owner;

    public CircleTransferTask(final int targetCalendarId,
                              final int taskMode,
                              final Object ownerFragment) {
        mode = taskMode;
        owner = ownerFragment;
        calendarId = targetCalendarId;
    }

    @Override public void run() {
        switch (mode) {
            case 0: {
                final ActivityShare.SettingsFragment fragment = ((ActivityShare.SettingsFragment) owner);
                final Context ctx = fragment.hostActivity;
                // Captured once so every row is compared against the same date, even if the export
                // runs across midnight.
                final LocalDate today = LocalDate.now();
                Cursor cursor = null;
                BufferedWriter writer = null;
                OperationResult result;

                try {
                    // The column positions 0 to 14 in this SELECT are the indexes read below, so
                    // reordering the columns means changing every getInt and getString index. Both
                    // joins are LEFT, so a day with no notification or holiday still appears, with
                    // NULLs in those columns, and rows come out in date order.
                    cursor = CalendarDatabaseHelper.getInstance(ctx).
                            getReadableDatabase().rawQuery(
                            " SELECT TCIR.year, TCIR.month, TCIR.day, THOL.title," +
                                    " TCIR.circle, TCIR.memo, TCIR.hour, TCIR.minute, TCIR.alert," +
                                    " TNOT.alert_year, TNOT.alert_month, TNOT.alert_day," +
                                    " TNOT.alert_hour, TNOT.alert_minute, TNOT.snooze_state" +
                                    " FROM T_CIRCLE TCIR" +
                                    " LEFT JOIN T_NOTIFICATION TNOT ON" +
                                    "       TCIR.calendar_id = TNOT.calendar_id AND" +
                                    "   TCIR.year = TNOT.year AND" +
                                    "   TCIR.month = TNOT.month AND" +
                                    "   TCIR.day = TNOT.day" +
                                    " LEFT JOIN T_HOLIDAY THOL ON" +
                                    "       TCIR.year = THOL.year AND" +
                                    "   TCIR.month = THOL.month AND" +
                                    "   TCIR.day = THOL.day" +
                                    " WHERE TCIR.calendar_id = ?" +
                                    " ORDER BY TCIR.year,TCIR.month,TCIR.day",
                            new String[]{ String.valueOf(calendarId) }
                    );
                    final ArrayList<CalendarDay> results;

                    // A query with no rows leaves results null, which becomes the empty-data
                    // failure instead of a file holding an empty JSON array.
                    if (cursor.getCount() > 0) {
                        results = new ArrayList<>(cursor.getCount());

                        while (cursor.moveToNext()) {
                            final CalendarDay calendarDay  = new CalendarDay();

                            calendarDay.year = cursor.getInt(0);
                            calendarDay.month = cursor.getInt(1);
                            int day = cursor.getInt(2);
                            calendarDay.day = day;

                            // Day 0 marks an entry without a concrete date
                            if (day == 0) {
                                calendarDay.dayOfWeek = 0;
                                calendarDay.today = false;
                            } else {
                                // LocalDate.of throws DateTimeException for an impossible stored
                                // date such as month 13; the catch below then fails the whole
                                // export.
                                final LocalDate date = LocalDate.of(calendarDay.year,
                                        calendarDay.month, day);

                                // getValue() uses ISO numbering, Monday 1 to Sunday 7, so the 0
                                // used for undated entries never collides with a real weekday.
                                calendarDay.dayOfWeek = date.getDayOfWeek().getValue();
                                calendarDay.today = date.isEqual(today);
                            }

                            calendarDay.selected = false;
                            calendarDay.holidayTitle = cursor.getString(3);

                            final CircleDetail detail;
                            {
                                detail = new CircleDetail();

                                detail.circle = cursor.getInt(4);
                                detail.memo = cursor.getString(5);
                                detail.hour = cursor.getInt(6);
                                detail.minute = cursor.getInt(7);
                                detail.alert = cursor.getInt(8);
                            }

                            calendarDay.circleDetail = detail;

                            AlertEvent event = null;
                            // An AlertEvent is built only for a row with a notification match, so
                            // import inserts no notification for the other days.
                            if (!cursor.isNull(9)) {
                                event = new AlertEvent();

                                event.year = cursor.getInt(9);
                                event.month = cursor.getInt(10);
                                event.day = cursor.getInt(11);
                                event.hour = cursor.getInt(12);
                                event.minute = cursor.getInt(13);
                                event.snoozeState = cursor.getInt(14);
                            }

                            calendarDay.alertEvent = event;

                            results.add(calendarDay);
                        }
                    } else {
                        results = null;
                    }

                    // Closed as soon as the rows are copied; the finally block calls closeCursor
                    // as well, which covers the path where an exception is thrown before this
                    // line.
                    cursor.close();

                    if (results == null) {
                        result = OperationResult.failure(ctx.getString(
                                R.string.msg_send_mail_empty));
                    } else {
                        final String outputFolderPath = ctx.getFilesDir().getAbsolutePath() +
                                "/" + "export";
                        File outputFolder;
                        final String outPathName;

                        outputFolder = new File(outputFolderPath);

                        // A failed mkdirs throws an IOException with no message, so the failure
                        // result built in the catch carries a null message.
                        if (!outputFolder.exists() && !outputFolder.mkdirs()) {
                            throw new IOException();
                        }

                        // The file name is fixed, so each export overwrites the previous one in
                        // the same folder.
                        outPathName = outputFolderPath +
                                "/\u4e38\u5370\u30ab\u30ec\u30f3\u30c0\u30fc.neo";
                        writer = new BufferedWriter(new FileWriter(outPathName));
                        // The buffered JSON is only guaranteed to reach the file when the writer
                        // is closed in the finally block.
                        writer.write(new Gson().toJson(results));

                        result = OperationResult.success("");
                    }
                } catch (Exception ex) {
                    // Catches every exception from the query, date building and file writing;
                    // getMessage() may be null, as with the mkdirs case above.
                    result = OperationResult.failure(ex.getMessage());
                } finally {
                    CalendarDatabaseHelper.closeCursor(cursor);

                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // Posted after the finally block, so the cursor and writer are already closed when
                // the main thread receives the result.
                TaskExecutors.getInstance().mainExecutor.execute(
                        new ShareTask(fragment, result, 1));
                break;
            }

            case 1: {
                final ActivityShare.SettingsFragment fragment = (ActivityShare.SettingsFragment) owner;
                final Context ctx = fragment.hostActivity;
                SQLiteDatabase db = null;
                OperationResult result;

                try {
                    // The non-exclusive transaction holds the deletes and inserts uncommitted
                    // until setTransactionSuccessful is reached.
                    db = CalendarDatabaseHelper.getInstance(ctx).getWritableDatabase();
                    db.beginTransactionNonExclusive();

                    ArrayList<CalendarDay> results;
                    // Reads from the cache directory under the same fixed name the export writes;
                    // try-with-resources closes the reader before any database change is made.
                    try (FileReader reader = new FileReader(
                            ctx.getCacheDir().getAbsolutePath() +
                                    "/\u4e38\u5370\u30ab\u30ec\u30f3\u30c0\u30fc.neo"
                    )) {
                        // EventListType supplies the generic list type that Gson needs to rebuild
                        // CalendarDay elements.
                        results = new Gson().fromJson(reader,
                                new EventListType().getType());
                    }

                    {
                        String[] whereArgs = { String.valueOf(calendarId) };

                        // Both tables are cleared for this calendar before inserting, so the
                        // import replaces rather than merges, and a later exception rolls the
                        // deletions back with the inserts.
                        db.delete("T_CIRCLE",
                                "calendar_id = ?", whereArgs);

                        db.delete("T_NOTIFICATION",
                                "calendar_id = ?", whereArgs);
                    }

                    for (CalendarDay calendarDay : results) {
                        {
                            ContentValues values = new ContentValues();

                            // calendar_id comes from this task and not from the file, so data
                            // exported from one calendar can be imported into another.
                            values.put("calendar_id", calendarId);
                            values.put("year", calendarDay.year);
                            values.put("month", calendarDay.month);
                            values.put("day", calendarDay.day);
                            // A day without circleDetail throws here and aborts the whole import.
                            values.put("circle", calendarDay.circleDetail.circle);
                            values.put("memo", calendarDay.circleDetail.memo);
                            values.put("hour", calendarDay.circleDetail.hour);
                            values.put("minute", calendarDay.circleDetail.minute);
                            values.put("alert", calendarDay.circleDetail.alert);

                            db.insert("T_CIRCLE", null, values);
                        }

                        AlertEvent event = calendarDay.alertEvent;

                        if (event != null) {
                            // The notification row uses the same calendar_id and date as its
                            // circle row, which are the columns the export query joins on.
                            ContentValues values = new ContentValues();

                            values.put("calendar_id", calendarId);
                            values.put("year", calendarDay.year);
                            values.put("month", calendarDay.month);
                            values.put("day", calendarDay.day);
                            values.put("alert_year", event.year);
                            values.put("alert_month", event.month);
                            values.put("alert_day", event.day);
                            values.put("alert_hour", event.hour);
                            values.put("alert_minute", event.minute);
                            values.put("snooze_state", event.snoozeState);

                            db.insert("T_NOTIFICATION", null, values);
                        }
                    }

                    // Reached only when nothing above threw; db.insert reports a failed row by
                    // returning -1 rather than throwing, so such a row does not reach the catch.
                    db.setTransactionSuccessful();
                    result = OperationResult.success(ctx.getString(
                            R.string.msg_import_data_successful));
                } catch (Exception ex) {
                    result = OperationResult.failure(ex.getMessage());
                } finally {
                    // Commits if the transaction was marked successful and rolls back otherwise;
                    // db can still be null here if getWritableDatabase threw.
                    CalendarDatabaseHelper.endTransactionQuietly(db);
                }

                TaskExecutors.getInstance().mainExecutor.execute(
                        new ShareTask(fragment, result, 0));

                break;
            }
            // An unknown mode builds no result and posts nothing to the main thread.
            default:
                break;
        }
    }
}
