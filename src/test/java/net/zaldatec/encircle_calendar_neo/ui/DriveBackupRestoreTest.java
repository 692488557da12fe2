/*
 * Robolectric tests for Drive backup and restore on the backup_restore screen. Each test starts a
 * local HTTP server through GoogleApiServer on a free port, storing Drive metadata as .json files
 * and file contents in a temporary folder, and points the app at it through the api_root_url
 * preference. The account chooser and Play services sign-in are answered by handing results back
 * to the activity, after which tests confirm backup or restore and inspect the server folder, the
 * database bytes, toasts and preference summaries. Helpers imported from ManualBackupRestoreTest
 * open the screen, change and read the database, and drain background work.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import static net.zaldatec.encircle_calendar_neo.ui.ManualBackupRestoreTest.clickButton;
import static net.zaldatec.encircle_calendar_neo.ui.ManualBackupRestoreTest.clickPreference;
import static net.zaldatec.encircle_calendar_neo.ui.ManualBackupRestoreTest.database;
import static net.zaldatec.encircle_calendar_neo.ui.ManualBackupRestoreTest.db;
import static net.zaldatec.encircle_calendar_neo.ui.ManualBackupRestoreTest.finishBackgroundWork;
import static net.zaldatec.encircle_calendar_neo.ui.ManualBackupRestoreTest.idle;
import static net.zaldatec.encircle_calendar_neo.ui.ManualBackupRestoreTest.mainScreenMemo;
import static net.zaldatec.encircle_calendar_neo.ui.ManualBackupRestoreTest.mark;
import static net.zaldatec.encircle_calendar_neo.ui.ManualBackupRestoreTest.message;
import static net.zaldatec.encircle_calendar_neo.ui.ManualBackupRestoreTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.auth.TokenCredential;
import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityBackupRestore.BackupRestoreFragment;
import standin.GoogleApiServer;

/**
 * Google Drive backup and restore from the app's start (main menu > Settings >
 * backup_restore), against the stand-in API server on loopback and the stand-in sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupRestoreTest {
    /**
     * Two account names, so switching accounts can be checked against the signed-in email and the
     * token carried by Drive calls.
     */
    private static final String ACCOUNT = "someone@example.com";
    private static final String OTHER = "another@example.com";

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Folder the server writes Drive files into; driveFiles reads its metadata.
     */
    private File drive;

    @Before
    public void setUp() throws Exception {
        // Both singletons cleared so getInstance builds new ones for this test's application.
        TaskExecutors.instance = null;
        CalendarDatabaseHelper.instance = null;
        // GET_ACCOUNTS granted up front so the account chooser path runs without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.GET_ACCOUNTS);
        int year = LocalDate.now().getYear();
        // Holiday rows for this and next year are stored so the first-run holiday fetch does not
        // start.
        db().execSQL("INSERT INTO T_HOLIDAY VALUES (?, 1, 1, '元日'), (?, 1, 1, '元日')", new Object[]{year, year + 1});
        drive = temporary.newFolder("drive");
        // Port 0 lets the system pick a free port, read back when the url is written.
        server = GoogleApiServer.start(0, drive);
        // commit writes synchronously, so the url is in place before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("api_root_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    @After
    public void tearDown() {
        // Stops at once with no grace period for open exchanges.
        server.stop(0);
    }

    private static BackupRestoreFragment screen(ActivityBackupRestore activity) {
        // The backup screen's fragment sits in the R.id.setting container.
        return (BackupRestoreFragment) activity.getSupportFragmentManager().findFragmentById(R.id.setting);
    }

    /** account_name: the chooser answered with the account as Play services answers. */
    private static void answerChooser(ActivityBackupRestore activity, String name) {
        // Tapping account_name starts the Play services account chooser for a result; the reply
        // carries the name and the "com.google" type as the chooser does.
        clickPreference(activity, "account_name");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        idle();
    }

    /** The account chosen, then the sign-in it starts answered by the stand-in sign-in activity. */
    private static ActivityBackupRestore chooseAccount() throws Exception {
        ActivityBackupRestore activity = open();
        answerChooser(activity, ACCOUNT);
        signIn(activity, ACCOUNT);
        return activity;
    }

    /** The sign-in screen that the screen started, for the name, answered by the stand-in. */
    private static void signIn(ActivityBackupRestore activity, String name) throws Exception {
        // The sign-in screen is the next activity started for a result and must name the chosen
        // account.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(name, signIn.intent.getStringExtra(SignInHubActivity.EXTRA_ACCOUNT_NAME));
        // Creating SignInHubActivity is enough for it to finish with a result, which is then
        // handed back to the backup screen.
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).create().get();
        assertTrue(hub.isFinishing());
        shadowOf(activity).receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        // The screen finishes the sign-in in the background, so its results are visible only after
        // draining.
        finishBackgroundWork();
    }

    /**
     * Taps the preference, checks the confirm's text, answers OK and waits for the backup or
     * restore work.
     */
    private static void confirm(ActivityBackupRestore activity, String key, int message) throws Exception {
        clickPreference(activity, key);
        assertEquals(activity.getString(message), message());
        clickButton(AlertDialog.BUTTON_POSITIVE);
        finishBackgroundWork();
    }

    /** The metadata of the files kept on the stand-in Drive. */
    private List<JsonObject> driveFiles() throws Exception {
        List<JsonObject> files = new ArrayList<>();
        for (File file : drive.listFiles((dir, name) -> name.endsWith(".json"))) {
            files.add(JsonParser.parseString(new String(Files.readAllBytes(file.toPath()))).getAsJsonObject());
        }
        return files;
    }

    @Test
    public void choosingTheAccountSignsIn() throws Exception {
        BackupRestoreFragment screen = screen(chooseAccount());
        assertEquals(ACCOUNT, PreferenceManager.getDefaultSharedPreferences(app).getString("account_name", null));
        assertEquals(ACCOUNT, screen.accountPref.getSummary());
        assertEquals(ACCOUNT, screen.signedInAccount.email);
        assertTrue(screen.signedInAccount.grantedScopes.contains(new Scope(1, "https://www.googleapis.com/auth/drive.file")));
        assertTrue(screen.backupPref.isEnabled());
        // No backup on Drive yet: no last-backup line and nothing to restore.
        assertEquals("", screen.backupPref.getSummary().toString());
        assertFalse(screen.restorePref.isEnabled());

        // Opened again, the stored sign-in is used without asking.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityBackupRestore again = open();
        finishBackgroundWork();
        // The stored sign-in is reused, so no activity is started.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(screen(again).backupPref.isEnabled());

        // Another account chosen with the client in place: the old sign-in is dropped and the
        // sign-in screen starts for the new name, whose token the Drive calls then carry.
        while (shadowOf(again).getNextStartedActivityForResult() != null) {
            // drop the earlier starts
        }
        answerChooser(again, OTHER);
        signIn(again, OTHER);
        assertEquals(OTHER, screen(again).signedInAccount.email);
        // Drive requests are initialized with a TokenCredential whose token equals the new
        // account's name.
        assertEquals(OTHER, ((TokenCredential) screen(again).driveService.getRequestFactory().getInitializer()).token);
        confirm(again, "backup", R.string.msg_backup_check);
        assertEquals(app.getString(R.string.msg_backup_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backsUpIntoTheAppFolderOnDrive() throws Exception {
        mark(6, "on drive");
        ActivityBackupRestore activity = chooseAccount();
        // Two backups in a row: the second must replace the first copy instead of adding another.
        confirm(activity, "backup", R.string.msg_backup_check);
        confirm(activity, "backup", R.string.msg_backup_check);
        assertEquals(app.getString(R.string.msg_backup_successful), ShadowToast.getTextOfLatestToast());

        // One folder named after the app, holding one copy of the database: the older one is gone.
        List<JsonObject> files = driveFiles();
        // Exactly two metadata files: the app folder and one database copy.
        assertEquals(2, files.size());
        // Only the copy's metadata has a size, which tells it apart from the folder.
        JsonObject folder = files.get(0).has("size") ? files.get(1) : files.get(0);
        JsonObject copy = files.get(0).has("size") ? files.get(0) : files.get(1);
        assertEquals(app.getString(R.string.app_name), folder.get("name").getAsString());
        assertEquals("application/vnd.google-apps.folder", folder.get("mimeType").getAsString());
        assertEquals("encircle_calendar_neo.db", copy.get("name").getAsString());
        // The copy's first parent is the folder's id.
        assertEquals(folder.get("id"), copy.getAsJsonArray("parents").get(0));
        byte[] bytes = database();
        // The uploaded bytes equal the current database file byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(new File(drive, copy.get("id").getAsString()).toPath()));

        // The last-backup line: date and size.
        String summary = screen(activity).backupPref.getSummary().toString();
        // The summary starts with the previous-backup label and today's date as yyyy/MM/dd
        // followed by a space.
        assertTrue(summary, summary.startsWith(app.getString(R.string.str_previous_backup)
                + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd "))));
        // The size in whole KB by integer division, then ".0KB"; 36864 bytes give 36 and the
        // suffix "36.0KB".
        assertTrue(summary, summary.endsWith("\n" + app.getString(R.string.str_size) + (bytes.length / 1024) + ".0KB"));
        assertTrue(screen(activity).restorePref.isEnabled());
    }

    @Test
    public void restoresTheDriveCopy() throws Exception {
        // Marked before the backup, so the Drive copy holds it.
        mark(4, "from drive");
        ActivityBackupRestore activity = chooseAccount();
        confirm(activity, "backup", R.string.msg_backup_check);
        byte[] copy = database();
        // Changed after the backup, so a restore must bring back the earlier state.
        mark(9, "current");
        // Cleared so only broadcasts from the restore are checked.
        shadowOf(app).clearBroadcastIntents();

        confirm(activity, "restore", R.string.msg_restore_check);
        assertEquals(app.getString(R.string.msg_restore_successful), ShadowToast.getTextOfLatestToast());
        // The database file must equal the copy taken just after the backup.
        assertArrayEquals(copy, database());
        // Alarms re-armed and their counts broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra("notifications_count")));
        assertEquals("from drive", mainScreenMemo());
    }

    @Test
    public void aFailedUploadKeepsThePreviousBackup() throws Exception {
        ActivityBackupRestore activity = chooseAccount();
        confirm(activity, "backup", R.string.msg_backup_check);
        // JsonObject compares by content, so the set matches only if every metadata file is
        // unchanged.
        Set<JsonObject> before = new HashSet<>(driveFiles());
        // The upload no longer reaches the server, as when the network drops.
        server.removeContext("/upload/drive/v3/");
        confirm(activity, "backup", R.string.msg_backup_check);
        assertNotEquals(app.getString(R.string.msg_backup_successful), ShadowToast.getTextOfLatestToast());
        // The earlier copy is neither deleted nor joined by a new one.
        assertEquals(before, new HashSet<>(driveFiles()));
    }

    @Test
    public void aDownloadCutShortIsNoRestore() throws Exception {
        ActivityBackupRestore activity = chooseAccount();
        confirm(activity, "backup", R.string.msg_backup_check);
        // The server announces the whole file, sends its first bytes and drops the connection.
        byte[] copy = database();
        server.removeContext("/download/drive/v3/");
        server.createContext("/download/drive/v3/", exchange -> {
            // The header promises copy.length bytes but only the first 100 are written before
            // closing.
            exchange.sendResponseHeaders(200, copy.length);
            exchange.getResponseBody().write(copy, 0, 100);
            exchange.close();
        });
        confirm(activity, "restore", R.string.msg_restore_check);
        // The truncated body must not be reported as a successful restore.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.msg_restore_successful)));
    }

    @Test
    public void aFailedSignInShowsItsCode() throws Exception {
        ActivityBackupRestore activity = open();
        answerChooser(activity, ACCOUNT);
        // Play services answers a failed sign-in with its Status and no account.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // A failed sign-in: the result holds a Status with code 7 and no account.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", new Status(7)));
        finishBackgroundWork();
        BackupRestoreFragment screen = screen(activity);
        // The toast shows the status code from that result.
        assertEquals("signInResult:failed code=7", ShadowToast.getTextOfLatestToast());
        assertNull(screen.signedInAccount);
        assertFalse(screen.backupPref.isEnabled());
        // Nothing was created on Drive since no sign-in succeeded.
        assertEquals(0, drive.list().length);

        // The same account chosen again: the sign-in screen starts once more.
        answerChooser(activity, ACCOUNT);
        signIn(activity, ACCOUNT);
        assertEquals(ACCOUNT, screen.signedInAccount.email);
        assertTrue(screen.backupPref.isEnabled());
    }
}
