/*
 * Launches ActivityMain through the manifest's launcher intent and checks the month page it shows:
 * the header texts, the 42-cell day grid, the selected cell, the info and memo lines, and the week
 * header order. Rows are put straight into T_HOLIDAY and T_CIRCLE before launch. Because the
 * screen loads data on TaskExecutors' IO executor and posts results back to the main looper, every
 * action is followed by settle(), which alternates between the two. assertGrid and firstCell
 * recompute the expected layout on their own, from java.time values. Helpers swipe the pager with
 * synthetic touches, open pages and read views. The singletons are reset in setUp and the helper
 * is closed in tearDown.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.almanac.AlmanacCalculator;
import app.almanac.ScheduleUtils;
import app.listeners.DayAdapter;
import app.model.CalendarDay;
import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;
import net.zaldatec.encircle_calendar_neo.R;

/**
 * The main screen, started through the launcher intent of the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    private Application app;
    /**
     * The controller is kept so tearDown can end the activity's lifecycle before the database is
     * closed.
     */
    private ActivityController<ActivityMain> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The helper and the executors are process-wide singletons; each test has a fresh app.
        CalendarDatabaseHelper.instance = null;
        TaskExecutors.instance = null;
        // The notification permission is granted before any launch, so every test starts with it
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is paused, stopped and destroyed first, so nothing of it still uses the
            // helper when it is closed below.
            controller.pause().stop().destroy();
        }
        // Closing and then clearing the instance makes the next test's getInstance open a new
        // helper.
        CalendarDatabaseHelper.getInstance(app).close();
        CalendarDatabaseHelper.instance = null;
    }

    private SQLiteDatabase db() {
        return CalendarDatabaseHelper.getInstance(app).getWritableDatabase();
    }

    /** Holidays for this year and next, so the first-run fetch is not needed. */
    private void fillHolidays() {
        int year = LocalDate.now().getYear();
        // One row in each year is enough for the years to count as already fetched, according to
        // the helper's own comment.
        insertHoliday(year, 1, 1, "元日");
        insertHoliday(year + 1, 1, 1, "元日");
    }

    private void insertHoliday(int year, int month, int day, String title) {
        ContentValues values = new ContentValues();
        values.put("year", year);
        values.put("month", month);
        values.put("day", day);
        values.put("title", title);
        db().insert("T_HOLIDAY", null, values);
    }

    private void insertCircle(int calendarId, LocalDate date, int circle, String memo) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("year", date.getYear());
        values.put("month", date.getMonthValue());
        values.put("day", date.getDayOfMonth());
        values.put("circle", circle);
        values.put("memo", memo);
        // alert 0 stores the day with no alert set.
        values.put("alert", 0);
        db().insert("T_CIRCLE", null, values);
    }

    private ActivityMain launch() throws Exception {
        // Resolving the launcher intent from the package manager checks that the manifest's
        // launcher entry points to ActivityMain.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        assertEquals(ActivityMain.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(ActivityMain.class, launcher).setup();
        settle();
        return controller.get();
    }

    /** Lets the IO executor and the main looper run until both are idle. */
    private void settle() throws Exception {
        // Each round idles the main looper, queues a latch countdown on the IO executor, waits up
        // to 30 seconds for it to run, then idles again for any result it posted. Six rounds is a
        // fixed bound for chains of main work, IO work and main work again. It is not a check that
        // everything is idle.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch latch = new CountDownLatch(1);
            TaskExecutors.getInstance().ioExecutor.execute(latch::countDown);
            assertTrue(latch.await(30, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static ActivityMain.MainFragment current(ActivityMain activity) {
        // Asks the pager's adapter for the page at the current item, so tests can read the
        // fragment's fields.
        return (ActivityMain.MainFragment) activity.adapter.instantiateItem(activity.viewPager, activity.viewPager.getCurrentItem());
    }

    private static String text(ActivityMain activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The 1-based cell of a month's first day, as the grid rules place it. */
    private static int firstCell(LocalDate first, boolean monStart) {
        // DayOfWeek numbers Monday 1 through Sunday 7. For a Monday start that number is already
        // the cell. For a Sunday start value % 7 + 1 maps Sunday 7 to 1, Monday 1 to 2 and
        // Saturday 6 to 7. A month beginning on a Wednesday (3) thus starts in cell 3 Monday-first
        // and in cell 4 Sunday-first.
        int value = first.getDayOfWeek().getValue();
        return monStart ? value : value % 7 + 1;
    }

    /** 42 cells, the month's days from its first weekday cell on, exactly one selected. */
    private static void assertGrid(ActivityMain.MainFragment fragment, LocalDate month, boolean monStart, int selectedDay) {
        DayAdapter days = fragment.dayAdapter;
        assertNotNull(days);
        // 42 cells is six weeks of seven, enough for any month whatever weekday it starts on.
        assertEquals(42, days.getCount());
        assertEquals(days, fragment.mainGrid.getAdapter());
        int first = firstCell(month.withDayOfMonth(1), monStart);
        int selected = 0;
        for (int cell = 1; cell <= 42; cell++) {
            CalendarDay day = days.getItem(cell - 1);
            // Cell number minus first cell plus one gives the day. With the first in cell 4, cell
            // 4 holds day 1 and cell 34 holds day 31. Cells before the first or after the month's
            // length are expected to hold day 0.
            int expected = cell - first + 1;
            if (expected < 1 || expected > month.lengthOfMonth()) {
                expected = 0;
            }
            assertEquals("cell " + cell, expected, day.day);
            // Even the empty padding cells carry the page's month.
            assertEquals(month.getMonthValue(), day.month);
            if (day.selected) {
                selected++;
                assertEquals(selectedDay, day.day);
                // selectedIndex is the 0-based index of the one selected cell.
                assertEquals(cell - 1, fragment.selectedIndex);
            }
        }
        assertEquals(1, selected);
    }

    private static String infoOf(LocalDate date) {
        // The info line starts with the formatted date, then two spaces, then the rokuyo from
        // AlmanacCalculator. Callers compare only this prefix, because a holiday title may follow.
        return ScheduleUtils.formatDate(RuntimeEnvironment.getApplication(), date.getYear(), date.getMonthValue(), date.getDayOfMonth())
                + "  " + AlmanacCalculator.rokuyo(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
    }

    private static void assertHeader(ActivityMain activity, LocalDate month) {
        assertEquals(String.valueOf(month.getYear()), text(activity, R.id.TV_YEAR));
        assertEquals(ScheduleUtils.getEraName(activity, month.getYear(), month.getMonthValue()), text(activity, R.id.TV_YEAR_JP));
        assertEquals(String.valueOf(month.getMonthValue()), text(activity, R.id.TV_MONTH));
    }

    @Test
    public void opensOnTodaysMonthSundayFirst() throws Exception {
        fillHolidays();
        LocalDate today = LocalDate.now();
        // A calendar-0 row for today with circle 3 and a memo lets the test check that the
        // selected cell and the memo line are loaded.
        insertCircle(0, today, 3, "会議");
        ActivityMain activity = launch();

        assertHeader(activity, today);
        // Current dates fall in the Reiwa era, which the header shows in parentheses.
        assertTrue(text(activity, R.id.TV_YEAR_JP).startsWith("(令和"));
        ActivityMain.MainFragment fragment = current(activity);
        assertGrid(fragment, today, false, today.getDayOfMonth());
        CalendarDay cell = fragment.dayAdapter.getItem(fragment.selectedIndex);
        assertTrue(cell.today);
        assertEquals(3, cell.circleDetail.circle);
        // Week header: Sunday first.
        assertEquals("日", ((GridView) fragment.getView().findViewById(R.id.GV_WEEK)).getAdapter().getItem(0));
        assertTrue(fragment.infoView.getText().toString().startsWith(infoOf(today)));
        assertEquals("会議", fragment.memoView.getText().toString());
        // Pages count months from January 1900, 1-based.
        assertEquals((today.getYear() - 1900) * 12 + today.getMonthValue(), activity.currentMonth);
        assertEquals(activity.currentMonth, activity.viewPager.getCurrentItem() + 1);
    }

    @Test
    public void opensMondayFirstWithMonStart() throws Exception {
        fillHolidays();
        // commit() is synchronous, so the preference is stored before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mon_start", true).commit();
        LocalDate today = LocalDate.now();
        ActivityMain activity = launch();

        ActivityMain.MainFragment fragment = current(activity);
        assertGrid(fragment, today, true, today.getDayOfMonth());
        assertEquals("月", ((GridView) fragment.getView().findViewById(R.id.GV_WEEK)).getAdapter().getItem(0));
        // With a Monday start, Sunday moves to the seventh and last header cell.
        assertEquals("日", ((GridView) fragment.getView().findViewById(R.id.GV_WEEK)).getAdapter().getItem(6));
    }

    private void swipe(ActivityMain activity, boolean forward) throws Exception {
        View pager = activity.viewPager;
        int width = pager.getWidth();
        // A zero width would mean the pager had not been laid out, and the touch positions below
        // would all be 0.
        assertTrue(width > 0);
        // A forward swipe moves the finger from 90% to 10% of the width, leftward, which brings up
        // the next page. A backward swipe does the reverse.
        float from = forward ? width * 0.9f : width * 0.1f;
        float to = forward ? width * 0.1f : width * 0.9f;
        float y = pager.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves 20 ms apart, then the lift at 220 ms, make a drag the pager reads as a fling
        // to the adjacent page.
        for (int i = 1; i <= 10; i++) {
            float x = from + (to - from) * i / 10;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, to, y, 0));
        // Draw frames, as the screen does, until the page has settled.
        View root = activity.getWindow().getDecorView();
        // Drawing the decor view frame by frame lets the pager's scroll animation advance. The
        // loop stops when scrollX equals the current page's offset, or after 20 frames of 100 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        ViewPager viewPager = activity.viewPager;
        for (int i = 0; i < 20 && viewPager.getScrollX() != viewPager.getCurrentItem() * viewPager.getWidth(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.draw(canvas);
        }
        // Once the page has settled, its month's data is loaded through the executor.
        settle();
    }

    @Test
    public void swipeMovesToNextAndPreviousMonth() throws Exception {
        fillHolidays();
        LocalDate today = LocalDate.now();
        ActivityMain activity = launch();
        int start = activity.viewPager.getCurrentItem();

        swipe(activity, true);
        // After a swipe, the new month's page is expected to select day 1.
        LocalDate next = today.plusMonths(1).withDayOfMonth(1);
        assertEquals(start + 1, activity.viewPager.getCurrentItem());
        assertHeader(activity, next);
        assertGrid(current(activity), next, false, 1);
        assertEquals(next, current(activity).pageDate);

        swipe(activity, false);
        // Two backward swipes go from next month, past this month, to the previous one.
        swipe(activity, false);
        LocalDate previous = today.minusMonths(1).withDayOfMonth(1);
        assertEquals(start - 1, activity.viewPager.getCurrentItem());
        assertHeader(activity, previous);
        assertGrid(current(activity), previous, false, 1);
    }

    @Test
    public void titleTapGoesToTodayAndLongPressPicksADate() throws Exception {
        fillHolidays();
        LocalDate today = LocalDate.now();
        ActivityMain activity = launch();
        View title = activity.findViewById(R.id.LL_TITLE);

        // Long press: a date picker on the selected day; the chosen date's month opens on that day.
        assertTrue(title.performLongClick());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertEquals(today.getYear(), picker.getDatePicker().getYear());
        assertEquals(today.getMonthValue() - 1, picker.getDatePicker().getMonth());
        assertEquals(today.getDayOfMonth(), picker.getDatePicker().getDayOfMonth());
        // DatePicker months are 0-based, so 11 sets December 22, 2026.
        picker.updateDate(2026, 11, 22);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("2026", text(activity, R.id.TV_YEAR));
        // 2026 is year 8 of Reiwa, whose first year is 2019.
        assertEquals("(令和8年)", text(activity, R.id.TV_YEAR_JP));
        assertEquals("12", text(activity, R.id.TV_MONTH));
        ActivityMain.MainFragment fragment = current(activity);
        assertGrid(fragment, LocalDate.of(2026, 12, 1), false, 22);
        // 22 Dec 2026: lunar 11/14 (new moon 9 Dec), so 赤口; the winter solstice falls that day.
        assertEquals("2026年12月22日  赤口  冬至", fragment.infoView.getText().toString());

        // Tap: back to today's month with today selected.
        assertTrue(title.performClick());
        settle();
        assertHeader(activity, today);
        assertGrid(current(activity), today, false, today.getDayOfMonth());
    }

    @Test
    public void tappingADaySelectsItAndShowsItsInfo() throws Exception {
        fillHolidays();
        LocalDate today = LocalDate.now();
        // Picking the 15th, or the 16th when today is the 15th, makes sure the tap moves the
        // selection off today.
        LocalDate target = today.withDayOfMonth(today.getDayOfMonth() == 15 ? 16 : 15);
        // The holiday title is expected at the end of the target's info line.
        insertHoliday(target.getYear(), target.getMonthValue(), target.getDayOfMonth(), "テストの日");
        ActivityMain activity = launch();
        ActivityMain.MainFragment fragment = current(activity);
        int position = ScheduleUtils.getDayPosition(activity, target);

        // performItemClick returns true only when an item-click listener handled the tap.
        assertTrue(fragment.mainGrid.performItemClick(null, position, position));
        assertGrid(fragment, today, false, target.getDayOfMonth());
        String info = fragment.infoView.getText().toString();
        assertTrue(info, info.startsWith(infoOf(target)));
        assertTrue(info, info.endsWith("  テストの日"));
        // The target has no circle row, so the memo line is empty.
        assertEquals("", fragment.memoView.getText().toString());
        // Today keeps its mark but is no longer selected.
        CalendarDay todayCell = fragment.dayAdapter.getItem(ScheduleUtils.getDayPosition(activity, today));
        assertTrue(todayCell.today);
        assertFalse(todayCell.selected);
    }

    @Test
    public void switchButtonTogglesMainAndSubCalendar() throws Exception {
        fillHolidays();
        LocalDate today = LocalDate.now();
        // Rows for calendars 0 and 1 on the same day, with different circles and memos, show which
        // calendar the page is reading.
        insertCircle(0, today, 3, "main");
        insertCircle(1, today, 5, "sub");
        ActivityMain activity = launch();
        ActivityMain.MainFragment fragment = current(activity);
        assertEquals("main", fragment.memoView.getText().toString());
        // The info line's background is expected in colorWeek for calendar 0 and in colorTitle for
        // calendar 1.
        int main = ContextCompat.getColor(activity, R.color.colorWeek);
        int sub = ContextCompat.getColor(activity, R.color.colorTitle);
        assertEquals(main, ((ColorDrawable) fragment.infoView.getBackground()).getColor());

        activity.findViewById(R.id.IB_SWITCH).performClick();
        settle();
        // The same fragment instance is reused after the switch and is reloaded with calendar 1's
        // data.
        assertEquals(1, activity.calendarId);
        assertEquals(sub, ((ColorDrawable) fragment.infoView.getBackground()).getColor());
        assertEquals(5, fragment.dayAdapter.getItem(fragment.selectedIndex).circleDetail.circle);
        assertEquals("sub", fragment.memoView.getText().toString());

        activity.findViewById(R.id.IB_SWITCH).performClick();
        settle();
        assertEquals(0, activity.calendarId);
        assertEquals("main", fragment.memoView.getText().toString());
        assertEquals(main, ((ColorDrawable) fragment.infoView.getBackground()).getColor());
    }
}
