/*
 * Robolectric tests for manual backup into a picked folder and restore from a picked file, both
 * reached from the launcher through the main menu, Settings and backup_restore. The nested
 * provider serves a directory under the external cache dir as "root" and "root/<name>" documents,
 * so whatever the app writes or reads through the Storage Access Framework lands in real files.
 * setUp clears the executor and database singletons, registers the provider and seeds holidays.
 * The helpers then answer each picker request, and they drain the IO executor and main looper
 * before a test checks toasts and files. Results are checked by comparing the database file with
 * the backup byte for byte.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;
import net.zaldatec.encircle_calendar_neo.R;

/**
 * Backup into a folder and restore from a file, both picked through the Storage Access
 * Framework, from the app's start (main menu > Settings > backup_restore).
 */
@RunWith(RobolectricTestRunner.class)
public class ManualBackupRestoreTest {

    /** A document provider over a folder, as the system's picker serves one: ids "root" and "root/name". */
    public static final class Saf extends DocumentsProvider {
        /**
         * The tree and document URIs built in the tests use this authority, and setUp registers
         * the provider under it.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * Read on every id lookup, so reassigning it, as setUp and the failure test do, changes
         * where every later id resolves.
         */
        static File root;

        private static File file(String documentId) {
            // Other ids drop their first five characters, "root/", and resolve under root:
            // "root/old.db" becomes root/old.db. The file need not exist at this point.
            return documentId.equals("root") ? root : new File(root, documentId.substring(5));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // An empty cursor, so no roots are listed.
            return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME});
            // getName works on a path that does not exist, so any id gets a row.
            cursor.addRow(new Object[]{documentId, file(documentId).getName()});
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            // No children are listed.
            return new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID});
        }

        @Override
        public boolean isChildDocument(String parentId, String documentId) {
            // A child by id prefix: "root/old.db" is a child of "root".
            return documentId.startsWith(parentId + "/");
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            // ParcelFileDescriptor.open throws FileNotFoundException when the file cannot be
            // opened, which is how "root/gone.db" fails in the restore test.
            return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
            try {
                // createNewFile returns false for an existing name and throws IOException when the
                // parent folder is missing. Both cases end in the FileNotFoundException below. On
                // success the new id is the parent id, a slash and the name, e.g. "root/plain.db".
                if (new File(file(parentId), displayName).createNewFile()) {
                    return parentId + "/" + displayName;
                }
            } catch (IOException ignored) {
            }
            throw new FileNotFoundException(displayName);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured once per test, so the seeded holidays cover this year and next.
     */
    private final LocalDate today = LocalDate.now();

    @Before
    public void setUp() {
        // Setting both singletons to null makes this test's getInstance calls start from fresh
        // objects rather than ones left by an earlier test.
        TaskExecutors.instance = null;
        CalendarDatabaseHelper.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.GET_ACCOUNTS);
        Saf.root = new File(app.getExternalCacheDir(), "Documents");
        Saf.root.mkdirs();
        // DocumentsProvider accepts its info only when it is exported, grants URI permissions and
        // requires MANAGE_DOCUMENTS for reading and writing. Without these fields create() fails.
        ProviderInfo info = new ProviderInfo();
        info.authority = Saf.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Saf.class).create(info);
        // This year's and next year's holidays are there, so the main screen fetches none.
        for (int y = today.getYear(); y <= today.getYear() + 1; y++) {
            // Each row is January 1 of year y.
            db().execSQL("INSERT INTO T_HOLIDAY VALUES (?, 1, 1, '元日')", new Object[]{y});
        }
    }

    static SQLiteDatabase db() {
        return CalendarDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** Marks today on the main calendar. */
    static void mark(int circle, String memo) {
        LocalDate today = LocalDate.now();
        // calendar_id 0 is the main calendar. The trailing -1, -1, 0 match the hour, minute and
        // alert values MarkDayTest reads back for a day with no time.
        db().execSQL("INSERT OR REPLACE INTO T_CIRCLE VALUES (0, ?, ?, ?, ?, ?, -1, -1, 0)",
                new Object[]{today.getYear(), today.getMonthValue(), today.getDayOfMonth(), circle, memo});
    }

    static byte[] database() throws IOException {
        // The raw database file, which backups must copy exactly and restores must reproduce
        // exactly.
        return Files.readAllBytes(RuntimeEnvironment.getApplication().getDatabasePath("encircle_calendar_neo.db").toPath());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the IO executor finish its queue and the main thread run what it posted, twice over. */
    static void finishBackgroundWork() throws Exception {
        // The second round catches work that main-thread callbacks from the first round queued on
        // the IO executor. The wait on an empty task returns once it has run. The cast fails
        // unless ioExecutor is an ExecutorService.
        for (int i = 0; i < 2; i++) {
            idle();
            ((ExecutorService) TaskExecutors.getInstance().ioExecutor).submit(() -> { }).get(30, TimeUnit.SECONDS);
            idle();
        }
    }

    static void clickPreference(FragmentActivity activity, String key) {
        ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.setting)).findPreference(key).performClick();
        idle();
    }

    static String message() {
        // Reads the message of whichever dialog was shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static Intent launcher() {
        // An explicit launcher intent, so ActivityMain starts as it would from the home screen.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivityMain.class);
    }

    /** Main menu > Settings > backup_restore. */
    static ActivityBackupRestore open() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, launcher()).setup().get();
        // The overflow button opens a popup window. Its content is searched for the menu list
        // below.
        main.findViewById(R.id.IB_MORE).performClick();
        idle();
        ListView menu = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // The item whose text equals the Settings label is clicked. The next started activity is
        // then the settings screen.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (main.getString(R.string.menu_main_setting).equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                menu.performItemClick(null, i, i);
            }
        }
        // The intent ActivityMain started is used, so the extras the app passes are kept.
        ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class, shadowOf(main).getNextStartedActivity()).setup().get();
        clickPreference(settings, "backup_restore");
        return Robolectric.buildActivity(ActivityBackupRestore.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /**
     * A depth-first search that returns the first ListView it finds, or null when there is none.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof check sits in the loop condition, so a view that is not a group ends the
        // loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The memo the main screen shows for today, opened from the launcher. */
    static String mainScreenMemo() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, launcher()).setup().get();
        idle();
        // Asks the adapter for the fragment of the page now showing, i.e. the current month.
        ActivityMain.MainFragment page = (ActivityMain.MainFragment) main.adapter.instantiateItem(main.viewPager, main.viewPager.getCurrentItem());
        return page.memoView.getText().toString();
    }

    /** The table's rows, one line each. */
    static String rows(String table) {
        StringBuilder out = new StringBuilder();
        // Ordering by the first four columns makes the text independent of row order, so
        // before-and-after strings compare content only.
        try (Cursor cursor = db().rawQuery("SELECT * FROM " + table + " ORDER BY 1, 2, 3, 4", null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Columns are joined by commas and each row ends with a newline. A null column
                    // is written as "null".
                    out.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "," : "\n");
                }
            }
        }
        return out.toString();
    }

    /** Answers the picker the activity started, as the system would, with the picked URI. */
    private static Intent pick(Activity activity, String action, Uri picked) {
        // Takes the oldest pending for-result request. Its action is checked before the result is
        // delivered.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Idling lets the activity's result handler run before the caller continues. The request
        // intent is returned so its type can be checked.
        idle();
        return request.intent;
    }

    /** Menu backup, pick the root folder: the file name dialog it then shows. */
    private static FileNameDialog startBackup(ActivityBackupRestore activity) {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.M_MANUAL_BACKUP));
        // The tree URI for the provider's "root" folder, as the folder picker would return it.
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, DocumentsContract.buildTreeDocumentUri(Saf.AUTHORITY, "root"));
        return (FileNameDialog) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_BACKUP_NAME");
    }

    private static void ok(FileNameDialog dialog) throws Exception {
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The backup runs in the background, so the executor and looper are drained before the
        // caller checks the outcome.
        finishBackgroundWork();
    }

    private void startRestore(ActivityBackupRestore activity) {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.M_MANUAL_RESTORE));
        assertEquals(app.getString(R.string.msg_restore_check), message());
        // The picker opens only after the confirm.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backsUpTheDatabaseUnderTheKeptName() throws Exception {
        mark(5, "backup me");
        ActivityBackupRestore activity = open();
        // Without a Google account the screen opens, the Drive items off.
        PreferenceFragmentCompat drive = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.setting);
        assertFalse(drive.findPreference("backup").isEnabled());
        assertFalse(drive.findPreference("restore").isEnabled());

        FileNameDialog dialog = startBackup(activity);
        String name = dialog.fileNameEdit.getText().toString();
        // The suggested name is the app name, an underscore, eight digits, another underscore and
        // six digits.
        assertTrue(name, name.matches(app.getString(R.string.app_name) + "_\\d{8}_\\d{6}"));
        ok(dialog);

        assertEquals(app.getString(R.string.msg_backup_successful), ShadowToast.getTextOfLatestToast());
        // The file is the suggested name plus ".db", and it must equal the database exactly.
        assertArrayEquals(database(), Files.readAllBytes(new File(Saf.root, name + ".db").toPath()));
    }

    @Test
    public void fileNameRules() throws Exception {
        ActivityBackupRestore activity = open();
        FileNameDialog dialog = startBackup(activity);
        // A blank name is refused and the dialog stays.
        dialog.fileNameEdit.setText("   ");
        ok(dialog);
        assertEquals(app.getString(R.string.msg_file_name_blank), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
        // The refused name created nothing in the folder.
        assertEquals(0, Saf.root.list().length);

        // .db is added unless the name ends with it (case-sensitive); the Done key submits too.
        dialog.fileNameEdit.setText(" memo.DB ");
        dialog.fileNameEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        finishBackgroundWork();
        // The first backup closed its dialog, so a second backup is started for the next name.
        dialog = startBackup(activity);
        dialog.fileNameEdit.setText("plain.db");
        ok(dialog);
        assertTrue(new File(Saf.root, "memo.DB.db").isFile());
        assertTrue(new File(Saf.root, "plain.db").isFile());
        // Exactly these two files exist: plain.db got no second suffix and nothing else was
        // written.
        assertEquals(2, Saf.root.list().length);
    }

    @Test
    public void restoresThePickedFileAfterTheConfirm() throws Exception {
        mark(4, "from the backup");
        int next = today.getYear() + 1;
        // A next-year row with a 9:00 time and a matching notification row go into the backup, so
        // the restore has an alert to arm.
        db().execSQL("INSERT INTO T_CIRCLE VALUES (0, ?, 1, 1, 2, 'alert', 9, 0, 1)", new Object[]{next});
        db().execSQL("INSERT INTO T_NOTIFICATION VALUES (0, ?, 1, 1, ?, 1, 1, 9, 0, 0)", new Object[]{next, next});
        // The backup is a plain copy of the database file, taken before the tables are cleared and
        // today is re-marked as "current".
        Files.write(new File(Saf.root, "old.db").toPath(), database());
        db().execSQL("DELETE FROM T_NOTIFICATION");
        db().execSQL("DELETE FROM T_CIRCLE");
        mark(9, "current");

        ActivityBackupRestore activity = open();
        startRestore(activity);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        Intent picker = pick(activity, Intent.ACTION_OPEN_DOCUMENT, DocumentsContract.buildDocumentUri(Saf.AUTHORITY, "root/old.db"));
        // The file picker is limited to the octet-stream type.
        assertEquals("application/octet-stream", picker.getType());
        finishBackgroundWork();

        assertEquals(app.getString(R.string.msg_restore_successful), ShadowToast.getTextOfLatestToast());
        // After the restore the database file equals the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(Saf.root, "old.db").toPath()), database());
        // The restored alert is armed again and the new counts are broadcast.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The newest broadcast carries the counts the restore sent.
        assertArrayEquals(new int[]{1, 0}, broadcasts.get(broadcasts.size() - 1).getIntArrayExtra("notifications_count"));
        // The main screen shows the backup's memo for today, not the "current" memo marked after
        // the backup was taken.
        assertEquals("from the backup", mainScreenMemo());
    }

    @Test
    public void cancellingTheConfirmChangesNothing() throws Exception {
        mark(9, "current");
        String before = rows("T_CIRCLE");
        ActivityBackupRestore activity = open();
        startRestore(activity);
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        finishBackgroundWork();
        // Cancelling started no picker and left the rows untouched.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(before, rows("T_CIRCLE"));
    }

    @Test
    public void failuresReportTheirMessage() throws Exception {
        mark(9, "current");
        String before = rows("T_CIRCLE");
        ActivityBackupRestore activity = open();
        // A picked file that cannot be read leaves the database as it was.
        startRestore(activity);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // gone.db does not exist, so openDocument throws.
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, DocumentsContract.buildDocumentUri(Saf.AUTHORITY, "root/gone.db"));
        finishBackgroundWork();
        assertEquals(app.getString(R.string.msg_restore_error), ShadowToast.getTextOfLatestToast());
        assertEquals(before, rows("T_CIRCLE"));

        // The picked folder is gone before the file is made.
        FileNameDialog dialog = startBackup(activity);
        // The root is moved to a folder that does not exist after the dialog is already showing.
        // createDocument's createNewFile then throws, and the backup reports its error.
        Saf.root = new File(Saf.root, "removed");
        ok(dialog);
        assertEquals(app.getString(R.string.msg_backup_error), ShadowToast.getTextOfLatestToast());
    }
}
