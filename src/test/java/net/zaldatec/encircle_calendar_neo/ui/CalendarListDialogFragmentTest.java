/*
 * Robolectric tests for the Settings flow that copies a device calendar's events into the app's
 * own calendar tables. DeviceCalendars is a small in-memory content provider registered under the
 * calendar authority; it serves calendars and events, and exposes each event as one instance
 * through a view. setUp seeds that provider and the app's SQLite database. The tests then reach
 * Settings through the main screen's menu, pick a calendar, answer the confirm dialogs and compare
 * dumps of T_CIRCLE and T_NOTIFICATION and the texts of grid cells. The default time zone is
 * forced to Asia/Tokyo for each test and restored afterwards, because expected hours and dates
 * depend on it.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;
import net.zaldatec.encircle_calendar_neo.R;

/**
 * Settings > migrate_google replaces the main or sub calendar with a device calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarListDialogFragmentTest {

    /** Test data: the system calendar provider (Calendars, Events, and Instances made from Events). */
    public static final class DeviceCalendars extends ContentProvider {
        /**
         * In-memory database owned by this provider instance; it is built in onCreate, so it is
         * empty for every newly registered provider.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null cursor factory gives the default factory; the database has no file and is
            // gone when the provider is dropped.
            db = SQLiteDatabase.create(null);
            // Column names equal the CalendarContract column constants, so ContentValues keyed by
            // CalendarContract.Calendars and CalendarContract.Events insert here unchanged.
            db.execSQL("CREATE TABLE calendars(_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT,"
                    + " calendar_access_level INTEGER, ownerAccount TEXT)");
            db.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER,"
                    + " dtend INTEGER, allDay INTEGER, eventColor_index TEXT, eventTimezone TEXT)");
            // Renames _id, dtstart and dtend to event_id, begin and end, the Instances column
            // names, so each stored event yields exactly one instance and nothing recurs.
            db.execSQL("CREATE VIEW instances AS SELECT _id AS event_id, calendar_id, dtstart AS begin,"
                    + " dtend AS end, title, allDay, eventColor_index FROM events");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // For Instances.CONTENT_URI with a range appended the segments are instances, when,
            // begin, end, so indexes 2 and 3 hold the window in milliseconds; the first segment is
            // always used as the table or view name.
            List<String> path = uri.getPathSegments(); // calendars, or instances/when/<begin>/<end>
            if (path.get(0).equals("instances")) {
                // The caller's selection is parenthesized so an OR inside it cannot escape the
                // range. BETWEEN is inclusive at both ends and tests only the start, so an event
                // starting on the window's last millisecond is still returned even if it ends
                // after it.
                selection = "(" + selection + ") AND begin BETWEEN " + Long.parseLong(path.get(2))
                        + " AND " + Long.parseLong(path.get(3));
            }
            // No grouping or having; projection, arguments and sort order pass straight through.
            return db.query(path.get(0), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given uri, e.g. the events uri with /3 for the
            // third event.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Field initializers run before setUp, so month and app exist before the zone is switched.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * First day of the current month, taken in the JVM's zone at construction; events are placed
     * on its days 3, 10, 20, 21 and 25.
     */
    private final LocalDate month = LocalDate.now().withDayOfMonth(1);
    /**
     * Zone in force before the test, put back in tearDown.
     */
    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // Timed events are built and expected in this zone, e.g. 9:30 local stays 9,30 in the
        // copied row.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Both singletons are cleared so that getInstance builds new ones for this test's
        // application.
        TaskExecutors.instance = null;
        CalendarDatabaseHelper.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Registering under CalendarContract.AUTHORITY routes the app's resolver calls for
        // calendar uris to DeviceCalendars.
        Robolectric.setupContentProvider(DeviceCalendars.class, CalendarContract.AUTHORITY);
        SQLiteDatabase db = CalendarDatabaseHelper.getInstance(app).getWritableDatabase();
        // Holidays of this and next year are stored, so the first-run fetch does not start.
        for (int year = month.getYear(); year <= month.getYear() + 1; year++) {
            // The bound year fills the first column; one row on 1 January for this and next year.
            db.execSQL("INSERT INTO T_HOLIDAY VALUES (?, 1, 1, 'New Year')", new Object[]{year});
        }
        // An old sub calendar day with an alert, and a main calendar day.
        db.execSQL("INSERT INTO T_CIRCLE VALUES (1, 2001, 2, 3, 4, 'old', 10, 0, 1)");
        db.execSQL("INSERT INTO T_NOTIFICATION VALUES (1, 2001, 2, 3, 2001, 2, 3, 10, 0, 0)");
        // A main calendar row (calendar 0); the sub migration must leave it untouched, so it stays
        // first in the dumps.
        db.execSQL("INSERT INTO T_CIRCLE VALUES (0, 2001, 2, 3, 2, 'main', -1, -1, 0)");

        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars._ID, 7);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Family");
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "user@example.com");
        // 700 is CalendarContract.Calendars.CAL_ACCESS_OWNER, so Family is offered as a source.
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 700);
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        // A calendar the user only reads (holidays of a region) is not offered.
        calendar.put(CalendarContract.Calendars._ID, 8);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Holidays");
        // 200 is CalendarContract.Calendars.CAL_ACCESS_READ; chooseDeviceCalendar asserts the list
        // then holds one row.
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 200);
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);

        // All-day events start at UTC midnight; timed ones at their local time.
        addEvent(7, "Trip", month.withDayOfMonth(3).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), 1, null);
        addEvent(7, "Dentist", month.withDayOfMonth(10).atTime(9, 30).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli(), 0, null);
        // Color key "5" reappears as the color column 5 in the copied Party row; events without a
        // key get 1.
        addEvent(7, "Party", month.withDayOfMonth(20).atTime(18, 5).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli(), 0, "5");
        // Lives in the read-only calendar, so it must never appear in T_CIRCLE after Family is
        // migrated.
        addEvent(8, "Holiday", month.withDayOfMonth(21).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), 1, null);
    }

    @After
    public void tearDown() {
        // Restores the zone so later test classes in the same JVM do not inherit Tokyo or New
        // York.
        TimeZone.setDefault(savedZone);
    }

    /**
     * Every event lasts one hour (3600000 ms); all-day events carry zone UTC, timed ones
     * Asia/Tokyo, and a null title or color key is stored as null.
     */
    private void addEvent(long calendarId, String title, long start, int allDay, String colorKey) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, start + 3600000L);
        event.put(CalendarContract.Events.ALL_DAY, allDay);
        event.put(CalendarContract.Events.EVENT_COLOR_KEY, colorKey);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, allDay == 1 ? "UTC" : "Asia/Tokyo");
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
    }

    static void idle() {
        // Runs the tasks already posted to the main looper, including those they post in turn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the IO executor finish its queue, then runs what it posted to the main thread. */
    static void finishBackgroundWork() throws Exception {
        ((ExecutorService) TaskExecutors.getInstance().ioExecutor).submit(() -> { }).get(20, TimeUnit.SECONDS);
        idle();
    }

    /** ActivityMain from the launcher, main menu > Settings. */
    static ActivitySetting openSettings() {
        // A launcher-style intent, so ActivityMain starts as it would from the home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivityMain.class);
        // setup() takes the activity through create, start and resume.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();
        main.findViewById(R.id.IB_MORE).performClick();
        idle();
        // The overflow menu is a popup window; its list is found anywhere inside the content view.
        ListView menu = findView(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        clickItem(menu, main.getString(R.string.menu_main_setting));
        // Robolectric records the started activity instead of launching it, so ActivitySetting is
        // built from that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ActivitySetting.class, next).setup().get();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when none is found.
     */
    static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of a list whose item shows the text. */
    static void clickItem(ListView list, String text) {
        // Each row is built fresh from the adapter with no convert view, so rows match even if the
        // list was never laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                // The first row holding a TextView with exactly this text is clicked; later
                // matches are ignored.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // No matching row fails the test with the missing text in the message.
        throw new AssertionError(text + " not in the list");
    }

    /**
     * Collects TextView texts in layout order; the list is empty for a view with no text.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    static void clickPreference(FragmentActivity activity, String key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.setting);
        Preference preference = fragment.findPreference(key);
        preference.performClick();
        idle();
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        // The confirm's body text, read from the platform message view.
        return ((TextView) latestAlert().findViewById(android.R.id.message)).getText().toString();
    }

    static void clickButton(int which) {
        // which is an AlertDialog button constant such as BUTTON_POSITIVE; idling afterwards lets
        // the click's posted work run.
        latestAlert().getButton(which).performClick();
        idle();
    }

    /** The table's rows, one line each, columns joined by commas. */
    static String rows(String table) {
        // ORDER BY 1, 2, 3, 4 sorts on the first four columns so the dump does not depend on
        // insertion order; for T_CIRCLE the main row (0) comes before sub rows (1), then by year,
        // month and day.
        StringBuilder out = new StringBuilder();
        try (Cursor cursor = CalendarDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery("SELECT * FROM " + table + " ORDER BY 1, 2, 3, 4", null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Columns are joined by commas and each row ends with a newline; a NULL column
                    // comes out as the text null, an empty one as nothing between commas.
                    out.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "," : "\n");
                }
            }
        }
        return out.toString();
    }

    /** Opens the calendar list and taps "Family"; the migration confirm is then showing. */
    private ActivitySetting chooseDeviceCalendar() throws Exception {
        ActivitySetting settings = openSettings();
        // READ_CALENDAR must already be granted here, otherwise the preference requests it instead
        // of opening the list.
        clickPreference(settings, "migrate_google");
        // The calendar list is loaded on the IO executor, so it exists only after that work and
        // its posts have run.
        finishBackgroundWork();
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list instanceof CalendarListDialogFragment.CalendarListDialog);
        ListView calendars = list.findViewById(R.id.LV_MAIN);
        // Only Family: the read-only calendar is filtered out.
        assertEquals(1, calendars.getAdapter().getCount());
        clickItem(calendars, "Family");
        return settings;
    }

    /** Migrates "Family" into the sub calendar, and opens the main screen on the sub calendar. */
    private ActivityMain migrateIntoSub() throws Exception {
        // Granted first, so no permission request interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        chooseDeviceCalendar();
        assertEquals(app.getString(R.string.msg_migrate_google_calendar_check), message());
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // The second dialog lists targets; choosing the sub calendar name sends Family's events
        // into calendar 1.
        clickItem(latestAlert().getListView(), app.getString(R.string.str_default_name_sub));
        // The copy runs on the IO executor; the success toast appears only after its posted result
        // runs.
        finishBackgroundWork();
        assertEquals(app.getString(R.string.msg_migrate_successful), ShadowToast.getTextOfLatestToast());
        // calendar_id 1 matches the first column of the copied rows, so the main screen opens on
        // the sub calendar.
        return Robolectric.buildActivity(ActivityMain.class,
                new Intent(app, ActivityMain.class).putExtra("calendar_id", 1)).setup().get();
    }

    @Test
    public void replacesTheSubCalendarWithTheDeviceCalendarsEvents() throws Exception {
        ActivityMain main = migrateIntoSub();

        // Prefix of every copied row, e.g. "2001,2," style year and month of the current month.
        String ym = month.getYear() + "," + month.getMonthValue() + ",";
        // Expected: the main row kept, the old sub row replaced, all-day Trip with hour and minute
        // -1, Dentist at 9,30, Party with color 5 at 18,5, and no Holiday row.
        assertEquals("0,2001,2,3,2,main,-1,-1,0\n"
                + "1," + ym + "3,1,Trip,-1,-1,0\n"
                + "1," + ym + "10,1,Dentist,9,30,0\n"
                + "1," + ym + "20,5,Party,18,5,0\n", rows("T_CIRCLE"));
        // The old sub day's alert is removed along with it.
        assertEquals("", rows("T_NOTIFICATION"));

        // The main screen on the sub calendar shows them in this month's grid.
        List<String> cells = new ArrayList<>();
        // The pager may hold neighboring months too, so cells from every page are gathered.
        for (GridView page : pages(main)) {
            for (int i = 0; i < page.getAdapter().getCount(); i++) {
                cells.addAll(texts(page.getAdapter().getView(i, null, page)));
            }
        }
        assertTrue(cells.toString(), cells.contains("Trip"));
        // Times show the hour without padding and the minute padded, then the title on the next
        // line.
        assertTrue(cells.toString(), cells.contains("9:30\nDentist"));
        assertTrue(cells.toString(), cells.contains("18:05\nParty"));
    }

    @Test
    public void anAllDayEventKeepsItsDateWestOfUtc() throws Exception {
        // Set after setUp, so events were stored in Tokyo time; UTC midnight on the 3rd is evening
        // of the 2nd in New York, yet Trip must still land on day 3.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        migrateIntoSub();
        assertTrue(rows("T_CIRCLE"), rows("T_CIRCLE").contains("1," + month.getYear() + "," + month.getMonthValue() + ",3,1,Trip,-1,-1,0\n"));
    }

    @Test
    public void anEventWithoutATitleBecomesAnEmptyMemoAndItsDayOpens() throws Exception {
        // A timed event with no title at 8:00 local on the 25th; its copied row must have an empty
        // title, color 1, and 8,0.
        addEvent(7, null, month.withDayOfMonth(25).atTime(8, 0).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli(), 0, null);
        ActivityMain main = migrateIntoSub();
        assertTrue(rows("T_CIRCLE").contains("1," + month.getYear() + "," + month.getMonthValue() + ",25,1,,8,0,0\n"));

        for (androidx.fragment.app.Fragment page : main.getSupportFragmentManager().getFragments()) {
            // Only the page showing this month is checked; other fragments are skipped.
            if (page instanceof ActivityMain.MainFragment && month.equals(((ActivityMain.MainFragment) page).pageDate)) {
                GridView grid = ((ActivityMain.MainFragment) page).mainGrid;
                int position = 0;
                // Steps through the adapter until the item for day 25; the month grid always
                // contains it.
                while (((ActivityMain.MainFragment) page).dayAdapter.getItem(position).day != 25) {
                    position++;
                }
                // The cell's second text is the time line with nothing after the newline, since
                // the memo is empty.
                assertEquals("8:00\n", texts(grid.getAdapter().getView(position, null, grid)).get(1));
                // The first tap selects the day, the second opens it.
                grid.performItemClick(grid.getChildAt(position), position, position);
                grid.performItemClick(grid.getChildAt(position), position, position);
                idle();
            }
        }
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("DIALOG_CIRCLE") instanceof CircleDialogFragment);
    }

    /**
     * Each child of the VP_MAIN pager holds one GV_MAIN grid; children are read in pager order.
     */
    private static List<GridView> pages(Activity main) {
        List<GridView> grids = new ArrayList<>();
        ViewGroup pager = main.findViewById(R.id.VP_MAIN);
        for (int i = 0; i < pager.getChildCount(); i++) {
            grids.add(pager.getChildAt(i).findViewById(R.id.GV_MAIN));
        }
        return grids;
    }

    @Test
    public void asksForTheCalendarPermissionAndRefusesWhenDenied() throws Exception {
        ActivitySetting settings = openSettings();
        clickPreference(settings, "migrate_google");
        // Without READ_CALENDAR the click only requests it; the list does not open yet.
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);

        answerPermission(settings, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.msg_error_permission_calendar), ShadowToast.getTextOfLatestToast());
        // Denied, a toast explains it and no DIALOG_CALENDAR fragment is added.
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("DIALOG_CALENDAR"));

        // Asked again and granted, the list opens.
        clickPreference(settings, "migrate_google");
        // Granted in the shadow application before the answer, so a later permission check by the
        // app agrees with the result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        answerPermission(settings, PackageManager.PERMISSION_GRANTED);
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("DIALOG_CALENDAR")
                instanceof CalendarListDialogFragment);
    }

    /** The system's permission screen answers the activity's request, as Android hands it back. */
    static void answerPermission(Activity activity, int grant) {
        // The request went out as an activity for result; copying its intent keeps the requested
        // permissions beside the one grant result given here.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent(asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant}));
        idle();
    }

    @Test
    public void cancellingAtEitherConfirmChangesNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Snapshot of both tables, compared after each cancel.
        String before = rows("T_CIRCLE") + rows("T_NOTIFICATION");
        chooseDeviceCalendar();
        // Cancelling the first confirm must leave both tables as they were.
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(before, rows("T_CIRCLE") + rows("T_NOTIFICATION"));

        chooseDeviceCalendar();
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // Passing the first confirm and cancelling the target list must also change nothing, even
        // after background work is drained.
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        finishBackgroundWork();
        assertEquals(before, rows("T_CIRCLE") + rows("T_NOTIFICATION"));
    }
}
