/*
 * Exercises ActivityAlarmSetting under Robolectric: setUp stores a device default alarm sound,
 * makes every media source report a 1000 ms duration and builds the screen directly, while open()
 * reaches it through the settings screen after seeding holidays. Tests tap rows and pick items in
 * the single-choice dialogs, move seek bars and click check boxes, then compare the default shared
 * preferences and the summary text views. The sound tests cover the media-audio permission
 * request, the ringtone picker on request code 2, and a document picker on request code 3 whose
 * file name comes from the nested Documents provider.
 */
package net.zaldatec.encircle_calendar_neo.ui;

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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import app.storage.CalendarDatabaseHelper;
import net.zaldatec.encircle_calendar_neo.R;

/** Every alarm setting is stored and shown in its summary. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAlarmSettingTest {

    /** A document provider answering the picked audio file's display name. */
    public static final class Documents extends ContentProvider {
        /**
         * Returning true lets Robolectric treat the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment() + ".mp3"});
            return c;
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    /**
     * Replaced by open() or a fresh build in tests that need a differently reached screen.
     */
    private ActivityAlarmSetting activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device's default alarm sound; every sound can be played.
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, "content://media/internal/audio/media/1");
        // MediaInfo(1000, 0) makes every data source report a 1000 ms duration with no preparation
        // delay, so any stored sound is playable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        activity = Robolectric.buildActivity(ActivityAlarmSetting.class).setup().get();
    }

    @After
    public void tearDown() {
        // Only tests that call open() create the database, so the helper may be null here.
        if (CalendarDatabaseHelper.instance != null) {
            CalendarDatabaseHelper.instance.close();
            CalendarDatabaseHelper.instance = null;
        }
    }

    /** Launcher start (holidays stored, so nothing is fetched), main menu > Settings > alarm_setting. */
    private ActivityAlarmSetting open() {
        // Cleared so the holiday rows go into a database opened for this application, for this
        // year and next.
        CalendarDatabaseHelper.instance = null;
        for (int y = LocalDate.now().getYear(); y <= LocalDate.now().getYear() + 1; y++) {
            // The positional VALUES fill year, month 1, day 1 and a title.
            CalendarDatabaseHelper.getInstance(app).getWritableDatabase().execSQL("INSERT INTO T_HOLIDAY VALUES (?, 1, 1, '元日')", new Object[]{y});
        }
        ActivitySetting settings = CalendarListDialogFragmentTest.openSettings();
        CalendarListDialogFragmentTest.clickPreference(settings, "alarm_setting");
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityAlarmSetting.class.getName(), next.getComponent().getClassName());
        // Built from the intent the settings screen started, so it carries whatever extras that
        // screen put on it.
        return Robolectric.buildActivity(ActivityAlarmSetting.class, next).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row, then an item of the single-choice dialog it opens. */
    private void choose(int row, int item) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Uses the item index as both position and id; after idling, the dialog is expected to
        // have closed itself on the choice.
        dialog.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void choicesAreStoredAndShownInTheirSummaries() {
        activity = open();
        assertEquals("10分", text(R.id.tv_snooze_interval_summary));
        assertEquals("5分", text(R.id.tv_auto_stop_summary));
        choose(R.id.ll_snooze_interval, 1);
        assertEquals(1, prefs.getInt("snooze_interval", -1));
        assertEquals("3分", text(R.id.tv_snooze_interval_summary));
        choose(R.id.ll_snooze_cnt, 2);
        assertEquals(2, prefs.getInt("snooze_cnt", -1));
        assertEquals("3回", text(R.id.tv_snooze_cnt_summary));
        choose(R.id.ll_manner_mode, 0);
        assertEquals(0, prefs.getInt("manner_mode", -1));
        assertEquals("鳴らさない", text(R.id.tv_manner_mode_summary));
        choose(R.id.ll_auto_stop, 4);
        assertEquals(4, prefs.getInt("auto_stop", -1));
        assertEquals("15分", text(R.id.tv_auto_stop_summary));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.sb_alarm_volume_a).getVisibility());
        choose(R.id.ll_audio_stream, 1);
        assertEquals(1, prefs.getInt("audio_stream", -1));
        assertEquals("メディア", text(R.id.tv_audio_stream_summary));
        // Choosing index 1 for the audio stream hides the alarm-stream volume bar and shows the
        // media-stream one.
        assertEquals(View.GONE, activity.findViewById(R.id.sb_alarm_volume_a).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sb_alarm_volume_m).getVisibility());
    }

    @Test
    public void volumesAndSwitchesAreStored() {
        ((SeekBar) activity.findViewById(R.id.sb_alarm_volume_a)).setProgress(4);
        ((SeekBar) activity.findViewById(R.id.sb_alarm_volume_m)).setProgress(3);
        assertEquals(4, prefs.getInt("alarm_volume_a", -1));
        assertEquals(3, prefs.getInt("alarm_volume_m", -1));

        ((CheckBox) activity.findViewById(R.id.cb_alarm_vibrator)).performClick();
        assertTrue(prefs.getBoolean("alarm_vibrator", false));
        // Snooze is automatic by default, so the snooze-count row is visible; unchecking it stores
        // false and hides that row.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_snooze_cnt).getVisibility());
        ((CheckBox) activity.findViewById(R.id.cb_snooze_auto)).performClick();
        assertFalse(prefs.getBoolean("snooze_auto", true));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_snooze_cnt).getVisibility());

        activity.findViewById(R.id.cb_can_draw_overlays).performClick();
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay box opens the system overlay-permission screen for this package rather than
        // storing a value.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
    }

    @Test
    public void withoutAudioPermissionItIsAskedAndTheDialogOpensAfterTheAnswer() {
        // Without READ_MEDIA_AUDIO granted, tapping the sound row asks for it with request code 1
        // and opens no dialog yet.
        activity.findViewById(R.id.ll_alarm_sound).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, request.requestedPermissions[0]);
        assertNull(ShadowDialog.getLatestDialog());

        // Even a denial shows the storage permission toast and then opens the sound dialog.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.msg_permission_error_storage), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutADeviceAlarmSoundTheScreenOpensSilent() {
        // With no device alarm sound, the summary shows silent.
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, null);
        activity = Robolectric.buildActivity(ActivityAlarmSetting.class).setup().get();
        assertEquals("サイレント", text(R.id.tv_alarm_sound_summary));

        // A stored sound that no longer plays falls back to the (missing) default: silent.
        prefs.edit().putString("alarm_sound", "content://media/internal/audio/media/5").commit();
        // Making every source unplayable makes the stored sound fail, so opening the screen
        // rewrites it to the empty string and shows silent.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        activity = open();
        assertEquals("", prefs.getString("alarm_sound", null));
        assertEquals("サイレント", text(R.id.tv_alarm_sound_summary));
    }

    @Test
    public void soundFromThePickerOrAFileIsStoredAndShown() {
        // Granting the permission up front lets the row open its dialog at once; item 0 starts the
        // ringtone picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        choose(R.id.ll_alarm_sound, 0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(2, picker.requestCode);
        Uri ringtone = Uri.parse("content://media/internal/audio/media/5");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
        assertEquals(ringtone.toString(), prefs.getString("alarm_sound", null));
        assertFalse(text(R.id.tv_alarm_sound_summary).isEmpty());
        // The summary is the ringtone's own title as RingtoneManager reports it.
        assertEquals(RingtoneManager.getRingtone(app, ringtone).getTitle(app), text(R.id.tv_alarm_sound_summary));

        // A result with no picked URI stores the empty string, shown as silent.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals("", prefs.getString("alarm_sound", null));
        assertEquals("サイレント", text(R.id.tv_alarm_sound_summary));

        // Registers the Documents provider under authority test.documents so the picked file's
        // name can be queried.
        Robolectric.buildContentProvider(Documents.class).create("test.documents");
        choose(R.id.ll_alarm_sound, 1);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals("audio/*", open.intent.getType());
        assertEquals(3, open.requestCode);
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.documents/morning")));
        // A document URI is stored with a leading "#", and its summary is the provider's display
        // name.
        assertEquals("#content://test.documents/morning", prefs.getString("alarm_sound", null));
        assertEquals("morning.mp3", text(R.id.tv_alarm_sound_summary));
    }
}
