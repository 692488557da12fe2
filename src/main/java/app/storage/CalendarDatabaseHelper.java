/*
 * Opens the app's SQLite calendar database at schema version 2 through one shared helper, and adds
 * cleanup and error-toast helpers. The schema holds circle marks with memos per calendar and date,
 * scheduled notifications per calendar and date, and holidays keyed by date. The cleanup helpers
 * ignore null and print failures instead of rethrowing them, so they can sit in finally blocks.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.text.TextUtils;

import app.util.MessageToast;

public final class CalendarDatabaseHelper extends SQLiteOpenHelper {

    public static CalendarDatabaseHelper instance = null;

    /**
     * synchronized makes concurrent first calls share one instance; later calls return that
     * instance and ignore their context argument.
     */
    public static synchronized CalendarDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CalendarDatabaseHelper(context);
        }
        return instance;
    }

    public CalendarDatabaseHelper(Context context) {
        super(context, "encircle_calendar_neo.db", null, 2);
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void endTransactionQuietly(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        try {
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this needs a thread that
     * has one; otherwise the constructor throws and the catch swallows it. A null or empty message
     * shows nothing.
     */
    public static void showError(Context context, Exception e) {
        try {
            if (!TextUtils.isEmpty(e.getMessage())) {
                Handler handler = new Handler();
                handler.post(new MessageToast(context, e.getMessage()));
            }
        } catch (Exception inner) {
            inner.printStackTrace();
        }
    }

    @Override
    public final void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Makes the connection use the rollback journal instead of write-ahead logging.
        db.disableWriteAheadLogging();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE T_CIRCLE("
        + "calendar_id INTEGER,"
        + "year        INTEGER,"
        + "month       INTEGER,"
        + "day         INTEGER,"
        + "circle      INTEGER,"
        + "memo        TEXT,"
        + "hour        INTEGER DEFAULT -1,"
        + "minute      INTEGER DEFAULT -1,"
        + "alert       INTEGER,"
        + "PRIMARY KEY(calendar_id,year,month,day)"
        + ")");

        db.execSQL("CREATE TABLE T_NOTIFICATION("
        + "calendar_id  INTEGER,"
        + "year         INTEGER,"
        + "month        INTEGER,"
        + "day          INTEGER,"
        + "alert_year   INTEGER,"      // 通知予定日付
        + "alert_month  INTEGER,"      // 通知予定日付
        + "alert_day    INTEGER,"      // 通知予定日付
        + "alert_hour   INTEGER,"      // 通知予定日付
        + "alert_minute INTEGER,"      // 通知予定日付
        + "PRIMARY KEY(calendar_id,year,month,day)"
        + ")");

        db.execSQL("CREATE TABLE T_HOLIDAY("
        + "year  INTEGER,"
        + "month INTEGER,"
        + "day   INTEGER,"
        + "title TEXT,"
        + "PRIMARY KEY(year,month,day)"
        + ")");

        // New installs add snooze_state the same way onUpgrade does, so a fresh version-2 database
        // matches one upgraded from version 1.
        db.execSQL("ALTER TABLE T_NOTIFICATION ADD COLUMN snooze_state INTEGER DEFAULT 0");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 changes the schema; any other pair of versions leaves the
        // tables as they are.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("ALTER TABLE T_NOTIFICATION ADD COLUMN snooze_state INTEGER DEFAULT 0");
        }
    }
}
