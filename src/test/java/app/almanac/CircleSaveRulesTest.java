/*
 * Checks ScheduleUtils' day-marking rules against a Robolectric database. It covers how each alert
 * code turns a day and time into an alert moment, how saving a day first inserts and then updates
 * its circle and notification rows, and how deleting removes them. It also checks how
 * CircleListAdapter splits the circle list. The helpers day, detail and at build the inputs and
 * print an AlertEvent as "y-m-d h:m" for comparison.
 */
package app.almanac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.listeners.CircleListAdapter;
import app.model.AlertEvent;
import app.model.CalendarDay;
import app.model.CircleDetail;
import app.storage.CalendarDatabaseHelper;

/** The rules the marking jobs rest on: alert codes, insert/update/delete of a day, the circle pages. */
@RunWith(RobolectricTestRunner.class)
public class CircleSaveRulesTest {
    private Context ctx;

    @Before
    public void setUp() {
        // Clearing the static instance makes getInstance build a new helper on this test's
        // application instead of reusing one from an earlier test.
        CalendarDatabaseHelper.instance = null;
        ctx = RuntimeEnvironment.getApplication();
    }

    private static CalendarDay day(int y, int m, int d) {
        CalendarDay day = new CalendarDay();
        day.year = y;
        day.month = m;
        day.day = d;
        return day;
    }

    private static CircleDetail detail(int circle, String memo, int hour, int minute, int alert) {
        CircleDetail c = new CircleDetail();
        c.circle = circle;
        c.memo = memo;
        c.hour = hour;
        c.minute = minute;
        c.alert = alert;
        return c;
    }

    private static String at(AlertEvent e) {
        return e.year + "-" + e.month + "-" + e.day + " " + e.hour + ":" + e.minute;
    }

    @Test
    public void computeAlertCodes() {
        CalendarDay d = day(2030, 3, 1);
        // For a 00:05 time on 1 March 2030, code 0 gives no alert and code 1 fires at the time
        // itself. Codes 2 to 7 fire 5, 10, 15, 30 and 60 minutes earlier, and then one day
        // earlier. From code 3 on, the alert crosses midnight into 28 February, since 2030 is not
        // a leap year.
        String[] expected = {null, "2030-3-1 0:5", "2030-3-1 0:0", "2030-2-28 23:55", "2030-2-28 23:50",
                "2030-2-28 23:35", "2030-2-28 23:5", "2030-2-28 0:5"};
        for (int code = 0; code <= 7; code++) {
            AlertEvent e = ScheduleUtils.computeAlert(d, detail(1, "", 0, 5, code));
            assertEquals("code " + code, expected[code], e == null ? null : at(e));
        }
        // no time, or a month memo, gives no alert
        assertNull(ScheduleUtils.computeAlert(d, detail(1, "", -1, -1, 3)));
        // Day 0 stands for the month's memo, and it gets no alert even with a valid 9:00 time and
        // code 3.
        assertNull(ScheduleUtils.computeAlert(day(2030, 3, 0), detail(1, "", 9, 0, 3)));
    }

    private Cursor rows(String table) {
        // Counts only rows of calendar 1 on 2030-03-01, the day every save in the next test
        // targets.
        return CalendarDatabaseHelper.getInstance(ctx).getReadableDatabase()
                .rawQuery("SELECT * FROM " + table + " WHERE calendar_id = 1 AND year = 2030 AND month = 3 AND day = 1", null);
    }

    @Test
    public void saveInsertsThenUpdatesAndDeleteRemovesBoth() {
        CircleDetail first = detail(2, "a", 9, 0, 1);
        // The first save on an empty day inserts: circle 2, memo "a", 9:00, code 1, with the alert
        // computed from the same day and detail.
        ScheduleUtils.saveCircle(ctx, 1, day(2030, 3, 1), first, ScheduleUtils.computeAlert(day(2030, 3, 1), first));

        CalendarDay loaded = ScheduleUtils.loadCircle(ctx, 1, 2030, 3, 1);
        assertNotNull(loaded);
        assertEquals(first, loaded.circleDetail);
        CircleDetail second = detail(5, "b", 10, 0, 2);
        // The second save goes through the loaded day with circle 5 at 10:00 and code 2, so it
        // must update the one existing row. The notification then holds 9:55, 5 minutes before
        // 10:00.
        ScheduleUtils.saveCircle(ctx, 1, loaded, second, ScheduleUtils.computeAlert(loaded, second));
        try (Cursor c = rows("T_CIRCLE"); Cursor n = rows("T_NOTIFICATION")) {
            assertEquals(1, c.getCount());
            assertEquals(second, ScheduleUtils.loadCircle(ctx, 1, 2030, 3, 1).circleDetail);
            assertTrue(n.moveToFirst());
            assertEquals(55, n.getInt(n.getColumnIndex("alert_minute")));
            assertEquals(9, n.getInt(n.getColumnIndex("alert_hour")));
        }

        // a null alert removes the notification row but keeps the circle
        loaded = ScheduleUtils.loadCircle(ctx, 1, 2030, 3, 1);
        // Hour and minute -1 with a null alert keep the circle row but drop its notification.
        ScheduleUtils.saveCircle(ctx, 1, loaded, detail(5, "b", -1, -1, 0), null);
        try (Cursor c = rows("T_CIRCLE"); Cursor n = rows("T_NOTIFICATION")) {
            assertEquals(1, c.getCount());
            assertEquals(0, n.getCount());
        }

        // Deleting the loaded day leaves nothing for loadCircle, which then returns null.
        ScheduleUtils.deleteSchedule(ctx, 1, loaded);
        assertNull(ScheduleUtils.loadCircle(ctx, 1, 2030, 3, 1));
    }

    @Test
    public void circlePagesSplitTheList() {
        // The adapters are built with 1 and 2 and the same third argument. With the default list,
        // the first holds 5 items and the second starts at "6" and holds 6.
        CircleListAdapter first = new CircleListAdapter(ctx, 1, 3);
        CircleListAdapter second = new CircleListAdapter(ctx, 2, 3);
        assertEquals(5, first.getCount());
        assertEquals("6", second.getItem(0));
        assertEquals(6, second.getCount());

        androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("circle_list", "12,1,2,3,4,5,6,7,8,9,10,11").commit();
        assertEquals(6, new CircleListAdapter(ctx, 1, 3).getCount());
        assertEquals("6", new CircleListAdapter(ctx, 2, 3).getItem(0));
    }
}
