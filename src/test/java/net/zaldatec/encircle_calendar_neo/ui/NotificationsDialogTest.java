/*
 * Drives ActivityMain under Robolectric from its launcher intent, against the real SQLite tables
 * that the helpers at the end fill through CalendarDatabaseHelper. Each test seeds rows, starts
 * the activity with or without POST_NOTIFICATIONS granted, then taps views or calls callbacks.
 * After each step it calls settle, so work on the shared IO executor and what that work posts to
 * the main looper finish before any assertion. setUp must run before any insert, because insert
 * reads the helper singleton that setUp and tearDown clear, and the static context that setUp
 * sets. Dialog rows are read through rowTexts and rowCard, which give the RecyclerView a fixed
 * size and layout first so its rows exist as children.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.listeners.DayAdapter;
import app.model.CircleDetail;
import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;
import net.zaldatec.encircle_calendar_neo.R;

/**
 * Upcoming alerts and their button, the main menu and the notification permission, each
 * from the launcher start of ActivityMain.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsDialogTest {

    /**
     * Action of the intent that Activity.requestPermissions starts, so the permission prompt shows
     * up among the started activities.
     */
    static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    static Context context;

    @Before
    public void setUp() {
        // Drops a helper left by an earlier test before anything opens the database, so the
        // inserts below go through a helper made for this test's application.
        CalendarDatabaseHelper.instance = null;
        context = RuntimeEnvironment.getApplication();
        // Holidays of this year and next are there, so the first-run fetch does not run.
        int year = LocalDate.now().getYear();
        // values holds only the integer key columns; insert adds the title as the one text column.
        insert("T_HOLIDAY", values("year", year, "month", 1, "day", 1), "title", "元日");
        insert("T_HOLIDAY", values("year", year + 1, "month", 1, "day", 1), "title", "元日");
    }

    @After
    public void tearDown() {
        // Closes the helper this test used before the singleton is cleared, so its connection is
        // not left open into the next test.
        CalendarDatabaseHelper.getInstance(context).close();
        CalendarDatabaseHelper.instance = null;
    }

    @Test
    public void futureAlertShowsButtonListsByMonthAndTapSelectsTheDay() throws Exception {
        // Day 10 of next month and day 20 of the month after (run in March, that is April 10 and
        // May 20), so the two alerts fall under different month headers.
        LocalDate first = LocalDate.now().plusMonths(1).withDayOfMonth(10);
        LocalDate second = first.plusMonths(1).withDayOfMonth(20);
        saveAlert(0, first, "歯医者", first.atTime(9, 0));
        saveAlert(0, second, "会議", second.atTime(9, 0));
        ActivityMain main = startMain(true);
        // The button shows because future alerts exist at start; with none it stays GONE, as the
        // broadcast test checks.
        assertEquals(View.VISIBLE, main.notificationsButton.getVisibility());

        main.notificationsButton.performClick();
        settle();
        RecyclerView list = dialogList(main);
        // Expected order is a month header, then one row per alert whose text is the time as H:mm
        // with no leading zero on the hour, a newline and the memo.
        assertEquals(texts(header(first), "9:00\n歯医者", header(second), "9:00\n会議"), rowTexts(list));

        // Tapping the later alert's card should close the dialog and move the pager to that month
        // with that day selected.
        rowCard(list, "会議").performClick();
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DIALOG_NOTIFICATIONS"));
        assertSelected(main, second);
    }

    @Test
    public void onlyFutureAlertsOfTheShownCalendarAreListed() throws Exception {
        LocalDate today = LocalDate.now();
        LocalDate later = today.plusDays(3);
        // Of these three rows only one should be listed: two days ago is past and calendar 1 is
        // not the calendar shown, leaving the 10:30 alert on calendar 0.
        saveAlert(0, today.minusDays(2), "過去", today.minusDays(2).atTime(9, 0));
        saveAlert(1, later, "副", later.atTime(9, 0));
        saveAlert(0, later, "予定", later.atTime(10, 30));
        ActivityMain main = startMain(true);

        main.notificationsButton.performClick();
        settle();
        // The one header follows the later day's month, e.g. run on April 30 the day is May 3 and
        // the header is May.
        assertEquals(texts(header(later), "10:30\n予定"), rowTexts(dialogList(main)));
    }

    @Test
    public void savingAndDeletingAnAlertUpdatesTheButtonByBroadcast() throws Exception {
        ActivityMain main = startMain(true);
        assertEquals(View.GONE, main.notificationsButton.getVisibility());
        LocalDate day = LocalDate.now().plusDays(10);
        main.showMonth(day, false);
        settle();
        ActivityMain.MainFragment fragment = currentFragment(main);

        // The fields mirror the T_CIRCLE columns that saveAlert writes, with alert = 1 marking the
        // circle as having an alert.
        CircleDetail circle = new CircleDetail();
        circle.circle = 1;
        circle.memo = "通院";
        circle.hour = 10;
        circle.minute = 0;
        circle.alert = 1;
        // What the circle dialog hands back on save.
        fragment.onCircleSaved(circle);
        settle();
        assertEquals(View.VISIBLE, main.notificationsButton.getVisibility());

        fragment.onCircleDeleted();
        settle();
        assertEquals(View.GONE, main.notificationsButton.getVisibility());
    }

    @Test
    public void mainMenuOpensSearchAndSettings() throws Exception {
        ActivityMain main = startMain(true);
        // Set after start, so the intents below carrying 1 show that the field is read when the
        // menu is used, not at launch.
        main.calendarId = 1;
        ShadowActivity shadow = shadowOf(main);

        clickMenu(main, R.string.menu_main_search);
        // Search is started for a result with request code 1 and settings plainly, so each is
        // taken from its own queue of the shadow.
        ShadowActivity.IntentForResult search = shadow.getNextStartedActivityForResult();
        assertEquals(ActivitySearch.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(1, search.requestCode);
        assertEquals(1, search.intent.getIntExtra("calendar_id", -1));

        clickMenu(main, R.string.menu_main_setting);
        Intent setting = shadow.getNextStartedActivity();
        assertEquals(ActivitySetting.class.getName(), setting.getComponent().getClassName());
        assertEquals(1, setting.getIntExtra("calendar_id", -1));
    }

    @Test
    public void grantedPermissionPostsDayNotificationAndAsksBatteryExemption() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_notification_day", true).commit();
        ActivityMain main = startMain(false);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertEquals(List.of(REQUEST_PERMISSIONS), startedActions(main));
        // Counted before the grant so the check only needs the count to grow, whatever start
        // already posted.
        int before = shadowOf(manager).getAllNotifications().size();

        // Granted in the shadow as well as reported in the callback, so any later permission check
        // by the app also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();

        assertTrue(shadowOf(manager).getAllNotifications().size() > before);
        // startedActions already drained the prompt, so only the battery exemption request is
        // left.
        assertEquals(List.of(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), startedActions(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void deniedPermissionShowsItsMessageAndClosesTheMainScreen() throws Exception {
        ActivityMain main = startMain(false);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(List.of(REQUEST_PERMISSIONS), startedActions(main));

        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();

        assertEquals(context.getString(R.string.msg_error_missing_permissions_notification), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(Settings.ACTION_APPLICATION_DETAILS_SETTINGS), startedActions(main));
        assertTrue(main.isFinishing());
    }

    // ---- the app's start and the user's taps ----

    static ActivityMain startMain(boolean notificationsAllowed) throws Exception {
        // Granting before the activity is built means start finds the permission held; otherwise
        // start requests POST_NOTIFICATIONS, as the permission tests check.
        if (notificationsAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup drives the activity through create, start, postCreate, resume and visible.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();
        settle();
        return main;
    }

    /** The actions of the activities started since the last call. */
    static List<String> startedActions(Activity activity) {
        List<String> actions = new ArrayList<>();
        // Each getNextStartedActivity call removes the intent it returns, so the loop empties the
        // queue and later calls see only newer starts.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Waits for the IO executor and runs what it posted, a few rounds for chained tasks. */
    static void settle() throws Exception {
        // Five rounds cover IO tasks whose main-thread results queue more IO work; a longer chain
        // would not be waited for.
        for (int i = 0; i < 5; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            // The latch task is queued behind earlier IO work; the 20 second timeout fails the
            // test instead of hanging it.
            TaskExecutors.getInstance().ioExecutor.execute(latch::countDown);
            assertTrue(latch.await(20, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps IB_MORE and then the popup's item with that title. */
    static void clickMenu(ActivityMain main, int titleId) throws Exception {
        main.findViewById(R.id.IB_MORE).performClick();
        settle();
        String title = context.getString(titleId);
        // The popup menu lives in a window of its own, outside the activity's view tree, so every
        // window root is searched for its ListView.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            for (View view : find(root, ListView.class)) {
                ListView list = (ListView) view;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (title.equals(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                        // performItemClick with a null view still runs the list's item click
                        // listener for position i.
                        list.performItemClick(null, i, i);
                        settle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static RecyclerView dialogList(ActivityMain main) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG_NOTIFICATIONS");
        assertNotNull(dialog);
        // A DialogFragment's views are in the dialog's window, so RV_MAIN is looked up there
        // rather than in the activity.
        return dialog.getDialog().findViewById(R.id.RV_MAIN);
    }

    static ActivityMain.MainFragment currentFragment(ActivityMain main) {
        return (ActivityMain.MainFragment) main.adapter.instantiateItem(main.viewPager, main.viewPager.getCurrentItem());
    }

    /** The pager shows the date's month and its cell is the one selected. */
    static void assertSelected(ActivityMain main, LocalDate date) {
        ActivityMain.MainFragment fragment = currentFragment(main);
        // pageDate holds the first of the page's month, so the date is compared with its day set
        // to 1.
        assertEquals(date.withDayOfMonth(1), fragment.pageDate);
        DayAdapter days = fragment.dayAdapter;
        // selectedIndex is a cell index in the grid, not a day number, so the cell's day field is
        // compared.
        assertEquals(date.getDayOfMonth(), days.getItem(fragment.selectedIndex).day);
        assertTrue(days.getItem(fragment.selectedIndex).selected);
    }

    // ---- rows shown in a RecyclerView ----

    /** The header titles and the memo texts of the rows laid out, in order. */
    static List<String> rowTexts(RecyclerView list) {
        // Measured and laid out first so the adapter binds rows as children; only rows fitting in
        // 2000 pixels are read.
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Header rows carry TV_TITLE and alert rows TV_MEMO; a row with neither throws on
            // getText.
            TextView text = row.findViewById(R.id.TV_TITLE) != null ? row.findViewById(R.id.TV_TITLE) : row.findViewById(R.id.TV_MEMO);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    static View rowCard(RecyclerView list, String memo) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.TV_MEMO);
            // endsWith matches the memo after the time line, e.g. "9:00\n会議" ends with 会議; the
            // first such row wins.
            if (text != null && text.getText().toString().endsWith(memo)) {
                return list.getChildAt(i).findViewById(R.id.CV_MAIN);
            }
        }
        throw new AssertionError("no row " + memo);
    }

    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    static List<View> find(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        // Depth-first with the parent before its children, so views come back in tree order.
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    static String header(LocalDate date) {
        // A date in April of year Y gives Y年4月, the dialog's month header.
        return date.getYear() + "年" + date.getMonthValue() + "月";
    }

    static List<String> texts(String... texts) {
        return List.of(texts);
    }

    // ---- saved data ----

    static void saveAlert(int calendarId, LocalDate day, String memo, LocalDateTime alert) {
        // key holds the calendar and date shared by both rows, which is how a notification row
        // matches its circle.
        ContentValues key = values("calendar_id", calendarId, "year", day.getYear(), "month", day.getMonthValue(), "day", day.getDayOfMonth());
        // Copied so the circle columns and the notification columns stay in separate
        // ContentValues.
        ContentValues circle = new ContentValues(key);
        circle.putAll(values("circle", 1, "hour", alert.getHour(), "minute", alert.getMinute(), "alert", 1));
        insert("T_CIRCLE", circle, "memo", memo);
        ContentValues notification = new ContentValues(key);
        // The alert time is stored split into fields; tests pass a time on the circle's own day,
        // so the list shows its hour and minute.
        notification.putAll(values("alert_year", alert.getYear(), "alert_month", alert.getMonthValue(),
                "alert_day", alert.getDayOfMonth(), "alert_hour", alert.getHour(), "alert_minute", alert.getMinute()));
        insert("T_NOTIFICATION", notification, null, null);
    }

    /**
     * Writes circle 2 with alert 0 and no T_NOTIFICATION row, so the memo carries no alert.
     */
    static void saveMemo(int calendarId, int year, int month, int day, String memo) {
        insert("T_CIRCLE", values("calendar_id", calendarId, "year", year, "month", month, "day", day, "circle", 2, "alert", 0), "memo", memo);
    }

    static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Arguments alternate column name and Integer; an odd count throws
            // ArrayIndexOutOfBoundsException and a non-Integer value throws ClassCastException.
            values.put((String) pairs[i], (Integer) pairs[i + 1]);
        }
        return values;
    }

    static void insert(String table, ContentValues values, String textColumn, String text) {
        if (textColumn != null) {
            // Text goes in separately because values holds only integers; a null textColumn adds
            // nothing.
            values.put(textColumn, text);
        }
        SQLiteDatabase db = CalendarDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // insertOrThrow makes a schema or constraint error fail the test here instead of returning
        // -1.
        db.insertOrThrow(table, null, values);
    }
}
