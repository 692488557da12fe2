/*
 * Drives ServiceMain under Robolectric against a fresh calendar database seeded in setUp with two
 * holidays, a memo in calendar 0 and in calendar 1 for today, a future event with an alert five
 * minutes before it, and a past alert. Each test broadcasts a system action or fires a scheduled
 * alarm, then runStartedServiceMain takes the service intent the app queued and runs it
 * synchronously. Assertions read the shadow NotificationManager (id 2 for the day notification,
 * the eight-digit date as an int for an event alert), the shadow AlarmManager's alarms matched by
 * action and data URI, the preferences, and the snooze_state column of T_NOTIFICATION. Preferences
 * are written before the broadcast so they are in place when the service handles the intent.
 */
package net.zaldatec.encircle_calendar_neo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import app.storage.CalendarDatabaseHelper;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;

/** Boot / update / clock change, midnight rollover, event alerts, the day notification. */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainTest {
    /**
     * Prefix of the app's own intent actions, as in PKG + "ACTION_ALARM_CIRCLE".
     */
    private static final String PKG = "net.zaldatec.encircle_calendar_neo.";
    /**
     * Indexed Monday first, because DayOfWeek.getValue() runs from 1 for Monday to 7 for Sunday
     * and expectedDate subtracts one.
     */
    private static final String[] WEEK = {"月", "火", "水", "木", "金", "土", "日"};

    private Application app;
    /**
     * Taken once per test instance, so every helper and assertion within one test compares against
     * the same date.
     */
    private final LocalDate today = LocalDate.now();
    /**
     * Seconds and nanos are zeroed so that millis(event.minusMinutes(5)) equals the
     * minute-precision alert time stored in T_NOTIFICATION exactly.
     */
    private final LocalDateTime event = LocalDateTime.now().plusDays(2).withHour(10).withMinute(0).withSecond(0).withNano(0);

    @Before
    public void setUp() {
        // Dropping the singleton makes getInstance open a new helper against this test's
        // application, so no rows leak from an earlier test.
        CalendarDatabaseHelper.instance = null;
        app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = CalendarDatabaseHelper.getInstance(app).getWritableDatabase();
        // Holidays of this year and next are present, so nothing is fetched.
        holiday(db, today, "テストの日");
        // Next year's holiday is also stored, alongside today's.
        holiday(db, today.plusYears(1), "来年の日");
        // Both calendars get a timeless memo for today (hour -1, alert code 0); the
        // day-notification tests expect these two memos in the text, calendar 0 first.
        circle(db, 0, today, "主のメモ", -1, 0);
        circle(db, 1, today, "副のメモ", -1, 0);
        // An event in two days at 10:00 with an alert 5 minutes before (code 2), and a past one.
        circle(db, 0, event.toLocalDate(), "会議", 10, 2);
        alert(db, 0, event.toLocalDate(), event.minusMinutes(5));
        // This row and its alert lie three days in the past, so the boot test expects no alarm for
        // it while its snooze_state still takes part in alarmUriRules.
        circle(db, 1, today.minusDays(3), "過去", 9, 1);
        alert(db, 1, today.minusDays(3), today.minusDays(3).atTime(9, 0));
    }

    @After
    public void tearDown() {
        // Closed and cleared so the next test's setUp cannot reach this test's open database.
        CalendarDatabaseHelper.instance.close();
        CalendarDatabaseHelper.instance = null;
    }

    /**
     * Writes one T_HOLIDAY row keyed by year, month and day.
     */
    public static void holiday(SQLiteDatabase db, LocalDate d, String title) {
        ContentValues v = new ContentValues();
        v.put("year", d.getYear());
        v.put("month", d.getMonthValue());
        v.put("day", d.getDayOfMonth());
        v.put("title", title);
        db.insert("T_HOLIDAY", null, v);
    }

    /**
     * The circle column is always 3 and the minute always 0; only the hour and the alert code vary
     * per row.
     */
    private static void circle(SQLiteDatabase db, int cal, LocalDate d, String memo, int hour, int alert) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", cal);
        v.put("year", d.getYear());
        v.put("month", d.getMonthValue());
        v.put("day", d.getDayOfMonth());
        v.put("circle", 3);
        v.put("memo", memo);
        v.put("hour", hour);
        v.put("minute", 0);
        v.put("alert", alert);
        db.insert("T_CIRCLE", null, v);
    }

    /**
     * The row holds both the event's date and the alert's date and time; snooze_state starts at 2
     * so alarmUriRules can see it rise to 3 or drop to 0.
     */
    private static void alert(SQLiteDatabase db, int cal, LocalDate d, LocalDateTime at) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", cal);
        v.put("year", d.getYear());
        v.put("month", d.getMonthValue());
        v.put("day", d.getDayOfMonth());
        v.put("alert_year", at.getYear());
        v.put("alert_month", at.getMonthValue());
        v.put("alert_day", at.getDayOfMonth());
        v.put("alert_hour", at.getHour());
        v.put("alert_minute", at.getMinute());
        v.put("snooze_state", 2);
        db.insert("T_NOTIFICATION", null, v);
    }

    /**
     * commit() writes synchronously, so the value is stored before the next broadcast is sent.
     */
    private void prefs(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    /**
     * Four-digit year, then two-digit month and day, eight digits in all; parsed as an int it is
     * also the id of the event's alert notification.
     */
    private static String ymd(LocalDate d) {
        return String.format("%04d%02d%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    /**
     * Uses the system default zone, which is also the zone the alarm trigger times are compared
     * in.
     */
    private static long millis(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Takes the service intent the app started last and lets ServiceMain handle it. */
    private Intent runStartedServiceMain() {
        // getNextStartedService removes the intent it returns from the shadow's queue, so each
        // call consumes one start and a later call sees only services started afterwards.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(ServiceMain.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread; idling the main looper then
        // runs anything the service posted there.
        Robolectric.buildIntentService(ServiceMain.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    private List<ScheduledAlarm> alarms() {
        return alarmManager().getScheduledAlarms();
    }

    /**
     * Returns the first alarm whose saved intent has this action and, unless data is null, this
     * data URI in string form; null when none matches.
     */
    private ScheduledAlarm alarmFor(String action, String data) {
        for (ScheduledAlarm a : alarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (action.equals(i.getAction()) && (data == null || data.equals(String.valueOf(i.getData())))) {
                return a;
            }
        }
        return null;
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String expectedDate(LocalDate d) {
        // Builds the title prefix year年month月day日(weekday), the form both notifications are
        // checked against.
        return d.getYear() + "年" + d.getMonthValue() + "月" + d.getDayOfMonth() + "日(" + WEEK[d.getDayOfWeek().getValue() - 1] + ")";
    }

    private String eventAlarmUri() {
        // Path of "0", the event date and a trailing "0"; alarmUriRules shows a trailing 1 marks a
        // snooze and the leading digit selects the calendar 0 row.
        return "alarm://net.zaldatec.encircle_calendar_neo/0" + ymd(event.toLocalDate()) + "0";
    }

    @Test
    public void bootUpdateAndClockChangePostTheDayNotificationAndArmAlarms() {
        prefs("show_notification_day", true);
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED};
        for (String action : actions) {
            ((NotificationManager) app.getSystemService(NotificationManager.class)).cancelAll();
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, runStartedServiceMain().getAction());

            assertNotNull(action, notification(2));
            ScheduledAlarm midnight = alarmFor(PKG + "ACTION_ALARM_DATE_CHANGED", null);
            assertNotNull(action, midnight);
            // The next midnight alarm fires 1 ms after tomorrow's local 00:00.
            assertEquals(millis(today.plusDays(1).atStartOfDay()) + 1, midnight.triggerAtTime);
            ScheduledAlarm eventAlarm = alarmFor(PKG + "ACTION_ALARM_CIRCLE", eventAlarmUri());
            assertNotNull(action, eventAlarm);
            // A non-null getAlarmClockInfo shows the event alert is set as an alarm clock, due
            // five minutes before 10:00.
            assertEquals(millis(event.minusMinutes(5)), eventAlarm.getAlarmClockInfo().getTriggerTime());
            // Only the future alert is armed.
            assertEquals(2, alarms().size());
        }
    }

    @Test
    public void withoutDayNotificationOrWidgetsNeitherNotificationNorMidnightAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServiceMain();
        assertNull(notification(2));
        assertNull(alarmFor(PKG + "ACTION_ALARM_DATE_CHANGED", null));
        assertNotNull(alarmFor(PKG + "ACTION_ALARM_CIRCLE", eventAlarmUri()));
    }

    @Test
    public void midnightAlarmRefreshesNotificationWidgetsAndSetsTheNextOne() throws Exception {
        prefs("show_notification_day", true);
        // A stale widget month is stored so the assertions below can show the midnight handling
        // rewrote it to today's year and month.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("widget_year", 1999).putInt("widget_month", 4).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // This first run consumes the timezone broadcast's service start, leaving the queue empty
        // for the midnight alarm's start.
        runStartedServiceMain();
        ((NotificationManager) app.getSystemService(NotificationManager.class)).cancelAll();

        // fireAlarm removes the alarm from the shadow's list and sends its PendingIntent, which
        // starts ServiceMain again.
        alarmManager().fireAlarm(alarmFor(PKG + "ACTION_ALARM_DATE_CHANGED", null));
        assertNull(alarmFor(PKG + "ACTION_ALARM_DATE_CHANGED", null));
        assertEquals(PKG + "ACTION_ALARM_DATE_CHANGED", runStartedServiceMain().getAction());

        assertTrue(notification(2).extras.getString(Notification.EXTRA_TITLE).startsWith(expectedDate(today)));
        assertEquals(today.getYear(), PreferenceManager.getDefaultSharedPreferences(app).getInt("widget_year", 0));
        assertEquals(today.getMonthValue(), PreferenceManager.getDefaultSharedPreferences(app).getInt("widget_month", 0));
        // A new midnight alarm is present after the fired one was removed, so handling the
        // rollover schedules the following one.
        assertNotNull(alarmFor(PKG + "ACTION_ALARM_DATE_CHANGED", null));
    }

    @Test
    public void useAlarmClockSetsTheMidnightAlarmAsAnAlarmClockShowingTheSettings() {
        prefs("show_notification_day", true);
        prefs("use_alarm_clock", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServiceMain();
        ScheduledAlarm midnight = alarmFor(PKG + "ACTION_ALARM_DATE_CHANGED", null);
        // The alarm clock's show intent is what the system opens from the alarm icon; here it
        // targets ActivitySetting with the alarm_clock extra set to true.
        Intent show = shadowOf(midnight.getAlarmClockInfo().getShowIntent()).getSavedIntent();
        assertEquals("net.zaldatec.encircle_calendar_neo.ui.ActivitySetting", show.getComponent().getClassName());
        assertTrue(show.getBooleanExtra("alarm_clock", false));
    }

    private void fireEventAlarm() throws Exception {
        // Boot arms the event alarm first; firing it then queues the ACTION_ALARM_CIRCLE start
        // that the last line runs.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServiceMain();
        alarmManager().fireAlarm(alarmFor(PKG + "ACTION_ALARM_CIRCLE", eventAlarmUri()));
        assertEquals(PKG + "ACTION_ALARM_CIRCLE", runStartedServiceMain().getAction());
    }

    @Test
    public void eventAlertWithoutAlarmPostsTheEntryNotificationAndTapOpensItsCalendar() throws Exception {
        fireEventAlarm();
        LocalDate d = event.toLocalDate();
        // The alert's notification id is the eight-digit event date parsed as an int.
        Notification n = notification(Integer.parseInt(ymd(d)));
        assertNotNull(n);
        assertEquals("alert", n.getChannelId());
        assertEquals(expectedDate(d) + " 10:00", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("会議", n.extras.getString(Notification.EXTRA_TEXT));
        // With show_alarm unset, handling the alert starts no further service such as
        // ServiceAlarm.
        assertNull(shadowOf(app).getNextStartedService());

        // The tap goes through ServiceMain as ACTION_NOTIFICATION_RUN, which opens ActivityMain on
        // calendar 0 in a new, cleared task.
        n.contentIntent.send();
        assertEquals(PKG + "ACTION_NOTIFICATION_RUN", runStartedServiceMain().getAction());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertEquals(0, main.getIntExtra("calendar_id", -1));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }

    @Test
    public void eventAlertWithAlarmStartsServiceAlarmWithTheDaysExtras() throws Exception {
        // With show_alarm on, the alert starts ServiceAlarm with the event's calendar and date and
        // snooze 0 instead of posting the entry notification.
        prefs("show_alarm", true);
        fireEventAlarm();
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(ServiceAlarm.class.getName(), ring.getComponent().getClassName());
        assertEquals(PKG + "action.START", ring.getAction());
        assertEquals(0, ring.getIntExtra("calendar_id", -1));
        assertEquals(event.getYear(), ring.getIntExtra("year", 0));
        assertEquals(event.getMonthValue(), ring.getIntExtra("month", 0));
        assertEquals(event.getDayOfMonth(), ring.getIntExtra("day", 0));
        assertEquals(0, ring.getIntExtra("snooze", -1));
        assertNull(notification(Integer.parseInt(ymd(event.toLocalDate()))));
    }

    /**
     * Expects the row to exist (setUp creates one per calendar and date used); moveToFirst is not
     * checked.
     */
    private int snoozeState(int cal, LocalDate d) {
        try (Cursor c = CalendarDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT snooze_state FROM T_NOTIFICATION WHERE calendar_id = ? AND year = ? AND month = ? AND day = ?",
                new String[]{String.valueOf(cal), String.valueOf(d.getYear()), String.valueOf(d.getMonthValue()), String.valueOf(d.getDayOfMonth())})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void alarmUriRules() {
        prefs("show_alarm", true);
        LocalDate d = event.toLocalDate();
        // The intent is built directly rather than taken from an armed alarm, so only its data URI
        // steers the service.
        Intent snoozed = new Intent(app, ServiceMain.class).setAction(PKG + "ACTION_ALARM_CIRCLE");
        // A snooze alarm (flag 1) counts one more snooze and keeps the other rows as they were.
        snoozed.setData(android.net.Uri.parse("alarm://net.zaldatec.encircle_calendar_neo/0" + ymd(d) + "1"));
        Robolectric.buildIntentService(ServiceMain.class, snoozed).create().handleIntent();
        assertEquals(3, snoozeState(0, d));
        // The past row of calendar 1 keeps its starting value of 2.
        assertEquals(2, snoozeState(1, today.minusDays(3)));
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("snooze", 0));
        // A first alert (flag 0) resets every snooze count.
        snoozed.setData(android.net.Uri.parse("alarm://net.zaldatec.encircle_calendar_neo/0" + ymd(d) + "0"));
        Robolectric.buildIntentService(ServiceMain.class, snoozed).create().handleIntent();
        assertEquals(0, snoozeState(0, d));
        assertEquals(0, snoozeState(1, today.minusDays(3)));
        // Discards the ServiceAlarm start from the flag-0 run so the next null check sees only
        // what the short path starts.
        shadowOf(app).getNextStartedService();
        // A path that is not ten digits is dropped.
        snoozed.setData(android.net.Uri.parse("alarm://net.zaldatec.encircle_calendar_neo/0" + ymd(d)));
        Robolectric.buildIntentService(ServiceMain.class, snoozed).create().handleIntent();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dayNotificationContentAndTap() throws Exception {
        prefs("show_notification_day", true);
        prefs("notification_calendar", true);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServiceMain();
        Notification n = notification(2);
        assertEquals("day", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        String title = n.extras.getString(Notification.EXTRA_TITLE);
        // After the date come one of six fixed labels and a token without spaces.
        assertTrue(title, title.matches(java.util.regex.Pattern.quote(expectedDate(today)) + " (先勝|友引|先負|仏滅|大安|赤口) \\S*"));
        // The era year is the Gregorian year minus 2018.
        int reiwa = today.getYear() - 2018;
        // Text order is era year, today's holiday title, then calendar 0's memo and calendar 1's
        // memo, space-separated.
        assertEquals("(令和" + reiwa + "年) テストの日 主のメモ 副のメモ", n.extras.getString(Notification.EXTRA_TEXT));
        // The small icon encodes weekday and day: getValue() % 7 maps Sunday's 7 to 0, and the day
        // is zero-padded, as in ic_week0_05 for a Sunday the fifth.
        String icon = String.format("ic_week%d_%02d", today.getDayOfWeek().getValue() % 7, today.getDayOfMonth());
        assertEquals(icon, app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        assertNotNull(n.bigContentView);

        n.contentIntent.send();
        runStartedServiceMain();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertEquals(0, main.getIntExtra("calendar_id", -1));
    }

    @Test
    public void dayNotificationTapOpensTheSubCalendarWhenOnlyItHasAMemo() throws Exception {
        prefs("show_notification_day", true);
        // Deletes by day of month only; the event row two days ahead has a different day number,
        // so only today's calendar 0 memo goes.
        CalendarDatabaseHelper.getInstance(app).getWritableDatabase().delete("T_CIRCLE", "calendar_id = ? AND day = ?",
                new String[]{"0", String.valueOf(today.getDayOfMonth())});
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServiceMain();
        Notification n = notification(2);
        assertFalse(n.extras.getString(Notification.EXTRA_TEXT).contains("主のメモ"));
        assertNull(n.bigContentView);
        n.contentIntent.send();
        runStartedServiceMain();
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("calendar_id", -1));
    }
}
