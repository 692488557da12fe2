/*
 * Opens ActivitySetting the way a user does: a launcher start of ActivityMain, optionally
 * switching to the sub calendar, then the Settings item of the overflow popup. The tests then work
 * preferences through the SettingsFragment and check stored SharedPreferences values and started
 * intents. Some tests go back to a rebuilt main screen to see the effect. settle() waits on the IO
 * executor and advances the main looper by 600 ms per round, so delayed posts run too. The helpers
 * here handle clicks, dialog buttons, view searches and a drag of a row in the circle sort list.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowToast;

import app.listeners.SortCircleDialogFragment;
import app.listeners.TextInputDialogFragment;
import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;
import net.zaldatec.encircle_calendar_neo.R;

/**
 * The settings screen, opened from the main screen's menu after a launcher start.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingTest {

    private Application app;
    private SharedPreferences prefs;
    private ActivityMain main;
    private ActivitySetting settings;
    private ActivityController<ActivitySetting> controller;
    private final int year = LocalDate.now().getYear();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CalendarDatabaseHelper.instance = null;
        TaskExecutors.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Holidays of this year and next, so the first-run fetch does not run.
        for (int y = year; y <= year + 1; y++) {
            ContentValues values = new ContentValues();
            values.put("year", y);
            values.put("month", 1);
            values.put("day", 1);
            values.put("title", "元日");
            // Rows for this year and next go in before any screen is built, through the singleton
            // just cleared.
            CalendarDatabaseHelper.getInstance(app).getWritableDatabase().insert("T_HOLIDAY", null, values);
        }
    }

    @After
    public void tearDown() {
        // Only the reference is dropped; the next setUp's getInstance then opens a helper for the
        // new application.
        CalendarDatabaseHelper.instance = null;
    }

    /**
     * Each of four rounds waits for a latch task on the IO executor, then runs main-looper work
     * due within the next 600 ms of simulated time. Work posted with a delay therefore completes
     * too.
     */
    private static void settle() {
        for (int i = 0; i < 4; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            TaskExecutors.getInstance().ioExecutor.execute(latch::countDown);
            try {
                assertTrue(latch.await(20, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                // The wait's InterruptedException is rethrown as an AssertionError, so callers
                // need no throws clause.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }

    private static ActivityMain start(Intent intent) {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Launcher start, then the main menu's Settings item. */
    private ActivitySetting openSettings(boolean subCalendar) {
        main = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        if (subCalendar) {
            // The switch is pressed before opening settings, so the settings screen is opened
            // while calendar 1 is shown.
            main.findViewById(R.id.IB_SWITCH).performClick();
            settle();
        }
        // Intents the launch itself started are drained, so the next recorded start is the one the
        // menu item makes.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop what the start itself asked for
        }
        main.findViewById(R.id.IB_MORE).performClick();
        settle();
        // The overflow menu is a popup window; its ListView adapter yields MenuItems, matched by
        // their title to the Settings string.
        ListView menu = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        String title = app.getString(R.string.menu_main_setting);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle()))) {
                menu.performItemClick(null, i, i);
            }
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySetting.class.getName(), next.getComponent().getClassName());
        // The controller is kept so a test can pause and resume the settings screen.
        controller = Robolectric.buildActivity(ActivitySetting.class, next).setup();
        settings = controller.get();
        settle();
        return settings;
    }

    private ActivitySetting.SettingsFragment fragment() {
        // The preferences fragment is hosted in the R.id.setting container.
        return (ActivitySetting.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.setting);
    }

    private Preference pref(String key) {
        Preference preference = fragment().findPreference(key);
        assertNotNull(key, preference);
        return preference;
    }

    private void click(String key) {
        pref(key).performClick();
        settle();
    }

    /** Back from settings, and the main screen it asks for. */
    private ActivityMain back() {
        settings.onBackPressed();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), intent.getComponent().getClassName());
        // Back is expected to restart main with NEW_TASK and CLEAR_TASK and finish settings; the
        // returned main is built from that intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(settings.isFinishing());
        return start(intent);
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * A depth-first search that returns the first view of the given type, checking the view itself
     * before its children, or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void button(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        settle();
    }

    private static String weekHeadOf(ActivityMain activity) {
        // The first cell of the current page's week header shows which weekday the grid starts on.
        ActivityMain.MainFragment page = (ActivityMain.MainFragment) activity.adapter.instantiateItem(activity.viewPager, activity.viewPager.getCurrentItem());
        return String.valueOf(((GridView) page.getView().findViewById(R.id.GV_WEEK)).getAdapter().getItem(0));
    }

    @Test
    public void monStartAndSubNameTakeEffectAndBackKeepsTheCalendar() {
        openSettings(true);
        assertEquals(1, settings.calendarId);
        // The holiday summary lists each year that has holiday rows, joined by a comma and space,
        // here this year and next.
        assertEquals(year + app.getString(R.string.str_year) + ", " + (year + 1) + app.getString(R.string.str_year),
                String.valueOf(pref("holiday").getSummary()));
        // Before mon_start is set, the week starts on Sunday.
        assertEquals("日", weekHeadOf(main));

        click("mon_start");
        assertTrue(prefs.getBoolean("mon_start", false));

        // The name is typed into the preference's own dialog and confirmed.
        click("calendar_name_sub");
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        EditText edit = nameDialog.findViewById(android.R.id.edit);
        // The name field starts with the default sub-calendar name.
        assertEquals(app.getString(R.string.str_default_name_sub), edit.getText().toString());
        edit.setText("仕事");
        button(nameDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("仕事", prefs.getString("calendar_name_sub", null));

        ActivityMain again = back();
        // Back returns to the calendar that was shown, and the week header now starts on Monday.
        assertEquals(1, again.calendarId);
        assertEquals("月", weekHeadOf(again));
        // The main screen's toast view is expected to show the sub calendar's new name.
        assertEquals("仕事", again.toastView.getText().toString());
    }

    @Test
    public void startupPinsTheCalendarAndTransparentCircleEditsTheList() {
        openSettings(false);
        Preference mainName = pref("calendar_name_main");
        // "4": only the sub calendar.
        click("calendar_startup");
        // List item 4 stores the value "4".
        latestAlert().getListView().performItemClick(null, 4, 4);
        settle();
        assertEquals("4", prefs.getString("calendar_startup", null));
        // Choosing "4" also sets both the app's and the widget's calendar id to 1.
        assertEquals(1, prefs.getInt("calendar_id", -1));
        assertEquals(1, prefs.getInt("widget_calendar_id", -1));
        assertFalse(mainName.isEnabled());
        assertFalse(pref("calendar_name_sub").isEnabled());

        click("transparent_circle");
        // Each click toggles circle 12 into or out of the list, so two clicks go from the
        // 11-circle default to 12 circles and back to 11.
        assertEquals("1,2,3,4,5,6,7,8,9,10,11,12", prefs.getString("circle_list", null));
        click("transparent_circle");
        assertEquals("1,2,3,4,5,6,7,8,9,10,11", prefs.getString("circle_list", null));

        // Back goes to the calendar the screen was opened on, without the switch.
        ActivityMain again = back();
        // Main is back on calendar 0, the one settings was opened on, and the switch is hidden.
        assertEquals(0, again.calendarId);
        assertEquals(View.GONE, again.findViewById(R.id.IB_SWITCH).getVisibility());
        // A later launcher start opens the pinned calendar.
        ActivityMain launched = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(1, launched.calendarId);
        assertEquals(View.GONE, launched.findViewById(R.id.IB_SWITCH).getVisibility());
    }

    private void chooseStartup(String value) {
        ((ListPreference) pref("calendar_startup")).setValue(value);
        settle();
    }

    @Test
    public void startupTwoLeavesTheIdsAndEnablesTheNamesAgain() {
        openSettings(false);
        // From the pinned "4" (ids 1, names disabled) to "2".
        chooseStartup("4");
        chooseStartup("2");
        // Moving from "4" to "2" leaves both ids at 1, as "4" set them.
        assertEquals(1, prefs.getInt("calendar_id", -1));
        assertEquals(1, prefs.getInt("widget_calendar_id", -1));
        assertTrue(pref("calendar_name_main").isEnabled());
        assertTrue(pref("calendar_name_sub").isEnabled());
    }

    @Test
    public void aboutShowsNameVersionAndDescriptionAndLinksOpenTheirPages() throws Exception {
        openSettings(false);
        // The About menu item shows a DialogFragment tagged DIALOG_ABOUT.
        shadowOf(settings).clickMenuItem(R.id.M_ABOUT);
        settle();
        DialogFragment about = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DIALOG_ABOUT");
        assertNotNull(about);
        Dialog dialog = about.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Encircle Calendar Neo (Neo)", ((TextView) dialog.findViewById(R.id.TV_NAME)).getText().toString());
        assertEquals("Ver 1.0", ((TextView) dialog.findViewById(R.id.TV_VER)).getText().toString());
        assertEquals("© " + year, ((TextView) dialog.findViewById(R.id.TV_COPYRIGHT)).getText().toString());
        String description;
        // The description is read from the app's assets and trimmed before it is compared with the
        // dialog text.
        try (InputStream in = app.getAssets().open("description.txt")) {
            description = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        assertFalse(description.isEmpty());
        assertEquals(description, ((TextView) dialog.findViewById(R.id.TV_DESCRIPTION)).getText().toString());
        dialog.cancel();
        settle();

        shadowOf(settings).clickMenuItem(R.id.M_DEVELOPER);
        settle();
        // The developer menu opens a list; its first item is expected to start an ACTION_VIEW
        // intent for a web page.
        latestAlert().getListView().performItemClick(null, 0, 0);
        settle();
        Intent developer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, developer.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=example_developer", developer.getDataString());

        // The follow and privacy items start their view intents at once, with no list in between.
        shadowOf(settings).clickMenuItem(R.id.M_FOLLOW);
        Intent follow = nextStarted();
        assertEquals(Intent.ACTION_VIEW, follow.getAction());
        assertEquals("https://twitter.com/example_user", follow.getDataString());

        shadowOf(settings).clickMenuItem(R.id.M_PRIVACY);
        Intent privacy = nextStarted();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(app.getString(R.string.url_privacy_policy), privacy.getDataString());
    }

    private SortCircleDialogFragment openSort() {
        click("circle_sort");
        SortCircleDialogFragment sort = (SortCircleDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DIALOG_CIRCLE_SORT");
        assertNotNull(sort);
        assertTrue(sort.getDialog().isShowing());
        return sort;
    }

    /** Long press on one row, then drag it right past that many rows and let go. */
    private static void drag(RecyclerView list, int from, int rows) {
        // The press starts at the row's center.
        View row = list.getChildAt(from);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding still for 1000 ms, longer than the long-press timeout, starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The finger moves right in quarter-row steps, rows * 4 + 2 of them. For rows = 2 that is
        // 10 steps, ending 2.5 row widths from the start, half a row past the target so the swap
        // is made.
        for (int step = 1; step <= rows * 4 + 2; step++) {
            long now = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x + step * row.getWidth() / 4f, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        long up = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x + (rows * 4 + 2) * row.getWidth() / 4f, y, 0));
        settle();
    }

    @Test
    public void draggingACircleStoresTheOrderThatTheCircleDialogShows() {
        openSettings(false);
        SortCircleDialogFragment sort = openSort();
        RecyclerView list = sort.getDialog().findViewById(R.id.RV_MAIN);
        // The sort list holds the 11 circles of the default order.
        assertEquals(11, list.getAdapter().getItemCount());
        drag(list, 0, 2);
        // Dragging circle 1 from the first slot past two rows gives the order 2,3,1 for the first
        // three.
        assertEquals("2,3,1,4,5,6,7,8,9,10,11", prefs.getString("circle_list", null));

        sort.getDialog().findViewById(R.id.IB_CLOSE).performClick();
        settle();
        assertFalse(sort.isAdded());

        // The day's circle dialog lists the circles in the stored order.
        ActivityMain again = back();
        ActivityMain.MainFragment page = (ActivityMain.MainFragment) again.adapter.instantiateItem(again.viewPager, again.viewPager.getCurrentItem());
        // Tapping the selected day opens the circle dialog tagged DIALOG_CIRCLE.
        page.mainGrid.performItemClick(null, page.selectedIndex, 0);
        settle();
        CircleDialogFragment circles = (CircleDialogFragment) again.getSupportFragmentManager().findFragmentByTag("DIALOG_CIRCLE");
        assertNotNull(circles);
        ViewPager pager = circles.getDialog().findViewById(R.id.VP_MAIN);
        GridView first = (GridView) pager.getChildAt(0);
        // The grid's items are circle numbers as strings, in the stored order.
        assertEquals("2", first.getAdapter().getItem(0));
        assertEquals("3", first.getAdapter().getItem(1));
        assertEquals("1", first.getAdapter().getItem(2));
    }

    private TextInputDialogFragment tapCircle(SortCircleDialogFragment sort, int position) {
        RecyclerView list = sort.getDialog().findViewById(R.id.RV_MAIN);
        list.getChildAt(position).performClick();
        settle();
        TextInputDialogFragment input = (TextInputDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DIALOG_NAME");
        assertNotNull(input);
        assertTrue(input.getDialog().isShowing());
        return input;
    }

    @Test
    public void renamingACircleStoresItAndRefusesAnEmptyName() {
        openSettings(false);
        SortCircleDialogFragment sort = openSort();
        // Array index 2 is the third circle, whose name is stored under the 1-based key
        // circle_name3.
        String defaultName = app.getResources().getStringArray(R.array.arr_circle_name)[2];

        TextInputDialogFragment input = tapCircle(sort, 2);
        assertEquals(defaultName, input.editText.getText().toString());
        // Text made only of spaces counts as empty. It gets a toast, the input stays open and
        // nothing is stored.
        input.editText.setText("   ");
        button(input.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.str_circle_name) + app.getString(R.string.msg_is_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(input.getDialog().isShowing());
        assertFalse(prefs.contains("circle_name3"));

        // The name is stored trimmed, and the input closes while the sort dialog stays open.
        input.editText.setText(" 会議 ");
        button(input.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("会議", prefs.getString("circle_name3", null));
        assertFalse(input.isAdded());
        assertTrue(sort.getDialog().isShowing());
    }

    @Test
    public void closingTheNameDialogAsksOnlyWhenTheTextChanged() {
        openSettings(false);
        SortCircleDialogFragment sort = openSort();

        // Unchanged: the cancel button closes it at once.
        TextInputDialogFragment input = tapCircle(sort, 0);
        Dialog inputDialog = input.getDialog();
        // With the text unchanged, cancel closes the input at once.
        button(inputDialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(inputDialog.isShowing());
        assertFalse(input.isAdded());

        // Changed: a confirmation comes first; its cancel keeps the input open.
        input = tapCircle(sort, 0);
        inputDialog = input.getDialog();
        input.editText.setText("x");
        button(inputDialog, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog confirm = latestAlert();
        assertEquals(app.getString(R.string.msg_close), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Cancelling the confirmation keeps the input open with its text.
        button(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(inputDialog.isShowing());
        // Its OK closes the input without storing the name.
        button(inputDialog, DialogInterface.BUTTON_NEGATIVE);
        button(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(inputDialog.isShowing());
        // Position 0 is circle 1, and the discarded edit leaves its name key absent.
        assertFalse(prefs.contains("circle_name1"));
    }

    @Test
    public void channelDefaultAppAndBatteryItemsOpenSystemSettings() {
        openSettings(false);
        click("channel_alert");
        Intent alert = nextStarted();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, alert.getAction());
        // Each channel item opens the system notification settings for its own channel id and this
        // package.
        assertEquals("alert", alert.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(app.getPackageName(), alert.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        click("channel_day");
        Intent day = nextStarted();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, day.getAction());
        assertEquals("day", day.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        click("default_app");
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, nextStarted().getAction());

        // Not exempt yet: the per-app request.
        Preference battery = pref("battery_optimizations");
        // Until the app is exempt from battery optimization, the summary asks the user to register
        // and an icon is shown.
        assertTrue(battery.getSummary().toString().endsWith(app.getString(R.string.str_please_register)));
        assertNotNull(battery.getIcon());
        click("battery_optimizations");
        Intent request = nextStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        // Exempt: the summary says so and the item opens the list.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Pausing and resuming makes the screen read the exemption again; the summary and icon
        // then change.
        controller.pause().resume();
        assertTrue(battery.getSummary().toString().endsWith(app.getString(R.string.str_registered)));
        assertNull(battery.getIcon());
        click("battery_optimizations");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void switchesShowAndHideTheItemsTheyGovern() {
        openSettings(false);
        assertTrue(pref("channel_alert").isVisible());
        click("show_alarm");
        assertFalse(pref("channel_alert").isVisible());

        // The date-changed category is hidden until show_notification_day is switched on.
        assertFalse(pref("category_date_changed").isVisible());
        click("show_notification_day");
        assertTrue(pref("category_date_changed").isVisible());

        assertTrue(pref("battery_optimizations").isVisible());
        click("use_alarm_clock");
        assertFalse(pref("battery_optimizations").isVisible());
    }

    @Test
    public void permissionAnswersOpenTheScreenOrSayWhatIsMissing() {
        openSettings(false);
        String[] accounts = {Manifest.permission.GET_ACCOUNTS};
        click("backup_restore");
        Intent ask = nextStarted();
        // Robolectric records the permission request as an intent that names the requested
        // permissions.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertEquals(Manifest.permission.GET_ACCOUNTS, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // The result is fed with request code 1. A denial shows the account-permission toast and
        // starts nothing.
        fragment().onRequestPermissionsResult(1, accounts, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.msg_error_permission_account), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());
        fragment().onRequestPermissionsResult(1, accounts, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted, the backup and restore screen is started.
        assertEquals(ActivityBackupRestore.class.getName(), nextStarted().getComponent().getClassName());
    }
}
