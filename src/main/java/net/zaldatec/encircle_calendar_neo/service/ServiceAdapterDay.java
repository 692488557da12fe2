/*
 * Feeds a collection widget that lists one month, one row per day. onDataSetChanged reads the
 * year, month and calendar id from default shared preferences. It then loads that month's
 * holidays, and its circle rows joined with notification rows, from SQLite, and rebuilds the days
 * list. getCount and getViewAt read that list, and getViewAt turns each entry into a row: weekday
 * label, day number, circle icon, time memo, colours, and a fill-in click intent. The fields days,
 * calendarId and weekColor are shared state set by a refresh. Until the first refresh days is
 * null, so the widget shows no rows.
 */
package net.zaldatec.encircle_calendar_neo.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.SparseArray;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

import net.zaldatec.encircle_calendar_neo.R;

import app.model.AlertEvent;
import app.model.CalendarDay;
import app.model.CircleDetail;

import app.almanac.ScheduleUtils;
import app.storage.CalendarDatabaseHelper;

public class ServiceAdapterDay 
       extends RemoteViewsService {

    @Override
    public final RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The intent is not read, so every widget served here shows whatever month the shared
        // preferences currently name.
        return new DayViewsFactory(getApplicationContext());
    }

    /**
     * A non-static inner class, so it can call the enclosing service's getResources and
     * getPackageName.
     */
    public final class DayViewsFactory 
                  implements RemoteViewsFactory {
        
        /* 変数－コンテキスト */
        public final Context        context;

        /* 変数－曜日名一覧 */
        public final ArrayList <String> weekNames;

        /* 変数－表示用色 */
        public final int                dayColor;
        public final int                sundayColor;
        public final int                saturdayColor;
        public final int                todayColor;
        public final int                weekSundayColor;
        public final int                weekSaturdayColor;

        /* 変数－カレンダーID */
        public int                      calendarId;

        /* 変数－背景色 */
        public int                      weekColor;

        /* 変数－カレンダー日付一覧 */
        public ArrayList <CalendarDay>  days;

        /**
         * Colours and weekday names are loaded once per factory. Only the fields set in
         * onDataSetChanged change between refreshes.
         */
        public DayViewsFactory(Context context) {
            this.context            = context;
            String[] arrWeek        =  getResources().getStringArray(R.array.arr_week);
            this.weekNames          =  new ArrayList <>(Arrays.asList(arrWeek));
            // remove(Object) drops the first matching string, which is the one at index 0, and add
            // appends it. The array is rotated left by one. getViewAt looks names up by ISO day
            // value minus one: Monday (1) reads index 0, the old arr_week[1]; Sunday (7) reads
            // index 6, the old arr_week[0].
            this.weekNames.remove(arrWeek[0]);
            this.weekNames.add(arrWeek[0]);
            this.dayColor           =  ContextCompat.getColor(context, R.color.colorDay);
            this.sundayColor        =  ContextCompat.getColor(context, R.color.colorDaySunday);
            this.saturdayColor      =  ContextCompat.getColor(context, R.color.colorDaySaturday);
            this.todayColor         =  ContextCompat.getColor(context, R.color.colorToday);
            this.weekSundayColor    =  ContextCompat.getColor(context, R.color.colorWeekSunday);
            this.weekSaturdayColor  =  ContextCompat.getColor(context, R.color.colorWeekSaturday);
        }
        
        @Override
        public final void onCreate() {}
        
        @Override
        public final void onDestroy() {
            // Empties the list but leaves the reference non-null, so getCount returns 0
            // afterwards.
            if (this.days != null) {
                this.days.clear();
            }
        }
        
        @Override
        public final int getCount() {
            // Null only before the first onDataSetChanged has assigned the list.
            if (this.days == null) {
                return 0;
            }
            return this.days.size();
        }
                
        @Override
        public final RemoteViews getViewAt(int position) {
            if (this.days == null) {
                return null;
            }
            // If anything in the try throws, the stack trace is printed and the view built so far
            // is returned. That view may be null or only partly filled.
            RemoteViews remoteViews = null;
                        
            try {
                CalendarDay calendarDay;
                String memo = null;
                
                remoteViews = new RemoteViews(ServiceAdapterDay.this.getPackageName(), R.layout.row_widget);
                calendarDay = days.get(position);
                if (calendarDay != null) {
                    // ISO day values run 1 to 7, so the index runs 0 to 6. Example: a Wednesday
                    // (3) reads weekNames[2].
                    remoteViews.setTextViewText(R.id.TV_WEEK, this.weekNames.get(calendarDay.dayOfWeek - 1));
                    remoteViews.setTextViewText(R.id.TV_DAY, String.valueOf(calendarDay.day));
                    if (calendarDay.circleDetail == null) {
                        // Resource 0 sets no image, so a reused row does not keep the previous
                        // day's icon. memo stays null, which also empties TV_MEMO below.
                        remoteViews.setImageViewResource(R.id.IV_CIRCLE, 0);
                    }
                    else {
                        remoteViews.setImageViewResource(R.id.IV_CIRCLE, ScheduleUtils.getCircleDrawable(calendarDay.circleDetail.circle));
                        memo = ScheduleUtils.formatTime(calendarDay.circleDetail);
                    }
                    remoteViews.setTextViewText(R.id.TV_MEMO, memo);
                    
                    // Weekends get fixed label colours. Other days use weekColor, which is chosen
                    // from calendarId.
                    if (calendarDay.dayOfWeek == DayOfWeek.SUNDAY.getValue()) {
                        // setInt invokes the view's setBackgroundColor method by name, which is
                        // how RemoteViews sets a colour.
                        remoteViews.setInt(R.id.TV_WEEK, "setBackgroundColor", this.weekSundayColor);
                    }
                    else if (calendarDay.dayOfWeek == DayOfWeek.SATURDAY.getValue()) {
                        remoteViews.setInt(R.id.TV_WEEK, "setBackgroundColor", this.weekSaturdayColor);
                    }
                    else {
                        remoteViews.setInt(R.id.TV_WEEK, "setBackgroundColor", this.weekColor);
                    }
                    
                    // A holiday name shows the day number in the Sunday colour, even on a
                    // weekday.
                    if (   calendarDay.dayOfWeek == DayOfWeek.SUNDAY.getValue()
                        || calendarDay.holidayTitle != null) {
                        remoteViews.setTextColor(R.id.TV_DAY, this.sundayColor);
                    }
                    else if (calendarDay.dayOfWeek == DayOfWeek.SATURDAY.getValue()) {
                        remoteViews.setTextColor(R.id.TV_DAY, this.saturdayColor);
                    }
                    else {
                        remoteViews.setTextColor(R.id.TV_DAY, this.dayColor);
                    }
                    
                    // Today's day and memo cells are highlighted. All other days are set
                    // explicitly to transparent.
                    if (calendarDay.today) {
                        remoteViews.setInt(R.id.TV_DAY, "setBackgroundColor", this.todayColor);
                        remoteViews.setInt(R.id.TV_MEMO, "setBackgroundColor", this.todayColor);
                    }
                    else {
                        remoteViews.setInt(R.id.TV_DAY, "setBackgroundColor", Color.TRANSPARENT);
                        remoteViews.setInt(R.id.TV_MEMO, "setBackgroundColor", Color.TRANSPARENT);
                    }
                    
                    // A fill-in intent is merged into the pending-intent template set on the
                    // widget's list. A tap therefore delivers this calendar id and this row's
                    // date.
                    Intent intent = new Intent();
                    intent.putExtra("calendar_id", this.calendarId);
                    intent.putExtra("year",        calendarDay.year);
                    intent.putExtra("month",       calendarDay.month);
                    intent.putExtra("day",         calendarDay.day);
                    remoteViews.setOnClickFillInIntent(R.id.LL_MAIN, intent);
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            
            return remoteViews;
        }
        
        @Override
        public final RemoteViews getLoadingView() {
            return null;
        }
        
        @Override
        public final int getViewTypeCount() {
            // One type is enough because every row inflates row_widget.
            return 1;
        }
        
        @Override
        public final long getItemId(int position) {
            // Ids are the row positions, which hasStableIds reports as stable. Day N is always at
            // position N−1 for a given month.
            return position;
        }
        
        @Override
        public final boolean hasStableIds() {
            return true;
        }
        
        @Override
        public final void onDataSetChanged() {
            // LocalDate.of needs a month from 1 to 12. The preferences must hold widget_year and
            // widget_month before a refresh. The default month 0 makes LocalDate.of throw
            // DateTimeException here, outside the try, leaving days unchanged.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            LocalDate calendarDate = LocalDate.of(sharedPreferences.getInt("widget_year",  0),
                                            sharedPreferences.getInt("widget_month", 0),
                                            1);
            this.calendarId = sharedPreferences.getInt("widget_calendar_id", 0);

            // Calendar id 0 uses colorWeek for weekday labels. Any other id uses colorTitle.
            if (this.calendarId == 0) {
                this.weekColor = ContextCompat.getColor(this.context, R.color.colorWeek);
            }
            else {
                this.weekColor = ContextCompat.getColor(this.context, R.color.colorTitle);
            }

            // Read once, so the whole list compares against the same date even if midnight passes
            // during the loop.
            LocalDate today = LocalDate.now();
            CalendarDay calendarDay;
            int calendarYear = calendarDate.getYear();
            int calendarMonth = calendarDate.getMonthValue();
            int lastDay = calendarDate.lengthOfMonth();
            // The list is replaced before the queries run. If a query fails, the widget shows an
            // empty or partial month, not the old one.
            this.days = new ArrayList <>(lastDay);

            SQLiteDatabase database;
            Cursor cursor = null;

            try {
                database = CalendarDatabaseHelper.getInstance(this.context).getReadableDatabase();
                SparseArray <String> holidays = new SparseArray <>();
                // Holidays are keyed by day of month. If two rows share a day, the one read last
                // wins.
                cursor = database.rawQuery(" SELECT day, title FROM T_HOLIDAY WHERE year = ? AND   month = ?",
                                           new String[]{String.valueOf(calendarYear),
                                                        String.valueOf(calendarMonth)});
                while (cursor.moveToNext()) {
                    holidays.put(cursor.getInt(0), cursor.getString(1));
                }
                cursor.close();
                
                SparseArray <CircleDetail> circles = new SparseArray <>();
                SparseArray <AlertEvent>     alerts = new SparseArray <>();
                // The LEFT JOIN keeps circle rows that have no notification, returning nulls in
                // the TNOT columns. Rows come back in day order.
                cursor = database.rawQuery(        " SELECT"
                                           +       " TCIR.day,"
                                           +       " TCIR.circle,"
                                           +       " TCIR.memo,"
                                           +       " TCIR.hour,"
                                           +       " TCIR.minute,"
                                           +       " TCIR.alert,"
                                           +       " TNOT.alert_year,"
                                           +       " TNOT.alert_month,"
                                           +       " TNOT.alert_day,"
                                           +       " TNOT.alert_hour,"
                                           +       " TNOT.alert_minute"
                                           + " FROM T_CIRCLE TCIR"
                                           + " LEFT JOIN T_NOTIFICATION TNOT ON"
                                           + "       TCIR.calendar_id = TNOT.calendar_id"
                                           + " AND   TCIR.year        = TNOT.year"
                                           + " AND   TCIR.month       = TNOT.month"
                                           + " AND   TCIR.day         = TNOT.day"
                                           + " WHERE TCIR.calendar_id = ?"
                                           + " AND   TCIR.year        = ?"
                                           + " AND   TCIR.month       = ?"
                                           + " ORDER BY"
                                           + "       TCIR.day",
                                           new String[]{String.valueOf(this.calendarId),
                                                        String.valueOf(calendarYear),
                                                        String.valueOf(calendarMonth)});
                int colNum = 0;
                while (cursor.moveToNext()) {
                    /* column 0 is the day, the circle columns start at 1 */
                    colNum = 1;
                    CircleDetail circle = new CircleDetail();
                    // Columns 1 to 5 map to the circle fields in the SELECT order. Reordering the
                    // SELECT list would shift these reads.
                    circle.circle = cursor.getInt(colNum++);
                    circle.memo   = cursor.getString(colNum++);
                    circle.hour   = cursor.getInt(colNum++);
                    circle.minute = cursor.getInt(colNum++);
                    circle.alert  = cursor.getInt(colNum++);
                    // Keyed by day. If the join yields several rows for one day, each put
                    // overwrites the earlier one, so the last row's data is kept.
                    circles.put(cursor.getInt(0), circle);
                    
                    // A null alert_year in column 6 means no notification row matched, so no
                    // AlertEvent is stored for that day.
                    if (cursor.isNull(6) == false) {
                        colNum = 6;
                        AlertEvent alert = new AlertEvent();
                        alert.year   = cursor.getInt(colNum++);
                        alert.month  = cursor.getInt(colNum++);
                        alert.day    = cursor.getInt(colNum++);
                        alert.hour   = cursor.getInt(colNum++);
                        alert.minute = cursor.getInt(colNum++);
                        alerts.put(cursor.getInt(0), alert);
                    }
                }
                cursor.close();

                // calendarDate starts on the 1st and moves forward one day per pass, so its
                // weekday always matches day. Example: if the 1st is a Thursday, day 1 gets 4 and
                // day 4 gets 7 (Sunday). A 29-day month yields 29 entries.
                for (int day = 1; day <= lastDay; day++) {
                    calendarDay = new CalendarDay();
                    calendarDay.year      = calendarYear;
                    calendarDay.month     = calendarMonth;
                    calendarDay.day       = day;
                    calendarDay.dayOfWeek = calendarDate.getDayOfWeek().getValue();
                    if (calendarDate.equals(today)) {
                        calendarDay.today = true;
                    }
                    // SparseArray.get returns null for days with no row, which leaves holidayTitle,
                    // circleDetail or alertEvent null.
                    calendarDay.holidayTitle = holidays.get(day);
                    calendarDay.circleDetail = circles.get(day);
                    calendarDay.alertEvent = alerts.get(day);
                    // This must come after the weekday and today checks above, which use the date
                    // for the current day.
                    calendarDate          = calendarDate.plusDays(1);
                    this.days.add(calendarDay);
                }
            }
            catch(Exception exception) {
                // The error is printed and days keeps the entries added before the failure.
                exception.printStackTrace();
            }
            finally {
                // Closes whichever cursor an exception left open. The inner catch stops a close
                // failure from escaping the refresh.
                if (cursor != null) {
                    try {
                        cursor.close();
                    }  
                    catch(Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
    }
}
