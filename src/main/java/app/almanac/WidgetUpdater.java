/*
 * Renders the app's home-screen widgets: one list widget and four mini month-grid widgets, each
 * pairing calendar ID 0 or 1 with either the current or the following month. Every update method
 * first looks up the installed IDs for its provider and returns early when there are none, then
 * builds a RemoteViews and pushes it with updateAppWidget. The four mini updaters differ only in
 * the calendar ID and month flag they hand to fillMonthGrid, which reads holidays and circle marks
 * for the shown month from the shared database and lays them onto 42 day cells. initWidgetState
 * resets the stored widget month to today and may reset the widget calendar ID. It then asks the
 * list's adapter to reload before redrawing the list frame, whose buttons send PendingIntents to
 * ServiceMain or the WidgetList receiver.
 */
package app.almanac;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.storage.CalendarDatabaseHelper;
import app.storage.SettingsStore;
import app.model.AlertEvent;
import app.model.CircleDetail;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.WidgetList;
import net.zaldatec.encircle_calendar_neo.WidgetMiniMainCurrentMonth;
import net.zaldatec.encircle_calendar_neo.WidgetMiniMainNextMonth;
import net.zaldatec.encircle_calendar_neo.WidgetMiniSubCurrentMonth;
import net.zaldatec.encircle_calendar_neo.WidgetMiniSubNextMonth;
import net.zaldatec.encircle_calendar_neo.service.ServiceAdapterDay;
import net.zaldatec.encircle_calendar_neo.service.ServiceMain;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;

/**
 * ウィジェット描画クラス
 *
 */
public final class WidgetUpdater {


    /**
     * ウィジェット表示年月を本日の年月に戻し再描画する
     *
     * @param context コンテキストへの参照
     * @param calendarId カレンダーID
     */
    public static void initWidgetState(Context context, int calendarId) {

        // 本日
        final LocalDate currentDate = LocalDate.now();

        // Year and month come from the device clock in the default time zone, so the widget snaps
        // to whatever month is current on this device when the call is made. The same two values
        // are stored below and passed to updateListWidget, so the stored month and the redrawn
        // month always agree.
        int year = currentDate.getYear();
        // The month is 1-based, with January as 1, which is the form updateListWidget and the prev
        // and next intent extras carry.
        int month = currentDate.getMonthValue();

        // 設定アクセスインスタンス
        SettingsStore settingsStore = new SettingsStore(context);

        // ウィジェット表示年月を記憶
        settingsStore.putInt(year, "widget_year");
        // Both keys are written before the list reload is requested below, so they already hold
        // today's month when that request is made.
        settingsStore.putInt(month, "widget_month");

        // カレンダーID 0 の場合
        if (calendarId == 0) {

            // 起動時カレンダー種類
            final String calendarStartup = settingsStore.getStartupCalendar();

            // 分岐
            switch (calendarStartup) {

                // Startup values "0" and "3" both map the widget to calendar 0. "3" is also one of
                // the two values for which updateListWidget hides the switch button.
                case "0":
                // Stacked case labels share one body, so "3" takes exactly the same path as "0".
                case "3": {

                    // ウィジェット種類を記憶
                    settingsStore.putInt(0, "widget_calendar_id");

                    // Without this break, control would fall through into the next case and
                    // overwrite the stored ID with 1.
                    break;
                }

                // Startup values "1" and "4" map the widget to calendar 1. Like "3", "4" also
                // hides the switch button in updateListWidget.
                case "1":
                case "4": {

                    // ウィジェット種類を記憶
                    settingsStore.putInt(1, "widget_calendar_id");

                    // A startup value other than these four matches no case, so
                    // "widget_calendar_id" keeps its earlier value. When calendarId is not 0, the
                    // whole switch is skipped and the stored ID is likewise left alone.
                    break;
                }

            }
        }

        // リスト更新
        notifyListDataChanged(context);

        // リストウィジェット再描画
        updateListWidget(context, year, month);

    }

    /**
     * ウィジェット設置確認
     *
     * @param context コンテキストへの参照
     * @return ウィジェット設置確認
     */
    public static boolean hasAnyWidget(Context context) {

        // ウィジェットマネージャーインスタンス
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // コンポーネント
        final ComponentName widgetList = new ComponentName(context, WidgetList.class);

        // ウィジェットID
        final int[] listWidgetId = manager.getAppWidgetIds(widgetList);

        // 確認
        if (listWidgetId != null && listWidgetId.length > 0) return true;

        // コンポーネント
        final ComponentName widgetMiniMainCurrentMonth = new ComponentName(context, WidgetMiniMainCurrentMonth.class);

        // ウィジェットID
        final int[] miniMainCurrentWidgetId = manager.getAppWidgetIds(widgetMiniMainCurrentMonth);

        // 確認
        if (miniMainCurrentWidgetId != null && miniMainCurrentWidgetId.length > 0) return true;

        // コンポーネント
        final ComponentName widgetMiniMainNextMonth = new ComponentName(context, WidgetMiniMainNextMonth.class);

        // ウィジェットID
        final int[] miniMainNextWidgetId = manager.getAppWidgetIds(widgetMiniMainNextMonth);

        // 確認
        if (miniMainNextWidgetId != null && miniMainNextWidgetId.length > 0) return true;

        // コンポーネント
        final ComponentName widgetMiniSubCurrentMonth = new ComponentName(context, WidgetMiniSubCurrentMonth.class);

        // ウィジェットID
        final int[] miniSubCurrentWidgetId = manager.getAppWidgetIds(widgetMiniSubCurrentMonth);

        // 確認
        if (miniSubCurrentWidgetId != null && miniSubCurrentWidgetId.length > 0) return true;

        // コンポーネント
        final ComponentName widgetMiniSubNextMonth = new ComponentName(context, WidgetMiniSubNextMonth.class);

        // ウィジェットID
        final int[] miniSubNextWidgetId = manager.getAppWidgetIds(widgetMiniSubNextMonth);

        // 確認
        return miniSubNextWidgetId != null && miniSubNextWidgetId.length > 0;
    }

    /**
     * リスト ウィジェット のデータ変更を通知する
     *
     * @param context コンテキストへの参照
     */
    public static void notifyListDataChanged(Context context) {

        // ウィジェットマネージャーインスタンス
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // コンポーネント
        ComponentName provider = new ComponentName(context, WidgetList.class);

        // ウィジェットID
        int[] appWidgetId = appWidgetManager.getAppWidgetIds(provider);

        // リストデータ再読み込み
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.LV_MAIN);
    }

    /**
     * 月グリッド ウィジェット リソースを変更する
     *
     * @param context コンテキストへの参照
     * @param views 描画オブジェクト
     * @param calendarId カレンダーID
     * @param current 当月フラグ
     */
    public static void fillMonthGrid(Context context, RemoteViews views, int calendarId, boolean current) {

        // ボタンID
        int buttonId = 0;

        // ループ変数
        int loopCount;

        // 円ID 開始
        final int ID_CIRCLE_BEGIN = 1;

        // 円ID 終了
        final int ID_CIRCLE_END = 42;

        // Preference
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // カレンダー表示順
        final boolean mondayStart = preferences.getBoolean("mon_start", false);

        {

            // 曜日 リソース
            final String[] weekData = context.getResources().getStringArray(R.array.arr_week);

            // 組み込みリスト
            final List<String> weekList = new ArrayList<>(Arrays.asList(weekData));

            // 月曜日カレンダー
            if (mondayStart) {

                // 日曜日を最後に
                weekList.remove(weekData[0]);
                // remove drops the first entry equal to weekData[0], and add appends it, so that
                // label moves from first to last position. The colour test below compares labels
                // against weekData[0] and weekData[6] rather than positions, so the Sunday and
                // Saturday colours still land on the right headers after the move.
                weekList.add(weekData[0]);
            }

            // リスト更新
            for (loopCount = 1; loopCount <= 7; loopCount++) {

                // 分岐
                if (loopCount == 1) {

                    // ボタンID
                    buttonId = R.id.TV_WEEK1;

                } else if (loopCount == 2) {

                    // ボタンID
                    buttonId = R.id.TV_WEEK2;

                } else if (loopCount == 3) {

                    // ボタンID
                    buttonId = R.id.TV_WEEK3;

                } else if (loopCount == 4) {

                    // ボタンID
                    buttonId = R.id.TV_WEEK4;

                } else if (loopCount == 5) {

                    // ボタンID
                    buttonId = R.id.TV_WEEK5;

                } else if (loopCount == 6) {

                    // ボタンID
                    buttonId = R.id.TV_WEEK6;

                } else if (loopCount == 7) {

                    // ボタンID
                    buttonId = R.id.TV_WEEK7;
                }

                // 曜日名表示
                views.setTextViewText(buttonId, weekList.get(loopCount - 1));

                // 表示色
                int color;

                // 分岐
                if (weekList.get(loopCount - 1).equals(weekData[0])) {

                    // 表示色 曜日
                    color = ContextCompat.getColor(context, R.color.colorWeekSunday);

                } else if (weekList.get(loopCount - 1).equals(weekData[6])) {

                    // 表示色 曜日
                    color = ContextCompat.getColor(context, R.color.colorWeekSaturday);

                } else {

                    // 分岐
                    if (calendarId == 0) {

                        // 表示色 曜日
                        color = ContextCompat.getColor(context, R.color.colorWeek);

                    } else {

                        // 表示色 曜日
                        color = ContextCompat.getColor(context, R.color.colorTitle);
                    }
                }

                // 表示色設定
                views.setInt(buttonId, "setBackgroundColor", color);
            }
        }



        // 表示色 日付
        final int colorDay = ContextCompat.getColor(context, R.color.colorDay);

        // 表示色 日曜日
        final int colorDaySunday = ContextCompat.getColor(context, R.color.colorDaySunday);

        // 表示色 土曜日
        final int colorDaySaturday = ContextCompat.getColor(context, R.color.colorDaySaturday);

        // 表示色 本日
        final int colorToday = ContextCompat.getColor(context, R.color.colorToday);




        // 本日
        LocalDate currentDate = LocalDate.now();

        // 本日
        final int todayYear = currentDate.getYear();
        // todayMonth and todayDay are read before currentDate may be moved a month ahead, so they
        // keep naming today and drive the today highlight, the holiday lookup and the status line.
        final int todayMonth = currentDate.getMonthValue();
        // todayDay also keys the holiday and circle maps for the status text. Those maps hold only
        // the shown month, and the shown month is today's month whenever that text is built.
        final int todayDay = currentDate.getDayOfMonth();

        // current is false only for the two next-month widgets. The today values above stay fixed
        // on today either way, so no cell of a next-month grid gets the today highlight, and the
        // status line is skipped for those widgets.
        if (!current) {

            // plusMonths clamps the day into a shorter month, so 31 January becomes the last day
            // of February, and December rolls into January of the next year. Only year and month
            // are used afterwards, so the clamp has no effect.
            currentDate = currentDate.plusMonths(1);
        }

        // 基準日時（表示月の1日）
        LocalDate baseDate = LocalDate.of(currentDate.getYear(), currentDate.getMonthValue(), 1);

        {

            // 基準年
            final int baseYear = baseDate.getYear();

            // 基準月
            final int baseMonth = baseDate.getMonthValue();

            // 基準曜日
            final int baseDayOfWeek = baseDate.getDayOfWeek().getValue();

            // 日付 開始
            int firstDayCell = baseDayOfWeek;

            // 月曜日カレンダー
            if (!mondayStart) {

                // 日曜日開始
                firstDayCell++;
                // ISO numbering runs from Monday as 1 to Sunday as 7, so in a Monday-first grid
                // that value is already the 1-based cell of the 1st. In a Sunday-first grid every
                // weekday shifts one cell right, and Sunday wraps from 8 back to 1. Example: a
                // month starting on Wednesday (3) begins in cell 3 Monday-first and in cell 4
                // Sunday-first. A month starting on Sunday (7) begins in cell 7 or in cell 1.
                if (firstDayCell == 8) {

                    // 日曜日開始
                    firstDayCell = 1;
                }
            }

            // カーソル
            Cursor cursor = null;

            // Any exception from the queries or the drawing is caught below and printed. The
            // widget then keeps whatever was set before the failure, and the launch intent after
            // this block is still attached.
            try {

                // データベースアクセスインスタンス
                CalendarDatabaseHelper databaseHelper = CalendarDatabaseHelper.getInstance(context);

                // データベースインスタンス
                final SQLiteDatabase database = databaseHelper.getReadableDatabase();

                // 記念日データ
                final SparseArray<String> holidayData = new SparseArray<>();

                // カーソル
                cursor = database.rawQuery(" SELECT"
                                + " day,"
                                + " title"
                                + " FROM T_HOLIDAY"
                                + " WHERE year = ?"
                                + " AND   month = ?"
                        , new String[] { String.valueOf(baseYear), String.valueOf(baseMonth) });

                // SparseArray.put replaces an existing key, so if T_HOLIDAY holds several rows for
                // one day, only the last one read is kept. The query filters by year and month
                // only, not by calendar ID, so both calendars show the same holidays.
                while (cursor.moveToNext()) {

                    // 記念日
                    holidayData.put(cursor.getInt(0), cursor.getString(1));
                }

                // カーソル終了
                cursor.close();

                // ウィジェット表示日
                final SparseArray<CircleDetail> widgetDateData = new SparseArray<>();

                // アラーム日
                final SparseArray<AlertEvent> alertDateData = new SparseArray<>();

                // カーソル
                cursor = database.rawQuery(" SELECT"
                                + " TCIR.day,"
                                + " TCIR.circle,"
                                + " TCIR.memo,"
                                + " TCIR.hour,"
                                + " TCIR.minute,"
                                + " TCIR.alert,"
                                + " TNOT.alert_year,"
                                + " TNOT.alert_month,"
                                + " TNOT.alert_day,"
                                + " TNOT.alert_hour,"
                                + " TNOT.alert_minute"
                                + " FROM T_CIRCLE TCIR"
                                + " LEFT JOIN T_NOTIFICATION TNOT ON"
                                + "       TCIR.calendar_id = TNOT.calendar_id"
                                + " AND   TCIR.year = TNOT.year"
                                + " AND   TCIR.month = TNOT.month"
                                + " AND   TCIR.day = TNOT.day"
                                + " WHERE TCIR.calendar_id = ?"
                                + " AND   TCIR.year = ?"
                                + " AND   TCIR.month = ?"
                                + " ORDER BY TCIR.day"
                        , new String[]  { String.valueOf(calendarId)
                                ,String.valueOf(baseYear)
                                ,String.valueOf(baseMonth) });

                // Rows arrive in day order, and put replaces on a repeated day. If the LEFT JOIN
                // yields more than one notification row for a day, the circle and alert kept are
                // those of the last row. A day with no T_CIRCLE row gets no entry and draws no
                // circle.
                while (cursor.moveToNext()) {

                    // 円詳細
                    final CircleDetail circleDetail = new CircleDetail();

                    // 円
                    circleDetail.circle = cursor.getInt(1);

                    // メモ
                    circleDetail.memo = cursor.getString(2);

                    // 時間
                    circleDetail.hour = cursor.getInt(3);

                    // 分
                    circleDetail.minute = cursor.getInt(4);

                    // アラーム
                    circleDetail.alert = cursor.getInt(5);

                    // 円
                    widgetDateData.put(cursor.getInt(0), circleDetail);

                    // アラームが付いている
                    if (!cursor.isNull(6)) {

                        // アラーム日
                        AlertEvent alertEvent = new AlertEvent();

                        // 年
                        alertEvent.year = cursor.getInt(6);
                        // These reads run only when alert_year (column 6) is not NULL, which
                        // excludes circles for which the LEFT JOIN found no notification row with
                        // the same calendar, year, month and day.
                        alertEvent.month = cursor.getInt(7);
                        // Month and day here are the alert's own columns, which can differ from
                        // the circle's day that keys alertDateData.
                        alertEvent.day = cursor.getInt(8);

                        // アラーム
                        alertEvent.hour = cursor.getInt(9);
                        // alertDateData is keyed by the circle's day, so each shown day holds at
                        // most one alert.
                        alertEvent.minute = cursor.getInt(10);

                        // アラート日
                        alertDateData.put(cursor.getInt(0), alertEvent);
                    }
                }

                // カーソル終了
                cursor.close();

                // 日付セル
                for (loopCount = ID_CIRCLE_BEGIN; loopCount <= ID_CIRCLE_END; loopCount++) {

                    // 日付
                    int dayOfWeek;

                    // 分岐
                    if (loopCount == 1) {

                        // ボタンID
                        buttonId = R.id.TV_DAY1;

                    } else if (loopCount == 2) {

                        // ボタンID
                        buttonId = R.id.TV_DAY2;

                    } else if (loopCount == 3) {

                        // ボタンID
                        buttonId = R.id.TV_DAY3;

                    } else if (loopCount == 4) {

                        // ボタンID
                        buttonId = R.id.TV_DAY4;

                    } else if (loopCount == 5) {

                        // ボタンID
                        buttonId = R.id.TV_DAY5;

                    } else if (loopCount == 6) {

                        // ボタンID
                        buttonId = R.id.TV_DAY6;

                    } else if (loopCount == 7) {

                        // ボタンID
                        buttonId = R.id.TV_DAY7;

                    } else if (loopCount == 8) {

                        // ボタンID
                        buttonId = R.id.TV_DAY8;

                    } else if (loopCount == 9) {

                        // ボタンID
                        buttonId = R.id.TV_DAY9;

                    } else if (loopCount == 10) {

                        // ボタンID
                        buttonId = R.id.TV_DAY10;

                    } else if (loopCount == 11) {

                        // ボタンID
                        buttonId = R.id.TV_DAY11;

                    } else if (loopCount == 12) {

                        // ボタンID
                        buttonId = R.id.TV_DAY12;

                    } else if (loopCount == 13) {

                        // ボタンID
                        buttonId = R.id.TV_DAY13;

                    } else if (loopCount == 14) {

                        // ボタンID
                        buttonId = R.id.TV_DAY14;

                    } else if (loopCount == 15) {

                        // ボタンID
                        buttonId = R.id.TV_DAY15;

                    } else if (loopCount == 16) {

                        // ボタンID
                        buttonId = R.id.TV_DAY16;

                    } else if (loopCount == 17) {

                        // ボタンID
                        buttonId = R.id.TV_DAY17;

                    } else if (loopCount == 18) {

                        // ボタンID
                        buttonId = R.id.TV_DAY18;

                    } else if (loopCount == 19) {

                        // ボタンID
                        buttonId = R.id.TV_DAY19;

                    } else if (loopCount == 20) {

                        // ボタンID
                        buttonId = R.id.TV_DAY20;

                    } else if (loopCount == 21) {

                        // ボタンID
                        buttonId = R.id.TV_DAY21;

                    } else if (loopCount == 22) {

                        // ボタンID
                        buttonId = R.id.TV_DAY22;

                    } else if (loopCount == 23) {

                        // ボタンID
                        buttonId = R.id.TV_DAY23;

                    } else if (loopCount == 24) {

                        // ボタンID
                        buttonId = R.id.TV_DAY24;

                    } else if (loopCount == 25) {

                        // ボタンID
                        buttonId = R.id.TV_DAY25;

                    } else if (loopCount == 26) {

                        // ボタンID
                        buttonId = R.id.TV_DAY26;

                    } else if (loopCount == 27) {

                        // ボタンID
                        buttonId = R.id.TV_DAY27;

                    } else if (loopCount == 28) {

                        // ボタンID
                        buttonId = R.id.TV_DAY28;

                    } else if (loopCount == 29) {

                        // ボタンID
                        buttonId = R.id.TV_DAY29;

                    } else if (loopCount == 30) {

                        // ボタンID
                        buttonId = R.id.TV_DAY30;

                    } else if (loopCount == 31) {

                        // ボタンID
                        buttonId = R.id.TV_DAY31;

                    } else if (loopCount == 32) {

                        // ボタンID
                        buttonId = R.id.TV_DAY32;

                    } else if (loopCount == 33) {

                        // ボタンID
                        buttonId = R.id.TV_DAY33;

                    } else if (loopCount == 34) {

                        // ボタンID
                        buttonId = R.id.TV_DAY34;

                    } else if (loopCount == 35) {

                        // ボタンID
                        buttonId = R.id.TV_DAY35;

                    } else if (loopCount == 36) {

                        // ボタンID
                        buttonId = R.id.TV_DAY36;

                    } else if (loopCount == 37) {

                        // ボタンID
                        buttonId = R.id.TV_DAY37;

                    } else if (loopCount == 38) {

                        // ボタンID
                        buttonId = R.id.TV_DAY38;

                    } else if (loopCount == 39) {

                        // ボタンID
                        buttonId = R.id.TV_DAY39;

                    } else if (loopCount == 40) {

                        // ボタンID
                        buttonId = R.id.TV_DAY40;

                    } else if (loopCount == 41) {

                        // ボタンID
                        buttonId = R.id.TV_DAY41;

                    } else if (loopCount == 42) {

                        // ボタンID
                        buttonId = R.id.TV_DAY42;

                    } else {

                        // ボタンID
                        buttonId = 0;
                    }

                    // 表示日
                    final LocalDate day = baseDate;

                    // 年
                    int dayYear = day.getYear();

                    // 月
                    int dayMonth = day.getMonthValue();

                    // 日
                    int dayDay = day.getDayOfMonth();

                    // day is the same LocalDate as baseDate, which advances only when a cell shows
                    // a date. Cells before firstDayCell all read the 1st of the month. Once
                    // baseDate passes the month's last day, dayMonth no longer equals baseMonth
                    // and every remaining cell stays blank. Example: a 30-day month starting at
                    // cell 4 fills cells 4 to 33 and leaves cells 1 to 3 and 34 to 42 empty.
                    // Forty-two cells always suffice, since even a 31-day month starting in cell 7
                    // ends in cell 37.
                    dayOfWeek = day.getDayOfWeek().getValue();

                    // 表示 円ID
                    final int viewCircleId = ScheduleUtils.getCircleViewId(loopCount);



                    // 表示色
                    views.setInt(buttonId, "setBackgroundColor", Color.TRANSPARENT);

                    // 円画像 非表示
                    views.setViewVisibility(viewCircleId, View.INVISIBLE);


                    // 表示月の日付なら
                    if (loopCount >= firstDayCell && dayMonth == baseMonth) {

                        // 日付
                        views.setTextViewText(buttonId, String.valueOf(dayDay));

                        // 本日
                        if (dayYear == todayYear && dayMonth == todayMonth && dayDay == todayDay) {

                            // 表示色
                            views.setInt(buttonId, "setBackgroundColor", colorToday);
                        }

                        // 日曜日
                        // 記念日
                        if (dayOfWeek == DayOfWeek.SUNDAY.getValue() || holidayData.get(dayDay) != null) {

                            // 表示色
                            views.setTextColor(buttonId, colorDaySunday);

                        } else if (dayOfWeek == DayOfWeek.SATURDAY.getValue()) {

                            // 表示色
                            views.setTextColor(buttonId, colorDaySaturday);

                        } else {

                            // 表示色 通常
                            views.setTextColor(buttonId, colorDay);
                        }

                        // 円表示
                        if (widgetDateData.get(dayDay) != null) {

                            // 円画像 表示
                            views.setImageViewResource(viewCircleId, ScheduleUtils.getCircleDrawable(widgetDateData.get(dayDay).circle));
                            // Every cell, including blank ones, had its circle set INVISIBLE
                            // above. Only a day with a circle row turns it VISIBLE, with the
                            // drawable picked by ScheduleUtils from that row's circle value.
                            views.setViewVisibility(viewCircleId, View.VISIBLE);
                        }

                        // Advancing here, and only here, keeps baseDate in step with the shown
                        // dates. After the loop it holds the 1st of the following month, which is
                        // why the title below uses baseYear and baseMonth, captured before the
                        // loop.
                        baseDate = baseDate.plusDays(1);

                    } else {

                        // 日付
                        views.setTextViewText(buttonId, null);
                    }
                }


                // 年
                views.setTextViewText(R.id.TV_YEAR, String.valueOf(baseYear));
                // The era text is computed from the shown year and month, not today's, so the
                // next-month widgets label their own month.
                views.setTextViewText(R.id.TV_YEAR_JP, ScheduleUtils.getEraName(context, baseYear, baseMonth));

                // 月
                views.setTextViewText(R.id.TV_MONTH, String.valueOf(baseMonth));


                // 表示色 ステータス背景色
                views.setInt(R.id.TV_INFO, "setBackgroundColor", ContextCompat.getColor(context, calendarId == 0 ? R.color.colorWeek : R.color.colorTitle));

                // 当月表示なら
                if (current) {

                    // ステータス
                    StringBuilder builder = new StringBuilder();

                    // 日付
                    builder.append(ScheduleUtils.formatDate(context, todayYear, todayMonth, todayDay)).append("  ");
                    // The status line is built only for current-month widgets and always from
                    // today's date: the formatted date, then the rokuyo value, with two spaces
                    // between parts. For next-month widgets, the TV_INFO and TV_MEMO text is not
                    // set here.
                    builder.append(AlmanacCalculator.rokuyo(todayYear, todayMonth, todayDay));

                    // 節月
                    final String solarTerm = AlmanacCalculator.solarTermName(todayYear, todayMonth, todayDay);
                    // The solar term is appended only when solarTermName returns non-empty text.
                    // TextUtils.isEmpty treats null and "" alike, so either result leaves the line
                    // unchanged.
                    if (!TextUtils.isEmpty(solarTerm)) builder.append("  ").append(solarTerm);

                    // 記念日あり
                    if (holidayData.get(todayDay) != null) {

                        // 記念日情報を表示
                        builder.append("  ").append(holidayData.get(todayDay));
                    }

                    // ステータス
                    views.setTextViewText(R.id.TV_INFO, builder.toString());

                    // メモ
                    views.setTextViewText(R.id.TV_MEMO, ScheduleUtils.formatTime(widgetDateData.get(todayDay)));
                }

            } catch (Exception ex) {

                // The stack trace is printed, no retry is made, and the widget is pushed with
                // whatever was drawn before the failure.
                ex.printStackTrace();

            } finally {

                // カーソル終了
                if (cursor != null) {

                    // The finally block closes the last cursor assigned, which matters when an
                    // exception leaves a query open. Its own try keeps a failing close from
                    // escaping the method.
                    try {

                        cursor.close();

                    } catch (Exception ex) {

                        // A failure while closing is printed and swallowed, so the RemoteViews can
                        // still be pushed by the caller.
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Intent
        Intent intent = new Intent(context, ActivityMain.class);

        // Flag
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // ウィジェット起動
        intent.putExtra("widget", true);

        // カレンダー種類
        intent.putExtra("calendar_id", calendarId);

        // 当月フラグ
        intent.putExtra("current_month", current);

        // リクエストコード
        final int requestCode = calendarId == 0
                ? (current ? 0 : 1)
                : (current ? 2 : 3);

        // Android treats two PendingIntents as the same when the request code and intent match,
        // ignoring extras. A shared code would make the four mini widgets share one PendingIntent,
        // and FLAG_UPDATE_CURRENT would overwrite its calendar_id and current_month extras. The
        // mapping gives 0 for calendar 0 current, 1 for calendar 0 next, 2 for calendar 1 current
        // and 3 for calendar 1 next.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A tap anywhere on B_APP launches ActivityMain in a new task, clearing any existing task
        // because of FLAG_ACTIVITY_CLEAR_TASK, and carries the widget, calendar_id and
        // current_month extras.
        views.setOnClickPendingIntent(R.id.B_APP, pendingIntent);

    }

    /**
     * リスト ウィジェット リソースを変更する
     *
     * @param context コンテキストへの参照
     * @param baseYear 表示年
     * @param baseMonth 表示月
     */
    public static void updateListWidget(Context context, int baseYear, int baseMonth) {

        // ウィジェットマネージャーインスタンス
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // コンポーネント
        ComponentName provider = new ComponentName(context, WidgetList.class);

        // ウィジェットID
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);

        // ウィジェットが設置されていなければ終了
        if (appWidgetIds == null || appWidgetIds.length <= 0) return;

        // 描画
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list);


        // 本日 Intent
        Intent todayIntent = new Intent(context, ServiceMain.class);
        // All four ServiceMain intents use request code 0 but different actions. The action takes
        // part in PendingIntent matching, so each button gets its own PendingIntent instead of
        // overwriting another's extras.
        todayIntent.setAction("net.zaldatec.encircle_calendar_neo.ACTION_WIDGET_TODAY");

        // Intent
        PendingIntent pendingIntent = PendingIntent.getForegroundService(context, 0, todayIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // イベントリスナーセット
        views.setOnClickPendingIntent(R.id.LL_TITLE, pendingIntent);


        // 前月
        Intent prevIntent = new Intent(context, ServiceMain.class);
        // Prev and next carry the same year and month extras. Their differing actions keep the two
        // PendingIntents separate even though those extras match.
        prevIntent.setAction("net.zaldatec.encircle_calendar_neo.ACTION_WIDGET_PREV");
        prevIntent.putExtra("year", baseYear);
        prevIntent.putExtra("month", baseMonth);

        // Intent
        pendingIntent = PendingIntent.getForegroundService(context, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // イベントリスナーセット
        views.setOnClickPendingIntent(R.id.IB_PREV, pendingIntent);


        // 翌月
        Intent nextIntent = new Intent(context, ServiceMain.class);
        // FLAG_UPDATE_CURRENT replaces the extras on every redraw, so the year and month sent by
        // this button follow whichever month is currently shown.
        nextIntent.setAction("net.zaldatec.encircle_calendar_neo.ACTION_WIDGET_NEXT");
        nextIntent.putExtra("year", baseYear);
        nextIntent.putExtra("month", baseMonth);

        // Intent
        pendingIntent = PendingIntent.getForegroundService(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // イベントリスナーセット
        views.setOnClickPendingIntent(R.id.IB_NEXT, pendingIntent);


        // 切り替え
        Intent switchIntent = new Intent(context, ServiceMain.class);
        // The switch intent carries no extras, and its button is hidden below when the startup
        // calendar is "3" or "4".
        switchIntent.setAction("net.zaldatec.encircle_calendar_neo.ACTION_WIDGET_SWITCH");

        // Intent
        pendingIntent = PendingIntent.getForegroundService(context, 0, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // イベントリスナーセット
        views.setOnClickPendingIntent(R.id.IB_SWITCH, pendingIntent);


        // リスト項目 Intent
        Intent intentDay = new Intent(context, WidgetList.class);
        // This broadcast to the WidgetList receiver is the template that each list row's fill-in
        // intent is merged into. From Android 12 (API S) it must be FLAG_MUTABLE, since an
        // immutable template cannot take a row's fill-in extras. Earlier versions use
        // FLAG_UPDATE_CURRENT alone.
        intentDay.setAction("net.zaldatec.encircle_calendar_neo.ACTION_WIDGET_DAY");

        // Intent
        pendingIntent = PendingIntent.getBroadcast(context, 0, intentDay
                ,Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        // テンプレートセット
        views.setPendingIntentTemplate(R.id.LV_MAIN, pendingIntent);


        // リスト項目 Intent セット
        Intent serviceIntent = new Intent(context, ServiceAdapterDay.class);

        // アダプタセット
        views.setRemoteAdapter(R.id.LV_MAIN, serviceIntent);


        // 年表示
        views.setTextViewText(R.id.TV_YEAR, String.valueOf(baseYear));
        // The year, era and month labels use the month passed in, which after prev or next can
        // differ from today's.
        views.setTextViewText(R.id.TV_YEAR_JP, ScheduleUtils.getEraName(context, baseYear, baseMonth));

        // 月表示
        views.setTextViewText(R.id.TV_MONTH, String.valueOf(baseMonth));


        // Preference
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // 起動時カレンダー
        final String calendarStartup = preferences.getString("calendar_startup", "0");

        // 起動時カレンダーが 3, 4 以外なら
        if (!calendarStartup.equals("3") && !calendarStartup.equals("4")) {


            // カレンダー種類
            final int calendarId = preferences.getInt("widget_calendar_id", 0);


            // カレンダー種類設定
            views.setImageViewResource(R.id.IB_SWITCH, calendarId == 0 ? R.drawable.ic_switch0 : R.drawable.ic_switch1);
            // The icon reflects "widget_calendar_id" from the default SharedPreferences, which
            // defaults to 0 when absent. It shows ic_switch0 for 0 and ic_switch1 for any other
            // value.
            views.setViewVisibility(R.id.IB_SWITCH, View.VISIBLE);

        } else {

            // GONE, unlike INVISIBLE, also removes the button's space from the title layout.
            views.setViewVisibility(R.id.IB_SWITCH, View.GONE);
        }

        // 本日
        final LocalDate currentDate = LocalDate.now();

        // Both year and month must match today's, so the same month of another year does not count
        // as current.
        final int year = currentDate.getYear();
        // On a match, a WidgetRefreshTask is posted to the main looper 500 ms later. Each call
        // creates its own Handler and post, so repeated redraws of the current month each queue a
        // task. The scroll position is reset to 0 on both branches.
        final int month = currentDate.getMonthValue();

        // 表示年月が本日の年月なら
        if (baseYear == year && baseMonth == month) {

            // ウィジェット リスト位置
            views.setScrollPosition(R.id.LV_MAIN, 0);

            // スレッドハンドラ
            final Handler handler = new Handler(Looper.getMainLooper());

            // 0.5秒後に実行
            handler.postDelayed(new WidgetRefreshTask(context), 500);

        } else {

            // ウィジェット リスト位置
            views.setScrollPosition(R.id.LV_MAIN, 0);
        }


        // ウィジェット更新
        appWidgetManager.updateAppWidget(appWidgetIds, views);

    }

    /**
     * メイン 当月 ミニウィジェット リソースを変更する
     *
     * @param context コンテキストへの参照
     */
    public static void updateMiniMainCurrent(Context context) {

        // ウィジェットマネージャーインスタンス
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // コンポーネント
        ComponentName provider = new ComponentName(context, WidgetMiniMainCurrentMonth.class);

        // ウィジェットID
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);

        // ウィジェットが設置されていなければ終了
        if (appWidgetIds == null || appWidgetIds.length <= 0) return;

        // 描画
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mini);

        // 描画
        fillMonthGrid(context, views, 0, true);

        // ウィジェット更新
        appWidgetManager.updateAppWidget(appWidgetIds, views);

    }

    /**
     * メイン 翌月 ミニウィジェット リソースを変更する
     *
     * @param context コンテキストへの参照
     */
    public static void updateMiniMainNext(Context context) {

        // ウィジェットマネージャーインスタンス
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // コンポーネント
        ComponentName provider = new ComponentName(context, WidgetMiniMainNextMonth.class);

        // ウィジェットID
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);

        // ウィジェットが設置されていなければ終了
        if (appWidgetIds == null || appWidgetIds.length <= 0) return;

        // 描画
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mini);

        // 描画
        fillMonthGrid(context, views, 0, false);

        // ウィジェット更新
        appWidgetManager.updateAppWidget(appWidgetIds, views);

    }

    /**
     * サブ 当月 ミニウィジェット リソースを変更する
     *
     * @param context コンテキストへの参照
     */
    public static void updateMiniSubCurrent(Context context) {

        // ウィジェットマネージャーインスタンス
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // コンポーネント
        ComponentName provider = new ComponentName(context, WidgetMiniSubCurrentMonth.class);

        // ウィジェットID
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);

        // ウィジェットが設置されていなければ終了
        if (appWidgetIds == null || appWidgetIds.length <= 0) return;

        // 描画
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mini);

        // 描画
        fillMonthGrid(context, views, 1, true);

        // ウィジェット更新
        appWidgetManager.updateAppWidget(appWidgetIds, views);

    }

    /**
     * サブ 翌月 ミニウィジェット リソースを変更する
     *
     * @param context コンテキストへの参照
     */
    public static void updateMiniSubNext(Context context) {

        // ウィジェットマネージャーインスタンス
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // コンポーネント
        ComponentName provider = new ComponentName(context, WidgetMiniSubNextMonth.class);

        // ウィジェットID
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);

        // ウィジェットが設置されていなければ終了
        if (appWidgetIds == null || appWidgetIds.length <= 0) return;

        // 描画
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mini);

        // 描画
        fillMonthGrid(context, views, 1, false);

        // ウィジェット更新
        appWidgetManager.updateAppWidget(appWidgetIds, views);

    }


}
