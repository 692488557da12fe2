/*
 * Builds a Calendar API events URL from ScheduleUtils' root URL and key, parses the JSON with Gson
 * into the nested Events, Event and EventDate holders, then deletes and reinserts two years of
 * T_HOLIDAY rows in one transaction. fetch blocks on network I/O, and any Exception from request,
 * parse or write becomes a failure result.
 */
package app.almanac;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import app.result.OperationResult;
import app.storage.CalendarDatabaseHelper;
import net.zaldatec.encircle_calendar_neo.R;

/**
 * Loads the national holidays of this year and next from the public Japanese holiday calendar of
 * Google's Calendar API v3 and replaces those years' rows of T_HOLIDAY.
 */
public final class HolidayFetcher {

    // 日本の祝日カレンダー
    public static final String CALENDAR_ID = "ja.japanese#holiday@group.v.calendar.google.com";

    // Calendar API の応答のうち使う項目だけ
    static final class Events {
        /**
         * Gson leaves this null when the JSON lacks items; the loop then throws before
         * setTransactionSuccessful, so the result is a failure.
         */
        List<Event> items;
    }

    static final class Event {
        String summary;
        EventDate start;
    }

    static final class EventDate {
        String date;
    }

    private HolidayFetcher() {
    }

    public static OperationResult fetch(Context context) {
        OperationResult result;
        HttpURLConnection connection = null;
        SQLiteDatabase db = null;
        // Read once, in the default time zone, so the URL range and the deleted years agree: for
        // year Y the request covers Y-01-01 to (Y+2)-01-01 at +09:00, and rows of Y and Y+1 are
        // deleted.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        try {
            // 今年の1月1日から再来年の1月1日まで(日本時間)
            String url = ScheduleUtils.getApiRootUrl(context) + "calendar/v3/calendars/"
                    + URLEncoder.encode(CALENDAR_ID, "UTF-8") + "/events"
                    + "?key=" + URLEncoder.encode(ScheduleUtils.getApiKey(context), "UTF-8")
                    + "&timeMin=" + URLEncoder.encode(thisYear + "-01-01T00:00:00+09:00", "UTF-8")
                    + "&timeMax=" + URLEncoder.encode((thisYear + 2) + "-01-01T00:00:00+09:00", "UTF-8")
                    + "&singleEvents=true&orderBy=startTime";
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Either timeout surfaces as an IOException, handled by the catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // キー違いなどで200以外が返ると getInputStream が IOException を投げる
            Events events;
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                events = new Gson().fromJson(reader, Events.class);
            }

            // 2年分を1つのトランザクションで入れ替える
            db = CalendarDatabaseHelper.getInstance(context).getWritableDatabase();
            // Until setTransactionSuccessful runs, the delete and inserts are not marked
            // successful; the finally block ends the transaction on every path, with db still null
            // if the request or parsing failed.
            db.beginTransactionNonExclusive();
            db.delete("T_HOLIDAY", "year = ? OR year = ?", new String[]{String.valueOf(thisYear), String.valueOf(thisYear + 1)});
            for (Event event : events.items) {
                // start.date は "yyyy-MM-dd"
                String[] ymd = event.start.date.split("-");
                ContentValues values = new ContentValues();
                values.put("year", Integer.parseInt(ymd[0]));
                values.put("month", Integer.parseInt(ymd[1]));
                values.put("day", Integer.parseInt(ymd[2]));
                values.put("title", event.summary);
                db.insert("T_HOLIDAY", null, values);
            }
            db.setTransactionSuccessful();
            result = OperationResult.success(context.getString(R.string.msg_holiday_successful));
        } catch (Exception e) {
            e.printStackTrace();
            result = OperationResult.failure(context.getString(R.string.msg_holiday_error));
        } finally {
            CalendarDatabaseHelper.endTransactionQuietly(db);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
