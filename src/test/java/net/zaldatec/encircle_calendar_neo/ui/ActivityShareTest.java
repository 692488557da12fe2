/*
 * Robolectric tests for ActivityShare that send a calendar to Gmail as a JSON ".neo" file and
 * import such a file into the sub calendar. The file can arrive from the document picker or from
 * another app's VIEW intent. setUp resets the app singletons and clears FileProvider's cache,
 * registers the Documents provider over a Download folder, and seeds holidays, three main-calendar
 * days and one old sub-calendar day. The helpers chain in order: send walks Settings > share >
 * send_mail, exportedDocument copies the export into Documents' folder, and pick or a VIEW intent
 * hands that URI back. importIntoSub then confirms, and calendar() compares the two calendars row
 * by row.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import static net.zaldatec.encircle_calendar_neo.ui.CalendarListDialogFragmentTest.clickButton;
import static net.zaldatec.encircle_calendar_neo.ui.CalendarListDialogFragmentTest.clickItem;
import static net.zaldatec.encircle_calendar_neo.ui.CalendarListDialogFragmentTest.clickPreference;
import static net.zaldatec.encircle_calendar_neo.ui.CalendarListDialogFragmentTest.finishBackgroundWork;
import static net.zaldatec.encircle_calendar_neo.ui.CalendarListDialogFragmentTest.latestAlert;
import static net.zaldatec.encircle_calendar_neo.ui.CalendarListDialogFragmentTest.message;
import static net.zaldatec.encircle_calendar_neo.ui.CalendarListDialogFragmentTest.openSettings;
import static net.zaldatec.encircle_calendar_neo.ui.CalendarListDialogFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;
import net.zaldatec.encircle_calendar_neo.R;

/**
 * A calendar sent as a .neo file by mail, and a .neo file imported into a calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityShareTest {

    /** Test data: another app's documents, as the system picker or a mail app hands them over. */
    public static final class Documents extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; setUp must set it
         * before any test opens a document.
         */
        static File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The one-column cursor gives the URI's last segment as the display name, so
            // ".../document/calendar.neo" is seen as "calendar.neo" and the tests can tell ".neo"
            // from ".txt" files.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is looked up by the same last segment; a name not present in the folder
            // makes open throw FileNotFoundException.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every document reports this type, which is also the type the picker asks for and the
            // type the VIEW intent carries.
            return "application/octet-stream";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The write methods change nothing, so the provider serves files read-only.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Its authority must match the one registered with setupContentProvider in setUp, or the URIs
     * would resolve to no provider.
     */
    private static final String DOCUMENTS = "content://com.android.externalstorage.documents/document/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance; setUp inserts holidays for this year and the next, e.g. 2025
     * and 2026.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);

    @Before
    public void setUp() throws Exception {
        // Clearing both singletons makes getInstance build a fresh executor and database helper
        // for this test's application.
        TaskExecutors.instance = null;
        CalendarDatabaseHelper.instance = null;
        // Each test has its own files dir, while FileProvider keeps the first it saw for the process.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map inside FileProvider, so it is reached by reflection and
        // emptied.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Documents.folder = new File(app.getExternalCacheDir(), "Download");
        Documents.folder.mkdirs();
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        SQLiteDatabase db = CalendarDatabaseHelper.getInstance(app).getWritableDatabase();
        // The loop runs twice, inserting a New Year row for year and year + 1.
        for (int y = year; y <= year + 1; y++) {
            db.execSQL("INSERT INTO T_HOLIDAY VALUES (?, 1, 1, 'New Year')", new Object[]{y});
        }
        // Three main calendar entries, one with an alert; one old sub calendar entry.
        db.execSQL("INSERT INTO T_CIRCLE VALUES (0, 2030, 5, 0, 3, 'May', -1, -1, 0)");
        db.execSQL("INSERT INTO T_CIRCLE VALUES (0, 2030, 5, 6, 7, 'Dentist', 9, 30, 4)");
        // Calendar id and the day it belongs to (2030, 5, 6), then the alert's year, month, day,
        // hour, minute and snooze state, which reappear as alertEvent in the export.
        db.execSQL("INSERT INTO T_NOTIFICATION VALUES (0, 2030, 5, 6, 2030, 5, 6, 9, 15, 0)");
        db.execSQL("INSERT INTO T_CIRCLE VALUES (0, 2030, 6, 1, 12, '', -1, -1, 0)");
        // The one sub-calendar row; the import test shows it is gone afterwards and the rollback
        // test shows it survives a failed import.
        db.execSQL("INSERT INTO T_CIRCLE VALUES (1, 2001, 1, 2, 1, 'old', -1, -1, 0)");
    }

    /** Settings > share. */
    private static ActivityShare openShare() {
        ActivitySetting settings = openSettings();
        clickPreference(settings, "share");
        // ActivityShare is built from the intent that Settings started, so it gets the same extras
        // a real launch would.
        return Robolectric.buildActivity(ActivityShare.class, shadowOf(settings).getNextStartedActivity())
                .setup().get();
    }

    /** send_mail, confirm, and choose the calendar by its name. */
    private ActivityShare send(int calendarName) throws Exception {
        ActivityShare share = openShare();
        clickPreference(share, "send_mail");
        assertEquals(app.getString(R.string.msg_send_mail_check), message());
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // The calendar list item is chosen by its visible label.
        clickItem(latestAlert().getListView(), app.getString(calendarName));
        // The export runs in the background, so the export file and the mail intent exist only
        // once this returns.
        finishBackgroundWork();
        return share;
    }

    /** The table's rows of one calendar. */
    private static String calendar(String table, int id) {
        // Drops every newline-terminated line not starting with the id and a comma; for id 1 the
        // "0,2030,..." lines go and "1,2001,..." stays.
        return rows(table).replaceAll("(?m)^(?!" + id + ",).*\\n", "");
    }

    @Test
    public void sendsTheMainCalendarAsANeoFileToGmail() throws Exception {
        send(R.string.str_default_name_main);
        // getNextStartedActivity takes the intent off the queue, so a second call would not return
        // it again.
        Intent mail = shadowOf(app).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals(app.getString(R.string.str_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.msg_mail_body), mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("net.zaldatec.encircle_calendar_neo.fileprovider", stream.getAuthority());
        // Exactly one file in files/export, which the mail's stream URI must point to.
        File[] exported = new File(app.getFilesDir(), "export").listFiles();
        assertEquals(1, exported.length);
        String json = new String(Files.readAllBytes(exported[0].toPath()), StandardCharsets.UTF_8);
        // The FileProvider serves that file to the mail app.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertEquals(json, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Only the three main-calendar days are exported, in month and day order; only Dentist
        // carries an alertEvent, built from its T_NOTIFICATION row.
        assertEquals("[{\"year\":2030,\"month\":5,\"day\":0,\"dayOfWeek\":0,\"today\":false,\"selected\":false,"
                + "\"circleDetail\":{\"circle\":3,\"memo\":\"May\",\"hour\":-1,\"minute\":-1,\"alert\":0}},"
                + "{\"year\":2030,\"month\":5,\"day\":6,\"dayOfWeek\":1,\"today\":false,\"selected\":false,"
                + "\"circleDetail\":{\"circle\":7,\"memo\":\"Dentist\",\"hour\":9,\"minute\":30,\"alert\":4},"
                + "\"alertEvent\":{\"year\":2030,\"month\":5,\"day\":6,\"hour\":9,\"minute\":15,\"snoozeState\":0}},"
                + "{\"year\":2030,\"month\":6,\"day\":1,\"dayOfWeek\":6,\"today\":false,\"selected\":false,"
                + "\"circleDetail\":{\"circle\":12,\"memo\":\"\",\"hour\":-1,\"minute\":-1,\"alert\":0}}]", json);
    }

    @Test
    public void refusesToSendAnEmptyCalendar() throws Exception {
        // With its one row deleted, the sub calendar has nothing to send.
        CalendarDatabaseHelper.getInstance(app).getWritableDatabase().delete("T_CIRCLE", "calendar_id = 1", null);
        send(R.string.str_default_name_sub);
        assertEquals(app.getString(R.string.msg_send_mail_empty), ShadowToast.getTextOfLatestToast());
        // Refusing leaves no mail intent and never creates the export folder.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(app.getFilesDir(), "export").exists());
    }

    /** Exports the main calendar, and puts the file among another app's documents under that name. */
    private Uri exportedDocument(String name) throws Exception {
        send(R.string.str_default_name_main);
        File[] exported = new File(app.getFilesDir(), "export").listFiles();
        // Files.copy fails if the target already exists, so each name works once per test.
        Files.copy(exported[0].toPath(), new File(Documents.folder, name).toPath());
        return Uri.parse(DOCUMENTS + name);
    }

    /** select_file, and the picker answers with the document. */
    private ActivityShare pick(Uri document) {
        ActivityShare share = openShare();
        clickPreference(share, "select_file");
        // The picker is started for a result, so the test must answer it through receiveResult.
        Intent picker = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/octet-stream", picker.getType());
        shadowOf(share).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        // Lets the work queued by the result run before the helper returns.
        CalendarListDialogFragmentTest.idle();
        return share;
    }

    /** Confirms the import and chooses the sub calendar. */
    private void importIntoSub() throws Exception {
        assertEquals(app.getString(R.string.msg_import_data_check), message());
        clickButton(AlertDialog.BUTTON_POSITIVE);
        clickItem(latestAlert().getListView(), app.getString(R.string.str_default_name_sub));
        finishBackgroundWork();
    }

    @Test
    public void importsAPickedNeoFileIntoTheSubCalendar() throws Exception {
        Uri document = exportedDocument("calendar.neo");
        pick(document);
        importIntoSub();

        assertEquals(app.getString(R.string.msg_import_data_successful), ShadowToast.getTextOfLatestToast());
        // Calendar 1 becomes calendar 0 with only the leading id rewritten, so the import replaces
        // the old 2001 row rather than adding to it.
        assertEquals(calendar("T_CIRCLE", 0).replaceAll("(?m)^0,", "1,"), calendar("T_CIRCLE", 1));
        // Only the day exported with an alert comes back with one.
        assertEquals("1,2030,5,6,2030,5,6,9,15,0\n", calendar("T_NOTIFICATION", 1));
    }

    @Test
    public void ignoresOtherFilesAndRollsBackAFileThatFailsHalfway() throws Exception {
        // "[]" is valid JSON; the file is left out only because of its name.
        Files.write(new File(Documents.folder, "calendar.txt").toPath(), "[]".getBytes());
        pick(Uri.parse(DOCUMENTS + "calendar.txt"));
        // Counting ".neo" files in the cache dir shows the ".txt" pick left no file there.
        assertEquals(0, app.getCacheDir().listFiles((dir, name) -> name.endsWith(".neo")).length);

        // The second day has no circleDetail: the first is already inserted when it fails.
        String before = rows("T_CIRCLE") + rows("T_NOTIFICATION");
        // The first day parses and is inserted; the second has no circleDetail, so the import
        // fails midway.
        Files.write(new File(Documents.folder, "broken.neo").toPath(), ("[{\"year\":2030,\"month\":1,\"day\":1,"
                + "\"circleDetail\":{\"circle\":1,\"memo\":\"a\"}},{\"year\":2030,\"month\":1,\"day\":2}]").getBytes());
        pick(Uri.parse(DOCUMENTS + "broken.neo"));
        importIntoSub();
        // Both tables match the snapshot, so the first day's insert was undone and the old sub row
        // kept.
        assertEquals(before, rows("T_CIRCLE") + rows("T_NOTIFICATION"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("circleDetail"));
    }

    @Test
    public void importsANeoFileOpenedFromAnotherApp() throws Exception {
        Uri document = exportedDocument("attachment.neo");
        // A VIEW intent with the octet-stream type and the default category, as a mail app would
        // send for an attachment.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(document, "application/octet-stream");
        view.addCategory(Intent.CATEGORY_DEFAULT);
        assertEquals(ActivityShare.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // setup runs the lifecycle on that intent, which leads straight to the import confirmation
        // without the picker.
        Robolectric.buildActivity(ActivityShare.class, view.setClass(app, ActivityShare.class)).setup();
        importIntoSub();
        assertEquals(app.getString(R.string.msg_import_data_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(calendar("T_CIRCLE", 0).replaceAll("(?m)^0,", "1,"), calendar("T_CIRCLE", 1));
    }
}
