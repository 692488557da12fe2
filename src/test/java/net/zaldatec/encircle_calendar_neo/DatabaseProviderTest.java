/*
 * Reaches DatabaseProvider as another app would: through the ContentResolver and the authority the
 * manifest registers. setUp clears the shared helper so this test opens its own database, and
 * tearDown closes and clears it again. The single test first checks the manifest entry. It then
 * writes three T_CIRCLE rows and one T_NOTIFICATION row through the writable database and reads
 * them back through content URIs, with and without projection, selection and sort. Last, it checks
 * that an unknown path returns null and that writes throw and leave the rows as they were.
 */
package net.zaldatec.encircle_calendar_neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.CalendarDatabaseHelper;

/**
 * The read-only provider the sibling app reads through ActivityMain's and ReceiverBoot's URI
 * grants, reached through the ContentResolver as the manifest registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

    private static final String ROOT = "content://net.zaldatec.encircle_calendar_neo.APP_DATABASE/";

    private Context context;

    @Before
    public void setUp() {
        CalendarDatabaseHelper.instance = null;
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Closing before dropping the reference releases the open database before the next test
        // builds a new helper.
        if (CalendarDatabaseHelper.instance != null) {
            CalendarDatabaseHelper.instance.close();
        }
        CalendarDatabaseHelper.instance = null;
    }

    @Test
    public void siblingReadsCirclesAndAlertsOnly() {
        // ActivityMain's and ReceiverBoot's grantUriPermission calls throw a SecurityException on a
        // device unless the provider is declared and allows grants.
        ProviderInfo info = context.getPackageManager().resolveContentProvider(
                "net.zaldatec.encircle_calendar_neo.APP_DATABASE", 0);
        // A null info means no provider is registered for the authority at all.
        assertNotNull(info);
        assertEquals(DatabaseProvider.class.getName(), info.name);
        // grantUriPermissions must be true for those grant calls to succeed. exported false means
        // other apps can reach the provider only through such grants.
        assertTrue(info.grantUriPermissions);
        assertFalse(info.exported);

        SQLiteDatabase db = CalendarDatabaseHelper.getInstance(context).getWritableDatabase();
        // Calendar 0 gets days 5 and 9, calendar 1 gets day 9, all in March 2026, so the filtered
        // query below must return exactly two rows.
        db.insertOrThrow("T_CIRCLE", null, circle(0, 5, "歯医者"));
        db.insertOrThrow("T_CIRCLE", null, circle(0, 9, "会議"));
        db.insertOrThrow("T_CIRCLE", null, circle(1, 9, "副"));
        ContentValues alert = new ContentValues();
        alert.put("calendar_id", 0);
        alert.put("year", 2026);
        alert.put("month", 3);
        alert.put("day", 9);
        alert.put("alert_year", 2026);
        alert.put("alert_month", 3);
        alert.put("alert_day", 9);
        alert.put("alert_hour", 9);
        alert.put("alert_minute", 50);
        db.insertOrThrow("T_NOTIFICATION", null, alert);

        ContentResolver resolver = context.getContentResolver();
        // A null projection and selection return every column of all three rows.
        try (Cursor all = resolver.query(Uri.parse(ROOT + "T_CIRCLE"), null, null, null, null)) {
            assertEquals(3, all.getCount());
        }
        // With projection day and memo, selection calendar_id = 0 and sort day DESC, the cursor
        // must have two columns and the rows day 9 then day 5.
        try (Cursor some = resolver.query(Uri.parse(ROOT + "T_CIRCLE"), new String[]{"day", "memo"},
                "calendar_id = ?", new String[]{"0"}, "day DESC")) {
            assertEquals(2, some.getColumnCount());
            assertTrue(some.moveToFirst());
            assertEquals(9, some.getInt(0));
            assertEquals("会議", some.getString(1));
            assertTrue(some.moveToNext());
            assertEquals("歯医者", some.getString(1));
            assertFalse(some.moveToNext());
        }
        try (Cursor alerts = resolver.query(Uri.parse(ROOT + "T_NOTIFICATION"), null, null, null, null)) {
            assertEquals(1, alerts.getCount());
            assertTrue(alerts.moveToFirst());
            // getColumnIndexOrThrow fails the test if the column is missing, instead of reading
            // index -1.
            assertEquals(50, alerts.getInt(alerts.getColumnIndexOrThrow("alert_minute")));
        }

        // Other paths are not served, and nothing can be written.
        assertNull(resolver.query(Uri.parse(ROOT + "T_HOLIDAY"), null, null, null, null));
        try {
            // delete and insert must throw UnsupportedOperationException; fail() marks the test
            // failed if either one returns.
            resolver.delete(Uri.parse(ROOT + "T_CIRCLE"), null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.insert(Uri.parse(ROOT + "T_CIRCLE"), circle(0, 1, "x"));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // The database is read directly to show that the refused writes left exactly the three
        // rows written above.
        try (Cursor rows = db.rawQuery("SELECT * FROM T_CIRCLE", null)) {
            assertEquals(3, rows.getCount());
        }
    }

    private static ContentValues circle(int calendarId, int day, String memo) {
        // Every row gets circle 1 and alert 0, so only the calendar, day and memo vary between
        // them.
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("year", 2026);
        values.put("month", 3);
        values.put("day", day);
        values.put("circle", 1);
        values.put("memo", memo);
        values.put("alert", 0);
        return values;
    }
}
