/*
 * Robolectric tests that launch ActivityMain from the package's launch intent and mark days on the
 * current or next month's grid as a user would. They tap or long-press cells, then drive the
 * circle, time, alert and cell-menu dialogs. Results are checked in T_CIRCLE and T_NOTIFICATION
 * rows, in the alarm manager's next alarm clock, and in the page's cells, memo view and paste
 * button. settle() follows nearly every action. It alternates waiting on the IO executor with
 * advancing the main looper, so background saves and their UI updates finish before assertions.
 * mark() seeds rows through ScheduleUtils, the app's own save path, so the seeded alarms match
 * real ones.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.almanac.ScheduleUtils;
import app.model.CalendarDay;
import app.model.CircleDetail;
import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;
import net.zaldatec.encircle_calendar_neo.R;

/** Marking a day on the main screen, from the launcher start, as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public class MarkDayTest {
    private Context ctx;
    private ActivityMain main;
    /**
     * The first day of next month. After swipeToNextMonth, the page's selected cell is this day,
     * which is why those tests read day 1 of next.
     */
    private final LocalDate next = LocalDate.now().plusMonths(1).withDayOfMonth(1);

    @Before
    public void setUp() {
        // Clearing the instance gives this test a fresh database helper before the holidays are
        // inserted.
        CalendarDatabaseHelper.instance = null;
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SQLiteDatabase db = CalendarDatabaseHelper.getInstance(ctx).getWritableDatabase();
        int year = LocalDate.now().getYear();
        // This year's and next year's January 1 holidays, so the main screen finds holidays for
        // both years in the table.
        for (int y = year; y <= year + 1; y++) {
            ContentValues v = new ContentValues();
            v.put("year", y);
            v.put("month", 1);
            v.put("day", 1);
            v.put("title", "元日");
            db.insert("T_HOLIDAY", null, v);
        }
    }

    private void launch() {
        // The package manager returns the intent for the launcher activity declared in the
        // manifest.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        settle();
    }

    private void settle() {
        // Each round queues a latch countdown on the IO executor and waits up to 10 seconds for
        // it. It then advances the main looper clock by 600 ms, so posted and delayed UI work
        // runs. Four rounds allow chains of background and UI steps.
        for (int i = 0; i < 4; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            TaskExecutors.getInstance().ioExecutor.execute(latch::countDown);
            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than letting it continue half-settled.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }

    private ActivityMain.MainFragment page() {
        return (ActivityMain.MainFragment) main.adapter.instantiateItem(main.viewPager, main.viewPager.getCurrentItem());
    }

    private void swipeToNextMonth() {
        // One page forward is the next month.
        main.viewPager.setCurrentItem(main.viewPager.getCurrentItem() + 1);
        settle();
    }

    private int cellOf(int day) {
        ActivityMain.MainFragment f = page();
        for (int i = 0; i < f.dayAdapter.getCount(); i++) {
            // The first cell whose day matches wins. Cells with day 0 are the month-memo cells, so
            // cellOf(0) returns the first of them.
            if (f.dayAdapter.getItem(i).day == day) return i;
        }
        throw new AssertionError("no cell for day " + day);
    }

    private void tap(int cell) {
        // Clicks position cell with a null view and id 0, which is enough for the grid's item
        // click listener.
        page().mainGrid.performItemClick(null, cell, 0);
        settle();
    }

    private void longPress(int cell) {
        GridView grid = page().mainGrid;
        // The long-click listener is called directly with the grid, and its return value is
        // ignored.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, cell, 0);
        settle();
    }

    /** Taps the cell twice: the first tap selects it, the second opens the circle dialog. */
    private CircleDialogFragment openDialog(int cell) {
        // A cell that is already selected opens the dialog on one tap, so the extra tap is made
        // only when needed.
        if (!page().dayAdapter.getItem(cell).selected) tap(cell);
        tap(cell);
        CircleDialogFragment f = (CircleDialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG_CIRCLE");
        assertNotNull(f);
        assertTrue(f.getDialog().isShowing());
        return f;
    }

    private static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Only the main looper is idled. Callers that need a save to finish call settle()
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Cursor query(String sql, Object... args) {
        String[] a = new String[args.length];
        // rawQuery takes string selection arguments, so every value is turned into text.
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        return CalendarDatabaseHelper.getInstance(ctx).getReadableDatabase().rawQuery(sql, a);
    }

    private Cursor circleRow(LocalDate d, int day) {
        Cursor c = query("SELECT circle, memo, hour, minute, alert FROM T_CIRCLE WHERE calendar_id = 0 AND year = ? AND month = ? AND day = ?",
                d.getYear(), d.getMonthValue(), day);
        // The cursor is returned on its first row, and the caller must close it. Its columns are
        // circle, memo, hour, minute, alert. It is null when no row exists.
        if (c.moveToFirst()) return c;
        c.close();
        return null;
    }

    private int notificationRows(LocalDate d) {
        // Counts the notification rows for one date.
        try (Cursor c = query("SELECT 1 FROM T_NOTIFICATION WHERE year = ? AND month = ? AND day = ?", d.getYear(), d.getMonthValue(), d.getDayOfMonth())) {
            return c.getCount();
        }
    }

    /** Marks a day as the app's own save does (T_CIRCLE, T_NOTIFICATION and the alarm). */
    private void mark(LocalDate d, int circle, String memo, int hour, int minute, int alert) {
        CalendarDay day = new CalendarDay();
        day.year = d.getYear();
        day.month = d.getMonthValue();
        day.day = d.getDayOfMonth();
        CircleDetail detail = new CircleDetail();
        detail.circle = circle;
        detail.memo = memo;
        detail.hour = hour;
        detail.minute = minute;
        detail.alert = alert;
        // computeAlert derives the alert from the day and detail. saveCircle writes it together
        // with the row, as the app does.
        ScheduleUtils.saveCircle(ctx, 0, day, detail, ScheduleUtils.computeAlert(day, detail));
    }

    private AlarmManager alarms() {
        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void tapCircleSavesItAtOnce() {
        launch();
        ActivityMain.MainFragment f = page();
        // On launch the selected cell is today's, and the test reads today's row for it.
        int cell = f.selectedIndex;
        CalendarDay today = f.dayAdapter.getItem(cell);
        CircleDialogFragment dialog = openDialog(cell);
        // The trailing space is trimmed before the save: the row stores "lunch".
        dialog.memoEdit.setText("lunch ");
        ViewPager pager = dialog.getDialog().findViewById(R.id.VP_MAIN);
        // The first child of the dialog's pager is the circle grid. Tapping position 1 saves
        // circle 2 and closes the dialog without a save button.
        GridView circles = (GridView) pager.getChildAt(0);
        circles.performItemClick(null, 1, 0);
        settle();

        assertFalse(dialog.isAdded());
        Cursor row = circleRow(LocalDate.now(), today.day);
        assertNotNull(row);
        assertEquals(2, row.getInt(0));
        assertEquals("lunch", row.getString(1));
        row.close();
        CalendarDay cellDay = page().dayAdapter.getItem(cell);
        assertEquals(2, cellDay.circleDetail.circle);
        View cellView = page().dayAdapter.getView(cell, null, page().mainGrid);
        assertEquals(View.VISIBLE, cellView.findViewById(R.id.IV_CIRCLE).getVisibility());
        assertEquals("lunch", page().memoView.getText().toString());
    }

    @Test
    public void timeAlertAndMemoAreSavedWithAnAlarm() {
        launch();
        swipeToNextMonth();
        CircleDialogFragment dialog = openDialog(page().selectedIndex);
        dialog.getDialog().findViewById(R.id.LL_TITLE).performClick();
        settle();
        TimeDialog time = (TimeDialog) main.getSupportFragmentManager().findFragmentByTag("DIALOG_TIME");
        time.timeView.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(10, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        time.alertView.performClick();
        // Alert list item 3 is stored as alert 3.
        latestAlert().getListView().performItemClick(null, 3, 0);
        click(time.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("10:30", dialog.timeView.getText().toString());
        dialog.memoEdit.setText("dentist");
        dialog.getDialog().findViewById(R.id.IB_SAVE).performClick();
        settle();

        Cursor row = circleRow(next, 1);
        assertEquals(1, row.getInt(0));
        assertEquals("dentist", row.getString(1));
        assertEquals(10, row.getInt(2));
        assertEquals(30, row.getInt(3));
        assertEquals(3, row.getInt(4));
        row.close();
        try (Cursor n = query("SELECT alert_year, alert_month, alert_day, alert_hour, alert_minute FROM T_NOTIFICATION")) {
            assertTrue(n.moveToFirst());
            assertEquals(next.getYear(), n.getInt(0));
            assertEquals(next.getDayOfMonth(), n.getInt(2));
            assertEquals(10, n.getInt(3));
            // With a 10:30 time and alert 3, the notification is due at 10:20 on the same day.
            assertEquals(20, n.getInt(4));
        }
        // 10:20 on day 1 of next month in the system zone, in epoch millis. The alarm is read back
        // as the next alarm clock.
        long at = LocalDateTime.of(next.getYear(), next.getMonthValue(), 1, 10, 20).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(at, alarms().getNextAlarmClock().getTriggerTime());
    }

    @Test
    public void removingTheTimeClearsTimeAndAlert() {
        // Seeds next month's first day with a 10:30 time, alert 3, and its notification and alarm.
        mark(next, 4, "call", 10, 30, 3);
        launch();
        swipeToNextMonth();
        CircleDialogFragment dialog = openDialog(page().selectedIndex);
        dialog.getDialog().findViewById(R.id.LL_TITLE).performClick();
        settle();
        TimeDialog time = (TimeDialog) main.getSupportFragmentManager().findFragmentByTag("DIALOG_TIME");
        // The neutral button asks before removing the time, and the positive answer confirms.
        click(time.getDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(ctx.getString(R.string.msg_delete_time), message(latestAlert()));
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        dialog.getDialog().findViewById(R.id.IB_SAVE).performClick();
        settle();

        Cursor row = circleRow(next, 1);
        // The cleared time is stored as -1 hour and -1 minute, and the alert as 0. The
        // notification row and alarm are gone too.
        assertEquals(-1, row.getInt(2));
        assertEquals(-1, row.getInt(3));
        assertEquals(0, row.getInt(4));
        row.close();
        assertEquals(0, notificationRows(next));
        assertNull(alarms().getNextAlarmClock());
    }

    @Test
    public void monthMemoRefusesBlankAndFillsEveryDayZeroCell() {
        launch();
        CircleDialogFragment dialog = openDialog(cellOf(0));
        // Saving the month memo with nothing typed is refused with a toast. The dialog stays open
        // and no day-0 row is written.
        dialog.getDialog().findViewById(R.id.IB_SAVE).performClick();
        settle();
        assertEquals(ctx.getString(R.string.msg_memo_blank), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
        assertNull(circleRow(LocalDate.now(), 0));

        dialog.memoEdit.setText("month note");
        dialog.getDialog().findViewById(R.id.IB_SAVE).performClick();
        settle();
        Cursor row = circleRow(LocalDate.now(), 0);
        assertEquals("month note", row.getString(1));
        row.close();
        ActivityMain.MainFragment f = page();
        int last = -1;
        // Every day-0 cell carries the month memo. The last one is kept so that tapping it below
        // shows the memo in the memo view.
        for (int i = 0; i < f.dayAdapter.getCount(); i++) {
            if (f.dayAdapter.getItem(i).day != 0) continue;
            assertEquals("month note", f.dayAdapter.getItem(i).circleDetail.memo);
            last = i;
        }
        tap(last);
        assertEquals("month note", page().memoView.getText().toString());
    }

    @Test
    public void closingWithChangesAsksFirst() {
        launch();
        CircleDialogFragment dialog = openDialog(page().selectedIndex);
        // Closing an unchanged dialog dismisses it without asking.
        dialog.getDialog().findViewById(R.id.IB_CLOSE).performClick();
        settle();
        assertFalse(dialog.isAdded());

        dialog = openDialog(page().selectedIndex);
        dialog.memoEdit.setText("draft");
        dialog.getDialog().findViewById(R.id.IB_CLOSE).performClick();
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(ctx.getString(R.string.msg_close), message(latestAlert()));
        // With a draft memo the close asks first. Confirming discards the draft, and no row is
        // written for today.
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        settle();
        assertFalse(dialog.isAdded());
        assertNull(circleRow(LocalDate.now(), LocalDate.now().getDayOfMonth()));
    }

    @Test
    public void shareCopyPasteAndClearFromTheMenu() {
        LocalDate d = next.withDayOfMonth(15);
        mark(d, 3, "trip", -1, -1, 0);
        launch();
        swipeToNextMonth();
        int cell = cellOf(15);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        longPress(cell);
        // Cell menu item 0 shares, item 1 copies and item 2 deletes.
        latestAlert().getListView().performItemClick(null, 0, 0);
        String week = d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.JAPANESE);
        // The shared and copied text is the Japanese-formatted date with the short Japanese
        // weekday, then a newline and the memo.
        String text = d.getYear() + "年" + d.getMonthValue() + "月15日(" + week + ")\ntrip";
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));

        longPress(cell);
        latestAlert().getListView().performItemClick(null, 1, 0);
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.VISIBLE, page().pasteButton.getVisibility());

        // Pasting onto day 20 of the same month writes the copied circle 3 and memo "trip" there,
        // and refreshes the cell.
        tap(cellOf(20));
        page().pasteButton.performClick();
        settle();
        Cursor row = circleRow(d, 20);
        assertEquals(3, row.getInt(0));
        assertEquals("trip", row.getString(1));
        row.close();
        assertEquals(3, page().dayAdapter.getItem(cellOf(20)).circleDetail.circle);

        // A long press on the paste button clears the copied circle and hides the button.
        page().pasteButton.performLongClick();
        assertNull(main.copiedCircle);
        assertEquals(View.GONE, page().pasteButton.getVisibility());
    }

    @Test
    public void deleteAsksThenRemovesRowsAndAlarm() {
        LocalDate d = next.withDayOfMonth(15);
        mark(d, 5, "meeting", 9, 0, 2);
        // The seeded 9:00 row with alert 2 has armed an alarm before the delete.
        assertNotNull(alarms().getNextAlarmClock());
        launch();
        swipeToNextMonth();
        int cell = cellOf(15);
        longPress(cell);
        latestAlert().getListView().performItemClick(null, 2, 0);
        assertEquals(ctx.getString(R.string.msg_delete), message(latestAlert()));
        // The row is still there while the confirm dialog is showing.
        assertNotNull(circleRow(d, 15));
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        settle();

        assertNull(circleRow(d, 15));
        assertEquals(0, notificationRows(d));
        assertNull(alarms().getNextAlarmClock());
        // After the confirm, the row, its notification rows and the alarm are gone, and the cell
        // no longer has a circle.
        assertNull(page().dayAdapter.getItem(cell).circleDetail);
    }
}
