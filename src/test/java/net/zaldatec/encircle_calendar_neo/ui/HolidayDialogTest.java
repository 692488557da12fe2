/*
 * Robolectric tests for loading holidays into T_HOLIDAY from a local HTTP server started through
 * GoogleApiServer, whose url is written to the api_root_url preference. On first start with an
 * empty table the main screen shows a progress dialog while the IO executor fetches, then fills
 * the table and the grid marks the days; with the server stopped it reports an error and still
 * opens the grid. From Settings, a HolidayDialog lists stored rows grouped by year, and its update
 * button re-fetches after a confirm, keeping the old rows when the fetch fails. holdIo and settle
 * pace the IO executor and the main looper so each check runs at a known point.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.listeners.DayAdapter;
import app.model.HolidayEntry;
import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;
import net.zaldatec.encircle_calendar_neo.R;
import standin.GoogleApiServer;

/**
 * Holidays: loaded from the Calendar API stand-in on first start and from Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class HolidayDialogTest {

    /**
     * Fresh folder per test for the server's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private HttpServer server;
    /**
     * Current year in the default zone; stored and expected rows are placed relative to it.
     */
    private int thisYear;

    @Before
    public void setUp() throws IOException {
        // Cleared so each test opens a new database helper; tearDown closes it.
        CalendarDatabaseHelper.instance = null;
        context = RuntimeEnvironment.getApplication();
        thisYear = Calendar.getInstance().get(Calendar.YEAR);
        server = GoogleApiServer.start(0, folder.newFolder());
        // commit writes synchronously, so the url is set before the main screen starts fetching.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("api_root_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Closes the test's database before the reference is cleared.
        if (CalendarDatabaseHelper.instance != null) {
            CalendarDatabaseHelper.instance.close();
        }
        CalendarDatabaseHelper.instance = null;
    }

    @Test
    public void firstStartLoadsHolidaysAndTheGridShowsThem() throws Exception {
        // Blocks the IO executor so the fetch queued by launchMain cannot run yet.
        CountDownLatch gate = holdIo();
        ActivityMain activity;
        try {
            // Launched inside try so the gate opens even when the assertion fails, leaving no IO
            // thread waiting.
            activity = launchMain();
            // The fetch waits behind the gate: the progress dialog is up, the grid not yet.
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_PROGRESS_WAIT"));
        } finally {
            gate.countDown();
        }
        // Lets the fetch run and its results reach the main thread.
        settle();

        assertEquals(context.getString(R.string.msg_holiday_successful), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_PROGRESS_WAIT"));
        assertEquals("元日", title(thisYear, 1, 1));
        assertEquals("元日", title(thisYear + 1, 1, 1));
        // Next year's equinox must be 20 or 21 March.
        LocalDate equinox = find(thisYear + 1, "春分の日");
        assertEquals(3, equinox.getMonthValue());
        assertTrue(equinox.getDayOfMonth() == 20 || equinox.getDayOfMonth() == 21);
        // A substitute holiday may fall in either year, so next year is checked when this year has
        // none.
        LocalDate substitute = find(thisYear, "振替休日");
        if (substitute == null) {
            substitute = find(thisYear + 1, "振替休日");
        }
        assertNotNull(substitute);

        for (LocalDate day : new LocalDate[]{LocalDate.of(thisYear + 1, 1, 1), equinox, substitute}) {
            // Shows the month of the holiday with that day selected.
            activity.showMonth(day, false);
            settle();
            // instantiateItem returns the page fragment already created for the current item.
            ActivityMain.MainFragment page = (ActivityMain.MainFragment) activity.adapter.instantiateItem(activity.viewPager, activity.viewPager.getCurrentItem());
            // The day's stored title must appear in the page's info text.
            assertTrue(page.infoView.getText().toString(), page.infoView.getText().toString().contains(title(day.getYear(), day.getMonthValue(), day.getDayOfMonth())));
            DayAdapter days = page.dayAdapter;
            TextView cell = days.getView(page.selectedIndex, null, page.mainGrid).findViewById(R.id.TV_DAY);
            assertEquals(String.valueOf(day.getDayOfMonth()), cell.getText().toString());
            // Holidays use the Sunday text color.
            assertEquals(days.sundayColor, cell.getCurrentTextColor());
        }
    }

    @Test
    public void firstStartWithoutServerSaysSoAndStillOpensTheGrid() throws Exception {
        // Stopped before launch, so the first-start fetch fails.
        server.stop(0);
        ActivityMain activity = launchMain();
        settle();

        assertEquals(context.getString(R.string.msg_holiday_error), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_PROGRESS_WAIT"));
        assertNotNull(activity.viewPager);
        assertNotNull(activity.findViewById(R.id.VP_MAIN));
        // A failed fetch stores nothing.
        assertEquals(0, count("SELECT * FROM T_HOLIDAY"));
    }

    @Test
    public void settingsListsHolidaysByYearAndUpdateReloadsThem() throws Exception {
        // One row in each of three years, including an old title the update must replace.
        store(thisYear, 6, 1, "古い祝日");
        store(thisYear + 1, 1, 1, "元日");
        store(thisYear + 2, 1, 1, "元日");
        HolidayDialog dialog = openHolidayDialog();

        List<HolidayEntry> before = entries(dialog);
        // Three rows plus one header per year, each header placed before its rows.
        assertEquals(6, before.size());
        assertEquals(thisYear + "年", text(dialog, 0, R.id.TV_HEADER));
        assertEquals("古い祝日", text(dialog, 1, R.id.TV_TITLE));
        // Only the first 11 characters, the formatted date, are compared.
        assertEquals(String.format("%d年06月01日", thisYear), text(dialog, 1, R.id.TV_DAY).substring(0, 11));
        // The entry at index 2 is next year's header, recognizable by day 0.
        assertEquals(0, before.get(2).day);
        assertEquals(thisYear + 1, before.get(2).year);

        // Update, then the confirm's OK: the list is loaded again from the server.
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // The neutral button asks to update; a confirm dialog appears first.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(context.getString(R.string.msg_holiday_successful), ShadowToast.getTextOfLatestToast());
        List<String> names = new ArrayList<>();
        for (HolidayEntry entry : entries(dialog)) {
            names.add(entry.year + "/" + entry.month + "/" + entry.day + " " + entry.name);
        }
        assertTrue(names.toString(), names.contains(thisYear + "/1/1 元日"));
        assertTrue(names.toString(), names.contains((thisYear + 1) + "/1/1 元日"));
        assertTrue(names.toString(), names.contains((thisYear + 2) + "/1/1 元日"));
        // This year's old title is gone after the update.
        assertFalse(names.toString(), names.toString().contains("古い祝日"));
        assertTrue(names.size() > 30);
        // One entry per stored row from this year on, plus three year headers.
        assertEquals(count("SELECT * FROM T_HOLIDAY WHERE year >= " + thisYear) + 3, names.size());
    }

    @Test
    public void failedUpdateKeepsTheStoredHolidays() throws Exception {
        store(thisYear, 6, 1, "古い祝日");
        store(thisYear + 1, 1, 1, "元日");
        HolidayDialog dialog = openHolidayDialog();
        // Two rows and two headers.
        assertEquals(4, entries(dialog).size());

        // Stopped before the update, so the fetch fails.
        server.stop(0);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(context.getString(R.string.msg_holiday_error), ShadowToast.getTextOfLatestToast());
        // The list and the stored rows stay as they were.
        assertEquals(4, entries(dialog).size());
        assertEquals("古い祝日", title(thisYear, 6, 1));
        assertEquals(2, count("SELECT * FROM T_HOLIDAY"));
    }

    private ActivityMain launchMain() {
        // The package's launch intent must name ActivityMain, as the manifest's launcher entry.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launcher);
        assertEquals(ActivityMain.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();
    }

    private HolidayDialog openHolidayDialog() throws InterruptedException {
        // As the user does: the main screen's menu, then Settings.
        ActivityMain main = launchMain();
        settle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.IB_MORE).performClick();
        settle();
        // The popup's content view is the menu list itself.
        ListView menu = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        String title = context.getString(R.string.menu_main_setting);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) menu.getAdapter().getItem(i)).getTitle()))) {
                // Every item whose title matches is clicked; no row view is passed.
                menu.performItemClick(null, i, i);
            }
        }
        // The started activity is only recorded, so ActivitySetting is built from its intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySetting.class.getName(), next.getComponent().getClassName());
        ActivitySetting activity = Robolectric.buildActivity(ActivitySetting.class, next).setup().get();
        settle();
        ActivitySetting.SettingsFragment settings = null;
        // The last SettingsFragment found among the activity's fragments is used.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ActivitySetting.SettingsFragment) {
                settings = (ActivitySetting.SettingsFragment) fragment;
            }
        }
        assertNotNull(settings);
        settings.findPreference("holiday").performClick();
        settle();
        // The dialog is added to the settings fragment's parent manager under DIALOG_HOLIDAY.
        FragmentManager fm = settings.getParentFragmentManager();
        HolidayDialog dialog = (HolidayDialog) fm.findFragmentByTag("DIALOG_HOLIDAY");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    private static List<HolidayEntry> entries(HolidayDialog dialog) {
        ListAdapter adapter = dialog.listView.getAdapter();
        List<HolidayEntry> list = new ArrayList<>();
        // A missing adapter yields an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            list.add((HolidayEntry) adapter.getItem(i));
        }
        return list;
    }

    private static String text(HolidayDialog dialog, int position, int id) {
        // Builds the row fresh and reads the TextView with the given id.
        return ((TextView) dialog.listView.getAdapter().getView(position, null, dialog.listView).findViewById(id)).getText().toString();
    }

    // Holds the IO executor until the returned latch is counted down.
    private static CountDownLatch holdIo() {
        CountDownLatch gate = new CountDownLatch(1);
        // A task on the IO executor that waits on the latch, so work queued after it waits too.
        TaskExecutors.getInstance().ioExecutor.execute(() -> {
            try {
                // Waits at most 30 seconds, so a gate never opened cannot block forever;
                // interruption ends the wait.
                gate.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        return gate;
    }

    // Lets the IO executor and the main looper run until both are idle.
    private static void settle() throws InterruptedException {
        // Eight rounds cover IO work that posts to the main thread, which may queue more IO work
        // in turn.
        for (int i = 0; i < 8; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // A marker task; once it runs, everything queued before it on the IO executor has run.
            TaskExecutors.getInstance().ioExecutor.execute(done::countDown);
            // Fails the test if the IO executor does not reach the marker within 30 seconds.
            assertTrue(done.await(30, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SQLiteDatabase db() {
        // The helper singleton's database, opened writable on each call.
        return CalendarDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    private void store(int year, int month, int day, String title) {
        ContentValues values = new ContentValues();
        values.put("year", year);
        values.put("month", month);
        values.put("day", day);
        values.put("title", title);
        // insertOrThrow turns a failed insert into an exception instead of a -1 result.
        db().insertOrThrow("T_HOLIDAY", null, values);
    }

    private String title(int year, int month, int day) {
        try (Cursor c = db().rawQuery("SELECT title FROM T_HOLIDAY WHERE year = ? AND month = ? AND day = ?",
                new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(day)})) {
            // First matching title, or null when the day has none.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private LocalDate find(int year, String title) {
        try (Cursor c = db().rawQuery("SELECT month, day FROM T_HOLIDAY WHERE year = ? AND title = ? ORDER BY month, day",
                new String[]{String.valueOf(year), title})) {
            // Earliest date with that title in the year, or null when none is stored.
            return c.moveToFirst() ? LocalDate.of(year, c.getInt(0), c.getInt(1)) : null;
        }
    }

    private int count(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            // Number of rows the query returns.
            return c.getCount();
        }
    }
}
