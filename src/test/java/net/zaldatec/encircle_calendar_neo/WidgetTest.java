package net.zaldatec.encircle_calendar_neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.internal.widget.IRemoteViewsFactory;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.almanac.AlmanacCalculator;
import app.almanac.ScheduleUtils;
import app.model.CalendarDay;
import app.model.CircleDetail;
import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;
import net.zaldatec.encircle_calendar_neo.service.ServiceAdapterDay;
import net.zaldatec.encircle_calendar_neo.service.ServiceMain;
import net.zaldatec.encircle_calendar_neo.ui.ActivityCircle;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;

/** Issue 14: the widgets placed on a home screen (Robolectric's AppWidgetManager), drawn, tapped. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final String PKG = "net.zaldatec.encircle_calendar_neo.";

    private Application app;
    private ShadowAppWidgetManager widgets;
    private final LocalDate today = LocalDate.now();
    private final LocalDate next = today.plusMonths(1);
    /** A weekday of this month other than today, made a holiday. */
    private LocalDate holiday;

    @Before
    public void setUp() {
        CalendarDatabaseHelper.instance = null;
        TaskExecutors.instance = null;
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A home screen builds each update's views into its host view.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        SQLiteDatabase db = CalendarDatabaseHelper.getInstance(app).getWritableDatabase();
        holiday = today.withDayOfMonth(1);
        while (holiday.equals(today) || holiday.getDayOfWeek().getValue() > 5) {
            holiday = holiday.plusDays(1);
        }
        // Holidays of this year and next are there, so nothing is fetched.
        holiday(db, holiday, "テストの日");
        holiday(db, LocalDate.of(today.getYear() + 1, 1, 1), "元日");
        circle(db, 0, today, 3, "会議", 10, 30);
        circle(db, 1, today, 7, "歯医者", -1, 0);
        circle(db, 0, next.withDayOfMonth(5), 2, "旅行", -1, 0);
        circle(db, 1, next.withDayOfMonth(9), 11, "納期", -1, 0);
    }

    @After
    public void tearDown() {
        CalendarDatabaseHelper.getInstance(app).close();
        CalendarDatabaseHelper.instance = null;
    }

    private static void holiday(SQLiteDatabase db, LocalDate d, String title) {
        ContentValues v = new ContentValues();
        v.put("year", d.getYear());
        v.put("month", d.getMonthValue());
        v.put("day", d.getDayOfMonth());
        v.put("title", title);
        db.insert("T_HOLIDAY", null, v);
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

    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = widgets.createWidget(provider, layout);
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
        assertTrue(widgets.getViewFor(widget).findViewById(viewId).performClick());
        idle();
    }

    /** Handles the foreground-service start a widget button made, as Android runs ServiceMain. */
    private void runServiceMain(String action) {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(ServiceMain.class.getName(), started.getComponent().getClassName());
        assertEquals(PKG + action, started.getAction());
        Robolectric.buildIntentService(ServiceMain.class, started).create().handleIntent();
        idle();
    }

    /**
     * The host's side of the list: binds the service the widget's ListView names, reloads the
     * factory and shows its rows in that ListView.
     */
    private ListView list(int widget) throws RemoteException {
        ListView list = widgets.getViewFor(widget).findViewById(R.id.LV_MAIN);
        Intent adapterIntent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        assertEquals(ServiceAdapterDay.class.getName(), adapterIntent.getComponent().getClassName());
        ServiceAdapterDay service = Robolectric.buildService(ServiceAdapterDay.class, adapterIntent).create().get();
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(adapterIntent));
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
                    return factory.getViewAt(position).apply(parent.getContext(), parent);
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return list;
    }

    private static String rowText(ListView list, int day, int viewId) {
        return ((TextView) list.getChildAt(day - 1).findViewById(viewId)).getText().toString();
    }

    private static int circleOf(View parent, int viewId) {
        ImageView image = parent.findViewById(viewId);
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static int background(View view) {
        return view.getBackground() == null ? 0 : ((ColorDrawable) view.getBackground()).getColor();
    }

    private int color(int res) {
        return ContextCompat.getColor(app, res);
    }

    private void assertMonth(ListView list, LocalDate month, String todayMemo) {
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
        assertEquals(ScheduleUtils.getEraName(app, month.getYear(), month.getMonthValue()), text(widget, R.id.TV_YEAR_JP));
        assertEquals(String.valueOf(month.getMonthValue()), text(widget, R.id.TV_MONTH));
    }

    @Test
    public void listWidgetShowsTheMonthAndItsButtonsChangeIt() throws Exception {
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
        assertEquals(week[today.getDayOfWeek().getValue() % 7], rowText(list, today.getDayOfMonth(), R.id.TV_WEEK));
        View holidayRow = list.getChildAt(holiday.getDayOfMonth() - 1);
        assertEquals(color(R.color.colorDaySunday), ((TextView) holidayRow.findViewById(R.id.TV_DAY)).getCurrentTextColor());
        assertEquals(0, background(holidayRow.findViewById(R.id.TV_DAY)));
        assertEquals("", rowText(list, holiday.getDayOfMonth(), R.id.TV_MEMO));

        // switch: the main calendar
        tap(widget, R.id.IB_SWITCH);
        runServiceMain("ACTION_WIDGET_SWITCH");
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("widget_calendar_id", -1));
        list = list(widget);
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
        assertEquals("旅行", rowText(list, 5, R.id.TV_MEMO));
        assertEquals(R.drawable.ic_circle_02, circleOf(list.getChildAt(4), R.id.IV_CIRCLE));

        // the title: back to this month
        tap(widget, R.id.LL_TITLE);
        runServiceMain("ACTION_WIDGET_TODAY");
        assertHeader(widget, today);
        assertMonth(list(widget), today, "10:30\n会議");
    }
}
