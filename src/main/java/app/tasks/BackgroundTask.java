/*
 * Runs calendar jobs off the main thread and on it. The worker jobs back up the database file into
 * a document tree the user picked, build a six-week month grid from the holiday, circle and
 * notification tables, list the device calendars the user owns, and load future alerts. Each
 * worker branch wraps its outcome in an OperationResult and posts a follow-up runnable to the main
 * executor: a ToastRunnable, a ListResultTask, or a new BackgroundTask of type 12 that installs
 * the grid. Types 9, 10, 12, 13 and 14 touch views, dialogs, toasts or widgets directly, so they
 * belong on the main thread, and type 11 reaches type 12 that way.
 */
package app.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.DocumentsContract;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.documentfile.provider.DocumentFile;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import app.almanac.ScheduleUtils;
import app.dialogs.DialogHelper;
import app.listeners.DayAdapter;
import app.listeners.ToastRunnable;
import app.model.AlertEvent;
import app.model.CalendarDay;
import app.model.CalendarInfo;
import app.model.CircleDetail;
import app.result.OperationResult;
import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityBackupRestore;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;
import net.zaldatec.encircle_calendar_neo.ui.ActivitySearch;
import net.zaldatec.encircle_calendar_neo.ui.ActivitySetting;
import net.zaldatec.encircle_calendar_neo.ui.CalendarListDialogFragment;
import net.zaldatec.encircle_calendar_neo.ui.NotificationsDialog;

/**
 * One Runnable serves many jobs. type picks the branch and fixes the classes that receiver and
 * argument must have, so a mismatched pair fails with ClassCastException. Types 1 and 8 to 15 each
 * have a branch, and any other value loads alerts. Types 8, 11 and 15 and the alert load post their
 * result through the main executor.
 */
public final class BackgroundTask implements Runnable {
    public final int type;
    public final Object receiver;
    /**
     * The three fields are set once and run keeps no other state, so running the same instance
     * again repeats the whole job.
     */
    public final Object argument;

    /**
     * Parameters come as receiver, type, argument, which is not the order the fields are declared
     * in; case 11 follows this order when it queues type 12.
     */
    public BackgroundTask(Object receiver, int type, Object argument) {
        this.type = type;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 1:
                ((ResourcesCompat.FontCallback) this.receiver).onFontRetrieved((Typeface) this.argument);
                return;
            case 8:
                ActivityBackupRestore activityBackupRestore = (ActivityBackupRestore) this.receiver;
                String fileName = (String) this.argument;
                OperationResult backupResult;
                Context applicationContext = activityBackupRestore.getApplicationContext();
                // backupUri must hold the tree the user granted. A null or malformed URI makes
                // getTreeDocumentId throw, and the outer catch turns that into a failure carrying
                // the exception message.
                Uri uri = activityBackupRestore.backupUri;
                try {
                    // getTreeDocumentId gives the root of the granted tree. When the URI also
                    // names a document inside the tree, that document's id is used instead, so the
                    // file is created there and not at the tree root.
                    String parentDocumentId = DocumentsContract.getTreeDocumentId(uri);
                    if (DocumentsContract.isDocumentUri(applicationContext, uri)) {
                        parentDocumentId = DocumentsContract.getDocumentId(uri);
                    }
                    Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(uri, parentDocumentId);
                    Uri documentUri = null;
                    try {
                        // A failed create is swallowed here and leaves documentUri null, which
                        // ends in the generic backup error message below rather than the exception
                        // text.
                        documentUri = DocumentsContract.createDocument(applicationContext.getContentResolver(), parentUri, "application/octet-stream", fileName);
                    } catch (Exception ignored) {
                    }
                    DocumentFile documentFile = documentUri != null ? DocumentFile.fromSingleUri(applicationContext, documentUri) : null;
                    // The provider's stream is cast to FileOutputStream to reach its FileChannel.
                    // A stream of another class throws ClassCastException, and the outer handler
                    // catches it.
                    FileOutputStream documentStream = documentFile != null ? (FileOutputStream) applicationContext.getContentResolver().openOutputStream(documentFile.getUri()) : null;
                    if (documentStream == null) {
                        backupResult = OperationResult.failure(applicationContext.getString(R.string.msg_backup_error));
                    } else {
                        // try-with-resources closes both channels and both streams, even when the
                        // transfer throws.
                        try (FileOutputStream outputStream = documentStream;
                             FileInputStream fileInputStream = new FileInputStream(applicationContext.getDatabasePath("encircle_calendar_neo.db").getPath());
                             FileChannel inputChannel = fileInputStream.getChannel();
                             FileChannel outputChannel = outputStream.getChannel()) {
                            // Copies the app's database file from offset 0 for its current size
                            // straight into the new document, without a user-space buffer.
                            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
                        }
                        backupResult = OperationResult.success(applicationContext.getString(R.string.msg_backup_successful));
                    }
                } catch (Exception e) {
                    backupResult = OperationResult.failure(e.getMessage());
                }
                // Success and failure both reach the user as a toast, posted to the main executor
                // because this branch runs off the main thread.
                TaskExecutors.getInstance().mainExecutor.execute(new ToastRunnable(activityBackupRestore, backupResult, 1));
                return;
            case 9:
                ActivityMain activityMain = (ActivityMain) this.receiver;
                OperationResult importResult = (OperationResult) this.argument;
                // The progress dialog goes first, then the message is shown, the views are rebuilt
                // and the widgets refreshed, so the screen shows the imported data.
                DialogHelper.dismissProgress(activityMain.getSupportFragmentManager());
                Toast.makeText(activityMain.getApplicationContext(), importResult.message, Toast.LENGTH_SHORT).show();
                activityMain.setupViews();
                ScheduleUtils.refreshWidgets(activityMain.getApplicationContext(), true);
                return;
            case 10:
                ActivityMain.BadgeReceiver badgeReceiver = (ActivityMain.BadgeReceiver) this.receiver;
                int[] counts = (int[]) this.argument;
                // A null counts array leaves the badge as it is. counts is indexed by calendarId,
                // so it must be longer than the current calendarId.
                if (counts != null) {
                    ActivityMain mainActivity = badgeReceiver.activity;
                    mainActivity.notificationsButton.setVisibility(counts[mainActivity.calendarId] > 0 ? View.VISIBLE : View.GONE);
                }
                return;
            case 11:
                ActivityMain.MainFragment mainFragment = (ActivityMain.MainFragment) this.receiver;
                ActivityMain ownerActivity = (ActivityMain) this.argument;
                // Preferences and the database are reached through the fragment's context, and the
                // grid is built for the calendar currently selected on the activity.
                Context context = mainFragment.getContext();
                LocalDate cellDate = mainFragment.pageDate;
                int calendarId = ownerActivity.calendarId;
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                OperationResult monthResult;
                // six weeks of seven days
                ArrayList monthDays = new ArrayList(42);
                LocalDate now = LocalDate.now();
                int todayYear = now.getYear();
                int todayMonth = now.getMonthValue();
                int todayDay = now.getDayOfMonth();
                int shownYear = cellDate.getYear();
                int shownMonth = cellDate.getMonthValue();
                // This is the ISO weekday, where Monday is 1 and Sunday is 7. With a Monday start
                // it is already the 1-based cell that holds pageDate.
                int startCell = cellDate.getDayOfWeek().getValue();
                // With a Sunday start each weekday moves one cell to the right and Sunday wraps
                // from 8 to 1. For a month whose first is a Wednesday, ISO value 3 gives cell 3
                // with a Monday start and cell 4 with a Sunday start. A month that starts on a
                // Sunday gives cell 7 or cell 1.
                if (!sharedPreferences.getBoolean("mon_start", false)) {
                    startCell++;
                    if (startCell == 8) {
                        startCell = 1;
                    }
                }
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = CalendarDatabaseHelper.getInstance(context).getReadableDatabase();
                    // Holidays are keyed by day of month, so a second row for the same day
                    // replaces the first.
                    SparseArray holidays = new SparseArray();
                    cursor = db.rawQuery(" SELECT day, title FROM T_HOLIDAY WHERE year = ? AND   month = ?", new String[]{String.valueOf(shownYear), String.valueOf(shownMonth)});
                    while (cursor.moveToNext()) {
                        holidays.put(cursor.getInt(0), cursor.getString(1));
                    }
                    cursor.close();
                    SparseArray circles = new SparseArray();
                    SparseArray alerts = new SparseArray();
                    StringBuilder builder = new StringBuilder();
                    // The LEFT JOIN keeps circle rows that have no notification, and their
                    // notification columns then read as null. Calendar id, year and month go in as
                    // bound arguments, not as SQL text.
                    cursor = db.rawQuery(builder.append(" SELECT")
                            .append(" TCIR.day,").append(" TCIR.circle,").append(" TCIR.memo,")
                            .append(" TCIR.hour,").append(" TCIR.minute,")
                            .append(" TCIR.alert,").append(" TNOT.alert_year,")
                            .append(" TNOT.alert_month,").append(" TNOT.alert_day,")
                            .append(" TNOT.alert_hour,").append(" TNOT.alert_minute")
                            .append(" FROM T_CIRCLE TCIR")
                            .append(" LEFT JOIN T_NOTIFICATION TNOT ON")
                            .append("       TCIR.calendar_id = TNOT.calendar_id")
                            .append(" AND   TCIR.year = TNOT.year")
                            .append(" AND   TCIR.month = TNOT.month")
                            .append(" AND   TCIR.day = TNOT.day")
                            .append(" WHERE TCIR.calendar_id = ?")
                            .append(" AND   TCIR.year = ?").append(" AND   TCIR.month = ?")
                            .append(" ORDER BY TCIR.day").toString(),
                            new String[]{String.valueOf(calendarId), String.valueOf(shownYear), String.valueOf(shownMonth)});
                    while (cursor.moveToNext()) {
                        CircleDetail circleDetail = new CircleDetail();
                        circleDetail.circle = cursor.getInt(1);
                        circleDetail.memo = cursor.getString(2);
                        circleDetail.hour = cursor.getInt(3);
                        circleDetail.minute = cursor.getInt(4);
                        circleDetail.alert = cursor.getInt(5);
                        // circles is keyed by day, so if the join yields several rows for one day,
                        // the last row read wins.
                        circles.put(cursor.getInt(0), circleDetail);
                        // A null alert_year marks a circle with no matching notification, so no
                        // AlertEvent is stored for that day.
                        if (!cursor.isNull(6)) {
                            AlertEvent alertEvent = new AlertEvent();
                            alertEvent.year = cursor.getInt(6);
                            alertEvent.month = cursor.getInt(7);
                            alertEvent.day = cursor.getInt(8);
                            alertEvent.hour = cursor.getInt(9);
                            alertEvent.minute = cursor.getInt(10);
                            alerts.put(cursor.getInt(0), alertEvent);
                        }
                    }
                    cursor.close();
                    // Exactly 42 cells are produced in order, starting from cell 1.
                    int cell = 1;
                    while (cell <= 42) {
                        // The parts of cellDate are read before the branch below may advance it,
                        // so a dated cell shows the date it was filled with.
                        int cellYear = cellDate.getYear();
                        int cellMonth = cellDate.getMonthValue();
                        int cellDay = cellDate.getDayOfMonth();
                        int cellDayOfWeek = cellDate.getDayOfWeek().getValue();
                        CalendarDay calendarDay = new CalendarDay();
                        // Every cell, blank or dated, carries the shown year and month. Only dated
                        // cells get day, dayOfWeek and the lookups below.
                        calendarDay.year = shownYear;
                        calendarDay.month = shownMonth;
                        // A cell gets a date only from the start cell on, and only while cellDate
                        // is still inside the shown month. cellDate advances only in this branch,
                        // so once it crosses into the next month every later cell stays blank.
                        // This placement assumes pageDate is the first of the shown month.
                        if (cell >= startCell && cellMonth == shownMonth) {
                            calendarDay.day = cellDay;
                            calendarDay.dayOfWeek = cellDayOfWeek;
                            // Only the cell whose date equals the device's current date is marked
                            // as today, so a page for another month has no today cell.
                            if (cellYear == todayYear && cellMonth == todayMonth && cellDay == todayDay) {
                                calendarDay.today = true;
                            }
                            // Each lookup returns null for a day with no holiday, circle or alert.
                            calendarDay.holidayTitle = (String) holidays.get(cellDay);
                            calendarDay.circleDetail = (CircleDetail) circles.get(cellDay);
                            calendarDay.alertEvent = (AlertEvent) alerts.get(cellDay);
                            cellDate = cellDate.plusDays(1);
                        } else {
                            // A blank cell takes whatever circle is stored under day 0, which is
                            // null unless the month has a circle row for day 0.
                            calendarDay.circleDetail = (CircleDetail) circles.get(0);
                        }
                        monthDays.add(calendarDay);
                        cell++;
                    }
                    monthResult = OperationResult.of(monthDays);
                } catch (Exception e) {
                    // Any database error replaces the whole grid with a failure carrying the
                    // exception message, and the finally block closes whichever cursor was open at
                    // that point.
                    monthResult = OperationResult.failure(e.getMessage());
                } finally {
                    CalendarDatabaseHelper.closeCursor(cursor);
                }
                // The result goes back to the same fragment as a type 12 task on the main
                // executor, and that task installs the adapter.
                TaskExecutors.getInstance().mainExecutor.execute(new BackgroundTask(mainFragment, 12, monthResult));
                return;
            case 12:
                ActivityMain.MainFragment resultFragment = (ActivityMain.MainFragment) this.receiver;
                OperationResult daysResult = (OperationResult) this.argument;
                if (daysResult.failed) {
                    // On failure the old adapter stays on the grid and only the message is shown.
                    Toast.makeText(resultFragment.getContext(), daysResult.message, Toast.LENGTH_SHORT).show();
                } else {
                    // The new adapter is stored on the fragment before the grid receives it, and
                    // updateInfo runs only after the grid has the new days.
                    DayAdapter dayAdapter = new DayAdapter(resultFragment.getContext(), (List) daysResult.data);
                    resultFragment.dayAdapter = dayAdapter;
                    // Days are rebuilt as new objects on every load, so selectedIndex has to be
                    // marked again on the new adapter. A null item leaves nothing selected.
                    CalendarDay item = dayAdapter.getItem(resultFragment.selectedIndex);
                    if (item != null) {
                        item.selected = true;
                    }
                    resultFragment.mainGrid.setAdapter(resultFragment.dayAdapter);
                    resultFragment.updateInfo();
                }
                return;
            case 13:
                ActivitySearch activitySearch = (ActivitySearch) this.receiver;
                OperationResult searchResult = (OperationResult) this.argument;
                if (searchResult.failed) {
                    Toast.makeText(activitySearch.getApplicationContext(), searchResult.message, Toast.LENGTH_SHORT).show();
                } else {
                    List<CalendarDay> foundDays = (List) searchResult.data;
                    // Success with null data means nothing matched. The query text is echoed in
                    // the toast, and an empty adapter is still set below, so earlier results
                    // disappear.
                    if (foundDays == null) {
                        Toast.makeText(activitySearch.getApplicationContext(), "「" + activitySearch.searchQuery + "」" + activitySearch.getString(R.string.msg_failed_search), Toast.LENGTH_SHORT).show();
                    }
                    SectionedRecyclerViewAdapter sectionAdapter = new SectionedRecyclerViewAdapter();
                    if (foundDays != null) {
                        String sectionTitle = "-";
                        int sectionYear = 0;
                        int sectionMonth = 0;
                        ArrayList sectionDays = null;
                        // Consecutive days with the same year and month form one section.
                        // sectionYear and sectionMonth start at 0, so the first day always opens a
                        // section. For days in month 3, month 3 and month 4 of one year, the
                        // change to month 4 flushes a two-day section before a new one opens, and
                        // the loop's end flushes the last one. A list not sorted by month gives
                        // the same month in several sections.
                        for (CalendarDay foundDay : foundDays) {
                            if (!(sectionYear == foundDay.year && sectionMonth == foundDay.month)) {
                                if (sectionDays != null) {
                                    sectionAdapter.addSection(activitySearch.new SearchResultAdapter(activitySearch.getApplicationContext(), sectionTitle, sectionDays));
                                }
                                sectionDays = new ArrayList();
                            }
                            if (sectionDays != null) {
                                sectionDays.add(foundDay);
                            }
                            sectionYear = foundDay.year;
                            sectionMonth = foundDay.month;
                            // The title is rebuilt after each day, so when a month change flushes
                            // a section, the title still names the month of the days that section
                            // holds.
                            sectionTitle = sectionYear + activitySearch.getString(R.string.str_year) + sectionMonth + activitySearch.getString(R.string.str_month);
                        }
                        if (sectionDays != null) {
                            sectionAdapter.addSection(activitySearch.new SearchResultAdapter(activitySearch.getApplicationContext(), sectionTitle, sectionDays));
                        }
                    }
                    activitySearch.recyclerView.setAdapter(sectionAdapter);
                }
                // This runs on both the failure and the success path.
                activitySearch.progressBar.setVisibility(View.INVISIBLE);
                activitySearch.recyclerView.setVisibility(View.VISIBLE);
                return;
            case 14:
                ActivitySetting.SettingsFragment settingsFragment = (ActivitySetting.SettingsFragment) this.receiver;
                OperationResult restoreResult = (OperationResult) this.argument;
                // The progress dialog lives on the parent fragment manager, since the settings
                // fragment sits inside the settings activity.
                DialogHelper.dismissProgress(settingsFragment.getParentFragmentManager());
                // Restore calls refreshWidgets(false) followed by rescheduleAlerts, while
                // type 9 calls refreshWidgets(true) without it.
                Toast.makeText(settingsFragment.activity, restoreResult.message, Toast.LENGTH_LONG).show();
                ScheduleUtils.refreshWidgets(settingsFragment.activity, false);
                ScheduleUtils.rescheduleAlerts(settingsFragment.activity);
                return;
            case 15:
                CalendarListDialogFragment.CalendarListDialog calendarListDialog = (CalendarListDialogFragment.CalendarListDialog) this.receiver;
                ListView listView = (ListView) this.argument;
                Context dialogContext = calendarListDialog.fragment.activity;
                ArrayList calendars = new ArrayList();
                OperationResult calendarsResult;
                try {
                    ContentResolver contentResolver = dialogContext.getContentResolver();
                    String[] projection = {"_id", "calendar_displayName", "account_name", "calendar_access_level", "ownerAccount"};
                    String[] selectionArgs = {Integer.toString(CalendarContract.Calendars.CAL_ACCESS_OWNER)};
                    // Only calendars where the user has owner access level are listed. A null
                    // cursor yields an empty list, not a failure.
                    Cursor calendarCursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, "((calendar_access_level = ?))", selectionArgs, null);
                    if (calendarCursor != null) {
                        while (calendarCursor.moveToNext()) {
                            CalendarInfo calendarInfo = new CalendarInfo();
                            // The calendar id is kept as the string read from the _id column.
                            calendarInfo.id = calendarCursor.getString(0);
                            calendarInfo.displayName = calendarCursor.getString(1);
                            calendarInfo.accountName = calendarCursor.getString(2);
                            calendars.add(calendarInfo);
                        }
                        calendarCursor.close();
                    }
                    calendarsResult = OperationResult.of(calendars);
                } catch (Exception e) {
                    calendarsResult = OperationResult.failure(e.getMessage());
                }
                // The list goes to the dialog's ListView through a ListResultTask on the main
                // executor, including when it is empty or the query failed.
                TaskExecutors.getInstance().mainExecutor.execute(new ListResultTask(calendarListDialog, listView, calendarsResult, 2));
                return;
            default:
                loadAlerts();
                return;
        }
    }

    /**
     * Runs when type matches no other branch. It loads every notification of the dialog's calendar
     * that fires after the current minute, joins each one with its circle and any holiday, and
     * posts the list to the full-screen dialog's RecyclerView.
     */
    private final void loadAlerts() {
        AlertEvent alertEvent;
        CalendarDay calendarDay;
        NotificationsDialog.FullScreenNotificationsDialog fullScreenNotificationsDialog = (NotificationsDialog.FullScreenNotificationsDialog) this.receiver;
        RecyclerView recyclerView = (RecyclerView) this.argument;
        NotificationsDialog notificationsDialog = fullScreenNotificationsDialog.notificationsDialog;
        Context context = notificationsDialog.activity;
        // The calendar comes from the notifications dialog, not from the main activity, so the
        // list follows whatever calendar the dialog was opened for.
        int calendarId = notificationsDialog.calendarId;
        LocalDate now = LocalDate.now();
        ArrayList alertDays = null;
        Cursor cursor = null;
        OperationResult result;
        try {
            SQLiteDatabase db = CalendarDatabaseHelper.getInstance(context).getReadableDatabase();
            // The pattern gives 12 digits in the same layout as the YMDHM column the query builds,
            // so the two can be compared as text.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
            LocalDateTime currentTime = LocalDateTime.now();
            String[] queryArgs = new String[]{
                    String.valueOf(calendarId),  // calendar_id
                    formatter.format(currentTime) // 以降の通知
            };

            // Each SUBSTR takes the last two or four characters of the zero-padded field, so month
            // 3 becomes 03 and every YMDHM has 12 digits. For equal-width digit strings, text
            // order matches time order, so > keeps only alerts after the current minute and drops
            // one set for the current minute. The INNER JOIN drops notifications whose day has no
            // circle row, and the LEFT JOIN leaves the holiday title null on other days. Rows are
            // ordered by day only, so alerts on the same day come in no fixed order.
            cursor = db.rawQuery(" SELECT" +
                            " SUBSTR('0000' || TNOT.alert_year, -4, 4) ||" +
                            " SUBSTR('00' || TNOT.alert_month, -2, 2) ||" +
                            " SUBSTR('00' || TNOT.alert_day, -2, 2) ||" +
                            " SUBSTR('00' || TNOT.alert_hour, -2, 2) ||" +
                            " SUBSTR('00' || TNOT.alert_minute, -2, 2) AS YMDHM," + // 0
                            " TNOT.year," + // 1
                            " TNOT.month," + // 2
                            " TNOT.day," + // 3
                            " THOL.title," + // 4
                            " TCIR.circle," + // 5
                            " TCIR.memo," + // 6
                            " TCIR.hour," + // 7
                            " TCIR.minute," + // 8
                            " TCIR.alert," + // 9
                            " TNOT.alert_year," + // 10
                            " TNOT.alert_month," + // 11
                            " TNOT.alert_day," + // 12
                            " TNOT.alert_hour," + // 13
                            " TNOT.alert_minute" + // 14
                            " FROM T_NOTIFICATION TNOT" +
                            " INNER JOIN T_CIRCLE TCIR ON" +
                            "       TNOT.calendar_id = TCIR.calendar_id" +
                            " AND   TNOT.year = TCIR.year" +
                            " AND   TNOT.month = TCIR.month" +
                            " AND   TNOT.day = TCIR.day" +
                            " LEFT JOIN T_HOLIDAY THOL ON" +
                            "       TNOT.year = THOL.year" +
                            " AND   TNOT.month = THOL.month" +
                            " AND   TNOT.day = THOL.day" +
                            " WHERE TNOT.calendar_id = ?" +
                            " AND   YMDHM > ?" +
                            " ORDER BY TNOT.year,TNOT.month,TNOT.day",
                    queryArgs
            );
            if (cursor.getCount() > 0) {
                // When no rows match, alertDays stays null, so an empty result carries null data
                // instead of an empty list.
                alertDays = new ArrayList(cursor.getCount());
                while (cursor.moveToNext()) {
                    calendarDay = new CalendarDay();
                    calendarDay.year = cursor.getInt(1);
                    calendarDay.month = cursor.getInt(2);
                    calendarDay.day = cursor.getInt(3);
                    // Day 0 would make LocalDate.of throw, so such rows get weekday 0 and are
                    // never today. Any other invalid date, such as month 0, throws, and the catch
                    // turns the whole load into a failure.
                    if (calendarDay.day == 0) {
                        calendarDay.dayOfWeek = 0;
                        calendarDay.today = false;
                    } else {
                        LocalDate alertDate = LocalDate.of(calendarDay.year, calendarDay.month, calendarDay.day);
                        calendarDay.dayOfWeek = alertDate.getDayOfWeek().getValue();
                        calendarDay.today = alertDate.isEqual(now);
                    }
                    // Alert rows are never shown as selected.
                    calendarDay.selected = false;
                    calendarDay.holidayTitle = cursor.getString(4);
                    CircleDetail circleDetail = new CircleDetail();
                    circleDetail.circle = cursor.getInt(5);
                    circleDetail.memo = cursor.getString(6);
                    circleDetail.hour = cursor.getInt(7);
                    circleDetail.minute = cursor.getInt(8);
                    circleDetail.alert = cursor.getInt(9);
                    calendarDay.circleDetail = circleDetail;
                    alertEvent = new AlertEvent();
                    alertEvent.year = cursor.getInt(10);
                    alertEvent.month = cursor.getInt(11);
                    alertEvent.day = cursor.getInt(12);
                    alertEvent.hour = cursor.getInt(13);
                    alertEvent.minute = cursor.getInt(14);
                    calendarDay.alertEvent = alertEvent;
                    alertDays.add(calendarDay);
                }
            }
            cursor.close();
            result = OperationResult.of(alertDays);
        } catch (Exception e) {
            result = OperationResult.failure(e.getMessage());
        } finally {
            CalendarDatabaseHelper.closeCursor(cursor);
        }
        // The result always goes to the dialog through a ListResultTask on the main executor,
        // whether it holds the list, null data or a failure message.
        TaskExecutors.getInstance().mainExecutor.execute(new ListResultTask(fullScreenNotificationsDialog, recyclerView, result, 3));
    }
}
