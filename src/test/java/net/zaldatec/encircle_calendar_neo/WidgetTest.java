/*
 * Places the app's widgets on Robolectric's AppWidgetManager as a home screen would, draws their
 * RemoteViews, taps them and checks what they show. setUp clears the shared database helper and
 * executors and seeds two holidays: a weekday of this month and New Year of next year. It also
 * writes four circles on the main calendar 0 and the sub calendar 1, for today and next month.
 * Button taps start ServiceMain, which runServiceMain runs by hand. list binds ServiceAdapterDay
 * and fills the ListView from its factory. settle waits for the IO executor and then idles the
 * main looper, so work posted back from background jobs is handled before checks.
 */
package net.zaldatec.encircle_calendar_neo;

import static net.zaldatec.encircle_calendar_neo.service.ServiceMainTest.holiday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.android.internal.widget.IRemoteViewsFactory;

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
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.almanac.AlmanacCalculator;
import app.almanac.ScheduleUtils;
import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;
import net.zaldatec.encircle_calendar_neo.service.ServiceAdapterDay;
import net.zaldatec.encircle_calendar_neo.service.ServiceMain;
import net.zaldatec.encircle_calendar_neo.ui.ActivityCircle;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;
import net.zaldatec.encircle_calendar_neo.ui.CircleDialogFragment;

/** The widgets placed on a home screen (Robolectric's AppWidgetManager), drawn, tapped. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final String PKG = "net.zaldatec.encircle_calendar_neo.";

    private Application app;
    private ShadowAppWidgetManager widgets;
    /**
     * Every expectation is relative to the real current date, so these two fields fix which months
     * the tests look at.
     */
    private final LocalDate today = LocalDate.now();
    private final LocalDate next = today.plusMonths(1);
    /** A weekday of this month other than today, made a holiday. */
    private LocalDate holiday;
    private Intent adapterIntent;
    private IRemoteViewsFactory factory;

    @Before
    public void setUp() {
        CalendarDatabaseHelper.instance = null;
        // Clearing the executor singleton gives each test its own executors, so no queued job from
        // an earlier test runs here.
        TaskExecutors.instance = null;
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A home screen builds each update's views into its host view.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        SQLiteDatabase db = CalendarDatabaseHelper.getInstance(app).getWritableDatabase();
        holiday = today.withDayOfMonth(1);
        // Starting from the 1st, this steps past today and past Saturday and Sunday (getValue 6
        // and 7). The holiday therefore falls on a weekday, and its Sunday colour can only come
        // from being a holiday. Example: the 1st is a Saturday and today is the 3rd, a Monday; the
        // 1st, 2nd and 3rd are skipped and the 4th is chosen.
        while (holiday.equals(today) || holiday.getDayOfWeek().getValue() > 5) {
            holiday = holiday.plusDays(1);
        }
        // Holidays of this year and next are there, so nothing is fetched.
        holiday(db, holiday, "テストの日");
        holiday(db, LocalDate.of(today.getYear() + 1, 1, 1), "元日");
        // Main calendar today: circle 3 at 10:30. Sub calendar today: circle 7 with no time (hour
        // -1). Next month: day 5 on main with circle 2, and day 9 on sub with circle 11.
        circle(db, 0, today, 3, "会議", 10, 30);
        circle(db, 1, today, 7, "歯医者", -1, 0);
        circle(db, 0, next.withDayOfMonth(5), 2, "旅行", -1, 0);
        circle(db, 1, next.withDayOfMonth(9), 11, "納期", -1, 0);
    }

    @After
    public void tearDown() throws RemoteException {
        // As a host unbinding the list: the service drops its factory (kept per intent).
        if (factory != null) {
            // The intent passed is the one that was bound, so the service can find the factory
            // made for it.
            factory.onDestroy(adapterIntent);
        }
        CalendarDatabaseHelper.getInstance(app).close();
        CalendarDatabaseHelper.instance = null;
    }

    private static void circle(SQLiteDatabase db, int cal, LocalDate d, int circle, String memo, int hour, int minute) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", cal);
        v.put("year", d.getYear());
        v.put("month", d.getMonthValue());
        v.put("day", d.getDayOfMonth());
        v.put("circle", circle);
        v.put("memo", memo);
        v.put("hour", hour);
        v.put("minute", minute);
        v.put("alert", 0);
        db.insert("T_CIRCLE", null, v);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the IO executor finish what is queued, then the main looper. */
    private static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued on the same IO executor as the pending jobs. The test waits at
        // most 30 seconds for it, then idles the main looper so results they posted run.
        TaskExecutors.getInstance().ioExecutor.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        idle();
    }

    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = widgets.createWidget(provider, layout);
        // Idling lets work that the provider's onUpdate posted to the main looper finish before
        // the widget's views are read.
        idle();
        return id;
    }

    private String text(int widget, int viewId) {
        return ((TextView) widgets.getViewFor(widget).findViewById(viewId)).getText().toString();
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private void tap(int widget, int viewId) {
        // performClick returns false when the view has no click handler, so the assert also
        // catches a button without a pending intent.
        assertTrue(widgets.getViewFor(widget).findViewById(viewId).performClick());
        idle();
    }

    /** Handles the foreground-service start a widget button made, as Android runs ServiceMain. */
    private void runServiceMain(String action) {
        Intent started = shadowOf(app).getNextStartedService();
        // A null here means the tap started no service.
        assertNotNull(started);
        assertEquals(ServiceMain.class.getName(), started.getComponent().getClassName());
        assertEquals(PKG + action, started.getAction());
        // handleIntent runs ServiceMain's work on the test thread, and idle then runs whatever it
        // posted to the main looper.
        Robolectric.buildIntentService(ServiceMain.class, started).create().handleIntent();
        idle();
    }

    /**
     * The host's side of the list: binds the service that a freshly drawn ListView names, reloads
     * the factory (as on the first bind or after notifyAppWidgetViewDataChanged) and shows its
     * rows in that ListView.
     */
    private ListView list(int widget) throws RemoteException {
        ListView list = widgets.getViewFor(widget).findViewById(R.id.LV_MAIN);
        // Only a freshly drawn ListView still holds a RemoteViewsAdapter. After list() swaps in a
        // BaseAdapter, a second call on the same view reuses the factory kept in the field.
        if (list.getAdapter() instanceof RemoteViewsAdapter) {
            adapterIntent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
            assertEquals(ServiceAdapterDay.class.getName(), adapterIntent.getComponent().getClassName());
            ServiceAdapterDay service = Robolectric.buildService(ServiceAdapterDay.class, adapterIntent).create().get();
            factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(adapterIntent));
        }
        // The local copy is what the anonymous adapter below captures.
        IRemoteViewsFactory factory = this.factory;
        factory.onDataSetChanged();
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                try {
                    return factory.getCount();
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                try {
                    // Each row is the factory's RemoteViews applied into the list, just as the
                    // host builds it.
                    return factory.getViewAt(position).apply(parent.getContext(), parent);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // 480 by 8000 pixels is tall enough for every day of a month to be laid out as a child.
        // That makes getChildAt(day - 1) find each day's row, whereas a shorter list would only
        // create the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return list;
    }

    private static String rowText(ListView list, int day, int viewId) {
        // The list holds one row per day from day 1, so the row index is day - 1.
        return ((TextView) list.getChildAt(day - 1).findViewById(viewId)).getText().toString();
    }

    private static int circleOf(View parent, int viewId) {
        ImageView image = parent.findViewById(viewId);
        // getCreatedFromResId returns the drawable's resource id, so circles are compared as
        // R.drawable.ic_circle_NN, and 0 means no image.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static int background(View view) {
        // Backgrounds are read as ColorDrawable colours, and 0 stands for no background.
        return view.getBackground() == null ? 0 : ((ColorDrawable) view.getBackground()).getColor();
    }

    private int color(int res) {
        return ContextCompat.getColor(app, res);
    }

    private void assertMonth(ListView list, LocalDate month, String todayMemo) {
        // The row count must equal the month's length, for example 30 rows for April, and each
        // row's day text must be its number.
        assertEquals(month.lengthOfMonth(), list.getChildCount());
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            assertEquals(String.valueOf(day), rowText(list, day, R.id.TV_DAY));
        }
        if (todayMemo != null) {
            assertEquals(todayMemo, rowText(list, today.getDayOfMonth(), R.id.TV_MEMO));
        }
    }

    private void assertHeader(int widget, LocalDate month) {
        assertEquals(String.valueOf(month.getYear()), text(widget, R.id.TV_YEAR));
        // The header shows the year both as a number and as the era name from
        // ScheduleUtils.getEraName for that year and month.
        assertEquals(ScheduleUtils.getEraName(app, month.getYear(), month.getMonthValue()), text(widget, R.id.TV_YEAR_JP));
        assertEquals(String.valueOf(month.getMonthValue()), text(widget, R.id.TV_MONTH));
    }

    @Test
    public void listWidgetShowsTheMonthAndItsButtonsChangeIt() throws Exception {
        // The widget starts on the sub calendar 1, where today's memo has no time; the switch
        // later moves it to 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("widget_calendar_id", 1).commit();
        int widget = place(WidgetList.class, R.layout.widget_list);
        assertHeader(widget, today);

        ListView list = list(widget);
        assertMonth(list, today, "歯医者");
        View todayRow = list.getChildAt(today.getDayOfMonth() - 1);
        assertEquals(R.drawable.ic_circle_07, circleOf(todayRow, R.id.IV_CIRCLE));
        assertEquals(color(R.color.colorToday), background(todayRow.findViewById(R.id.TV_DAY)));
        assertEquals(color(R.color.colorToday), background(todayRow.findViewById(R.id.TV_MEMO)));
        String[] week = app.getResources().getStringArray(R.array.arr_week);
        // getValue runs from Monday 1 to Sunday 7, and % 7 maps Sunday to 0, so arr_week is
        // indexed starting from Sunday.
        assertEquals(week[today.getDayOfWeek().getValue() % 7], rowText(list, today.getDayOfMonth(), R.id.TV_WEEK));
        View holidayRow = list.getChildAt(holiday.getDayOfMonth() - 1);
        // The holiday row's day is drawn in the Sunday colour with no background, and its memo is
        // empty because no circle is stored there.
        assertEquals(color(R.color.colorDaySunday), ((TextView) holidayRow.findViewById(R.id.TV_DAY)).getCurrentTextColor());
        assertEquals(0, background(holidayRow.findViewById(R.id.TV_DAY)));
        assertEquals("", rowText(list, holiday.getDayOfMonth(), R.id.TV_MEMO));

        // switch: the main calendar
        assertEquals(R.drawable.ic_switch1, circleOf(widgets.getViewFor(widget), R.id.IB_SWITCH));
        tap(widget, R.id.IB_SWITCH);
        runServiceMain("ACTION_WIDGET_SWITCH");
        assertEquals(R.drawable.ic_switch0, circleOf(widgets.getViewFor(widget), R.id.IB_SWITCH));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("widget_calendar_id", -1));
        list = list(widget);
        // On the main calendar today's memo is the time, a line break, then the memo, because that
        // circle has 10:30 set.
        assertMonth(list, today, "10:30\n会議");
        assertEquals(R.drawable.ic_circle_03, circleOf(list.getChildAt(today.getDayOfMonth() - 1), R.id.IV_CIRCLE));

        // next, next, prev: the following month
        tap(widget, R.id.IB_NEXT);
        runServiceMain("ACTION_WIDGET_NEXT");
        assertHeader(widget, next);
        tap(widget, R.id.IB_NEXT);
        runServiceMain("ACTION_WIDGET_NEXT");
        assertHeader(widget, today.plusMonths(2));
        tap(widget, R.id.IB_PREV);
        runServiceMain("ACTION_WIDGET_PREV");
        assertHeader(widget, next);
        list = list(widget);
        assertMonth(list, next, null);
        // Day 5 of next month is row index 4, with the main calendar's circle 2 and its memo.
        assertEquals("旅行", rowText(list, 5, R.id.TV_MEMO));
        assertEquals(R.drawable.ic_circle_02, circleOf(list.getChildAt(4), R.id.IV_CIRCLE));

        // the title: back to this month
        tap(widget, R.id.LL_TITLE);
        runServiceMain("ACTION_WIDGET_TODAY");
        assertHeader(widget, today);
        assertMonth(list(widget), today, "10:30\n会議");
    }

    /** The 1-based cell of a month's day in the 6x7 grid. */
    private static int cellOf(LocalDate date, boolean monStart) {
        // first is the weekday of the 1st, from 1 for Monday to 7 for Sunday. With a Monday start
        // it is already the cell. With a Sunday start, first % 7 + 1 maps Sunday to 1 and Monday
        // to 2. Example: with a Sunday start and the 1st on a Wednesday (3), the 1st is in cell 4
        // and the 10th in cell 13.
        int first = date.withDayOfMonth(1).getDayOfWeek().getValue();
        return (monStart ? first : first % 7 + 1) + date.getDayOfMonth() - 1;
    }

    /** The month's days in their cells, blanks around them, and a circle only on circleDay. */
    private void assertGrid(int widget, LocalDate month, boolean monStart, int circleDay, int circle) {
        View root = widgets.getViewFor(widget);
        assertHeader(widget, month);
        int first = cellOf(month.withDayOfMonth(1), monStart);
        // The grid has 42 cells, 6 rows of 7. Cells before the 1st or after the last day must be
        // blank. The circle image must be visible only on circleDay and INVISIBLE in every other
        // cell.
        for (int cell = 1; cell <= 42; cell++) {
            int day = cell - first + 1;
            boolean inMonth = day >= 1 && day <= month.lengthOfMonth();
            assertEquals("cell " + cell, inMonth ? String.valueOf(day) : "", text(widget, id("TV_DAY" + cell)));
            int circleId = id("IV_CIRCLE" + cell);
            assertEquals("cell " + cell, day == circleDay ? View.VISIBLE : View.INVISIBLE, root.findViewById(circleId).getVisibility());
            if (day == circleDay) {
                assertEquals(circle, circleOf(root, circleId));
            }
        }
    }

    private Intent tapApp(int widget) {
        // B_APP must start ActivityMain with the boolean extra widget set to true.
        tap(widget, R.id.B_APP);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("widget", false));
        return main;
    }

    private ScheduledAlarm midnightAlarm() {
        // Searches every scheduled alarm for the one whose saved intent carries
        // ACTION_ALARM_DATE_CHANGED, and returns null if none does.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ((PKG + "ACTION_ALARM_DATE_CHANGED").equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void miniWidgetsShowTheirMonthAndOpenTheMainScreenOnIt() throws Exception {
        // No such alarm exists before any widget is placed, so the one found afterwards comes from
        // a provider's onEnabled.
        assertNull(midnightAlarm());
        int mainCurrent = place(WidgetMiniMainCurrentMonth.class, R.layout.widget_mini);
        int mainNext = place(WidgetMiniMainNextMonth.class, R.layout.widget_mini);
        int subCurrent = place(WidgetMiniSubCurrentMonth.class, R.layout.widget_mini);
        int subNext = place(WidgetMiniSubNextMonth.class, R.layout.widget_mini);
        // A placed widget needs the midnight redraw.
        assertNotNull(midnightAlarm());

        // mon_start is unset here, so every grid is checked with a Sunday start, each on its own
        // calendar's circle day.
        assertGrid(mainCurrent, today, false, today.getDayOfMonth(), R.drawable.ic_circle_03);
        assertGrid(subCurrent, today, false, today.getDayOfMonth(), R.drawable.ic_circle_07);
        assertGrid(mainNext, next, false, 5, R.drawable.ic_circle_02);
        assertGrid(subNext, next, false, 9, R.drawable.ic_circle_11);

        View grid = widgets.getViewFor(mainCurrent);
        assertEquals(color(R.color.colorToday), background(grid.findViewById(id("TV_DAY" + cellOf(today, false)))));
        TextView holidayCell = grid.findViewById(id("TV_DAY" + cellOf(holiday, false)));
        assertEquals(color(R.color.colorDaySunday), holidayCell.getCurrentTextColor());
        // With a Sunday start the first weekday header is the Sunday label.
        assertEquals("日", text(mainCurrent, R.id.TV_WEEK1));
        // The status line starts with the formatted date, two spaces and rokuyo for today; only
        // the start is compared.
        String status = ScheduleUtils.formatDate(app, today.getYear(), today.getMonthValue(), today.getDayOfMonth())
                + "  " + AlmanacCalculator.rokuyo(today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        assertTrue(text(mainCurrent, R.id.TV_INFO).startsWith(status));
        assertEquals("10:30\n会議", text(mainCurrent, R.id.TV_MEMO));
        assertTrue(text(subCurrent, R.id.TV_INFO).startsWith(status));
        assertEquals("歯医者", text(subCurrent, R.id.TV_MEMO));
        // Next-month widgets have no status line or memo.
        assertEquals("", text(mainNext, R.id.TV_INFO));
        assertEquals("", text(subNext, R.id.TV_MEMO));

        // Each entry holds the widget id, the expected calendar_id, and 1 if current_month must be
        // true. The default given to getBooleanExtra is the opposite of the expected value, so a
        // missing extra fails.
        int[][] expected = {{mainCurrent, 0, 1}, {mainNext, 0, 0}, {subCurrent, 1, 1}};
        for (int[] widget : expected) {
            Intent main = tapApp(widget[0]);
            assertEquals(widget[1], main.getIntExtra("calendar_id", -1));
            assertEquals(widget[2] == 1, main.getBooleanExtra("current_month", widget[2] != 1));
        }
        // The sub next-month widget opens the main screen on the sub calendar, next month.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, tapApp(subNext)).setup();
        ActivityMain activity = controller.get();
        CountDownLatch loaded = new CountDownLatch(1);
        // The latch task waits for the activity's queued IO loads before the pager and header are
        // read.
        TaskExecutors.getInstance().ioExecutor.execute(loaded::countDown);
        assertTrue(loaded.await(30, TimeUnit.SECONDS));
        idle();
        assertEquals(1, activity.calendarId);
        // The pager counts months from January 1900: item + 1 = (year - 1900) * 12 + month.
        // Example: March 2026 gives 126 * 12 + 3 = 1515, so item 1514.
        assertEquals((next.getYear() - 1900) * 12 + next.getMonthValue(), activity.viewPager.getCurrentItem() + 1);
        assertEquals(String.valueOf(next.getMonthValue()), ((TextView) activity.findViewById(R.id.TV_MONTH)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void mondayStartMovesTheMiniGrid() {
        // With mon_start true, the grid's first column and first header become Monday.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mon_start", true).commit();
        int widget = place(WidgetMiniMainCurrentMonth.class, R.layout.widget_mini);
        assertGrid(widget, today, true, today.getDayOfMonth(), R.drawable.ic_circle_03);
        assertEquals("月", text(widget, R.id.TV_WEEK1));
        assertEquals("日", text(widget, R.id.TV_WEEK7));
        View grid = widgets.getViewFor(widget);
        // With a Monday start, TV_WEEK7 is Sunday and TV_WEEK6 is Saturday, each with its own
        // colour, while TV_WEEK1 keeps the plain week colour.
        assertEquals(color(R.color.colorWeekSunday), background(grid.findViewById(R.id.TV_WEEK7)));
        assertEquals(color(R.color.colorWeekSaturday), background(grid.findViewById(R.id.TV_WEEK6)));
        assertEquals(color(R.color.colorWeek), background(grid.findViewById(R.id.TV_WEEK1)));
        assertEquals(color(R.color.colorToday), background(grid.findViewById(id("TV_DAY" + cellOf(today, true)))));
    }

    /** Lets DelayedHandlerThread's wait end and its message run on the main thread. */
    private void waitForTapWindow(int day) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, idling the main looper each time so the delayed
        // message can run and reset the day's count. The assert fails if the count never returns
        // to 0.
        for (int i = 0; i < 100 && MyApplication.instance.launchCounts.get(day, 0) != 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(0, MyApplication.instance.launchCounts.get(day, 0));
    }

    private void tapRow(ListView list, int day) {
        // The row's position and id are both day - 1.
        assertTrue(list.performItemClick(list.getChildAt(day - 1), day - 1, day - 1));
        idle();
    }

    @Test
    public void doubleTapOnADayOpensItsEditorAndOneTapDoesNot() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("widget_calendar_id", 1).commit();
        int widget = place(WidgetList.class, R.layout.widget_list);
        ListView list = list(widget);
        int day = today.getDayOfMonth();

        // Single taps, each alone in its wait, open nothing.
        tapRow(list, day);
        // One tap leaves the count at 1 and starts the wait; after it, the count is back to 0 and
        // nothing has opened.
        assertEquals(1, MyApplication.instance.launchCounts.get(day, 0));
        waitForTapWindow(day);
        tapRow(list, day);
        waitForTapWindow(day);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Two taps before the wait ends leave the count at 2, so the delayed message opens
        // ActivityCircle with the calendar and date as extras.
        tapRow(list, day);
        tapRow(list, day);
        waitForTapWindow(day);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertNotNull(edit);
        assertEquals(ActivityCircle.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("calendar_id", -1));
        assertEquals(today.getYear(), edit.getIntExtra("year", 0));
        assertEquals(today.getMonthValue(), edit.getIntExtra("month", 0));
        assertEquals(day, edit.getIntExtra("day", 0));

        ActivityCircle circle = Robolectric.buildActivity(ActivityCircle.class, edit).setup().get();
        idle();
        assertEquals("歯医者", circle.memoEdit.getText().toString());
        // Tapping a circle there saves the day and closes; the list row shows it.
        circle.memoEdit.setText("抜歯");
        GridView shown = (GridView) ((ViewPager) circle.findViewById(R.id.VP_MAIN)).getChildAt(0);
        // The first page's first circle is "6". Clicking it saves circle 6 with the new memo and
        // finishes the activity.
        assertEquals("6", shown.getItemAtPosition(0));
        shown.performItemClick(null, 0, 0);
        idle();
        assertTrue(circle.isFinishing());
        list = list(widget);
        // The list is reloaded from the factory, so the row must show the saved memo and
        // ic_circle_06.
        assertEquals("抜歯", rowText(list, day, R.id.TV_MEMO));
        assertEquals(R.drawable.ic_circle_06, circleOf(list.getChildAt(day - 1), R.id.IV_CIRCLE));
    }

    @Test
    public void savingACircleRedrawsThePlacedWidgets() throws Exception {
        int list = place(WidgetList.class, R.layout.widget_list);
        int mainCurrent = place(WidgetMiniMainCurrentMonth.class, R.layout.widget_mini);
        int subCurrent = place(WidgetMiniSubCurrentMonth.class, R.layout.widget_mini);
        // The holiday has no circle on any calendar, so its memo starts empty.
        int d = holiday.getDayOfMonth();
        assertEquals("", rowText(list(list), d, R.id.TV_MEMO));

        // The main screen from the launcher: a tap selects the day, a second opens the circle dialog.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, launcher).setup();
        ActivityMain main = controller.get();
        // settle lets the main screen's first background load finish before its grid is tapped.
        settle();
        int cell = cellOf(holiday, false);
        // instantiateItem returns the fragment already made for the current page, so its grid is
        // the one on screen.
        ActivityMain.MainFragment page = (ActivityMain.MainFragment) main.adapter.instantiateItem(main.viewPager, main.viewPager.getCurrentItem());
        // Grid positions are 0-based, so cell - 1 is the holiday's day in a Sunday-start grid.
        page.mainGrid.performItemClick(null, cell - 1, 0);
        page.mainGrid.performItemClick(null, cell - 1, 0);
        idle();
        CircleDialogFragment dialog = (CircleDialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG_CIRCLE");
        dialog.memoEdit.setText("新規");
        ((GridView) ((ViewPager) dialog.getDialog().findViewById(R.id.VP_MAIN)).getChildAt(0)).performItemClick(null, 4, 0);
        // settle waits for the save and the widget redraw it triggers.
        settle();

        View grid = widgets.getViewFor(mainCurrent);
        assertEquals(View.VISIBLE, grid.findViewById(id("IV_CIRCLE" + cell)).getVisibility());
        assertEquals(R.drawable.ic_circle_05, circleOf(grid, id("IV_CIRCLE" + cell)));
        // The save went to the calendar the launcher opened, so the sub widget's cell stays
        // hidden.
        assertEquals(View.INVISIBLE, widgets.getViewFor(subCurrent).findViewById(id("IV_CIRCLE" + cell)).getVisibility());
        ListView rows = list(list);
        assertEquals("新規", rowText(rows, d, R.id.TV_MEMO));
        assertEquals(R.drawable.ic_circle_05, circleOf(rows.getChildAt(d - 1), R.id.IV_CIRCLE));
        controller.pause().stop().destroy();
    }

    @Test
    public void aPinnedStartupCalendarHidesTheSwitch() {
        // With calendar_startup set to "4", the list widget hides its switch button completely.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("calendar_startup", "4").commit();
        int widget = place(WidgetList.class, R.layout.widget_list);
        assertEquals(View.GONE, widgets.getViewFor(widget).findViewById(R.id.IB_SWITCH).getVisibility());
    }
}
