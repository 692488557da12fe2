/*
 * Robolectric tests that drive ServiceAlarm along the same path a real alert takes: AlarmScheduler
 * schedules the alert, the shadow AlarmManager fires it, ServiceMain handles the fired intent and
 * starts ServiceAlarm with action.START. setUp clears the database helper singleton and seeds
 * preferences for sound, volumes, vibration and snooze. It also adds one T_CIRCLE and one
 * T_NOTIFICATION row for a day two days ahead, and tearDown closes and clears the helper again.
 * Each test then checks ringing, the notification, the alarm screen, snooze or stop by button,
 * notification action or auto-stop, and what is left afterwards: snooze_state, scheduled alarms
 * and stream volumes.
 */
package net.zaldatec.encircle_calendar_neo.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.almanac.AlarmScheduler;
import app.storage.CalendarDatabaseHelper;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityAlarm;

/** The alarm rings, snoozes, stops and stops by itself. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAlarmTest {
    /**
     * Ends with a dot so that PKG + "action.START" or PKG + "ACTION_ALARM_CIRCLE" gives the full
     * intent action.
     */
    private static final String PKG = "net.zaldatec.encircle_calendar_neo.";
    /**
     * The configured alarm sound; setUp registers it with ShadowMediaPlayer so the service can
     * prepare and play it.
     */
    private static final Uri SOUND = Uri.parse("content://media/internal/audio/media/7");

    private Application app;
    private AudioManager audio;
    /**
     * Two days ahead, so the 9:55 alert on this day lies in the future, and day.plusDays(1) is a
     * day with no rows at all.
     */
    private final LocalDate day = LocalDate.now().plusDays(2);
    private ServiceController<ServiceAlarm> controller;
    private ServiceAlarm service;

    @Before
    public void setUp() {
        // Clearing the singleton makes getInstance below build a new helper against this test's
        // application, instead of reusing one left from an earlier test.
        CalendarDatabaseHelper.instance = null;
        app = RuntimeEnvironment.getApplication();
        // The device's default alarm sound.
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, "content://media/internal/audio/media/1");
        audio = app.getSystemService(AudioManager.class);
        // These starting levels (alarm 2, music 1) differ from the saved levels 6 and 4, so tests
        // can see the service raise a stream and later restore it.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // Registers SOUND as 60000 ms long with no preparation delay; without this,
        // ShadowMediaPlayer would have no media info for the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, SOUND), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // commit() writes synchronously, so the values are in place before any service reads them;
        // the tests expect snooze_interval 1 to give a snooze 3 minutes ahead.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("alarm_sound", SOUND.toString())
                .putInt("alarm_volume_a", 6)
                .putInt("alarm_volume_m", 4)
                .putBoolean("alarm_vibrator", true)
                .putBoolean("show_alarm", true)
                .putInt("snooze_interval", 1)
                .commit();
        // Both rows share the key from key(); the T_CIRCLE row is the entry the service loads as
        // alarmRecord and the screen shows, and the T_NOTIFICATION row holds the 9:55 alert and
        // the snooze_state that snoozeState() reads.
        SQLiteDatabase db = CalendarDatabaseHelper.getInstance(app).getWritableDatabase();
        ContentValues v = key();
        v.put("circle", 3);
        v.put("memo", "会議");
        v.put("hour", 10);
        v.put("minute", 0);
        v.put("alert", 2);
        db.insert("T_CIRCLE", null, v);
        v = key();
        v.put("alert_year", day.getYear());
        v.put("alert_month", day.getMonthValue());
        v.put("alert_day", day.getDayOfMonth());
        v.put("alert_hour", 9);
        v.put("alert_minute", 55);
        db.insert("T_NOTIFICATION", null, v);
    }

    @After
    public void tearDown() {
        // Closing before nulling releases the database so the next setUp opens a new one.
        CalendarDatabaseHelper.instance.close();
        CalendarDatabaseHelper.instance = null;
    }

    /**
     * Builds the columns that identify the day for calendar 0 in both tables; a new ContentValues
     * on each call keeps the T_CIRCLE columns out of the T_NOTIFICATION insert.
     */
    private ContentValues key() {
        ContentValues v = new ContentValues();
        v.put("calendar_id", 0);
        v.put("year", day.getYear());
        v.put("month", day.getMonthValue());
        v.put("day", day.getDayOfMonth());
        return v;
    }

    /**
     * Also commits synchronously, so a change made just before start() is seen by the service.
     */
    private void pref(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, value).commit();
    }

    private void start(LocalDate d) {
        start(d, false);
    }

    /** The alert of the day (a snooze alert if snoozed) as the app sets it fires; ServiceMain starts the alarm. */
    private void start(LocalDate d, boolean snoozed) {
        // Schedules the alert for calendar 0 on d at 9:55, then fires it. The lookup matches the
        // data URI, whose last digit is 1 for a snooze alert and 0 otherwise.
        AlarmScheduler.scheduleAlarm(app, 0, d.getYear(), d.getMonthValue(), d.getDayOfMonth(), snoozed, d.getYear(), d.getMonthValue(), d.getDayOfMonth(), 9, 55);
        alarms().fireAlarm(alarm(PKG + "ACTION_ALARM_CIRCLE", data(d, snoozed ? 1 : 0)));
        // ServiceMain is run synchronously with handleIntent, built from the intent the fired
        // alarm started; ServiceMain in turn starts ServiceAlarm, whose intent is the next started
        // service.
        Robolectric.buildIntentService(ServiceMain.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PKG + "action.START", start.getAction());
        // Delivers the start intent with flags 0 and start id 1.
        controller = Robolectric.buildService(ServiceAlarm.class, start).create().startCommand(0, 1);
        service = controller.get();
        // Runs whatever the service posted to the main looper before the test inspects its state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts it with the overlay permission, so the alarm screen opens and binds the service. */
    private ActivityAlarm startWithScreen() {
        // With overlay permission the service starts ActivityAlarm directly; the test without it
        // shows the screen then comes only from the notification.
        ShadowSettings.setCanDrawOverlays(true);
        // The alarm rings over the lock screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        start(day);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityAlarm.class.getName(), screen.getComponent().getClassName());
        // Must precede building the activity, so the activity's bindService connects to this very
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceAlarm.class), service.onBind(screen));
        ActivityAlarm activity = Robolectric.buildActivity(ActivityAlarm.class, screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Returns the first scheduled alarm whose saved intent has the action and, when data is
     * non-null, that data URI as a string; null means nothing matching is scheduled, which several
     * tests assert.
     */
    private ScheduledAlarm alarm(String action, String data) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (action.equals(i.getAction()) && (data == null || data.equals(String.valueOf(i.getData())))) {
                return a;
            }
        }
        return null;
    }

    /**
     * Calendar id 0, then a 4-digit year, 2-digit month and 2-digit day, then the snooze digit,
     * all after the fixed scheme and host.
     */
    private static String data(LocalDate d, int snooze) {
        return String.format("alarm://net.zaldatec.encircle_calendar_neo/0%04d%02d%02d%d", d.getYear(), d.getMonthValue(), d.getDayOfMonth(), snooze);
    }

    private String snoozeData() {
        return data(day, 1);
    }

    /**
     * Reads the first snooze_state row of calendar 0; the tests expect -1 after a snooze and 0
     * after a stop.
     */
    private int snoozeState() {
        try (Cursor c = CalendarDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT snooze_state FROM T_NOTIFICATION WHERE calendar_id = ?", new String[]{"0"})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Player released, vibration cancelled, alarm stream back to its level of 2 from setUp, and
     * the service out of the foreground and stopped by itself.
     */
    private void assertRingingEnded() {
        assertNull(service.mediaPlayer);
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isCancelled());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private void assertSnoozedFor(int minutes) {
        ScheduledAlarm snooze = alarm(PKG + "ACTION_ALARM_CIRCLE", snoozeData());
        assertNotNull(snooze);
        // Now plus the minutes, cut to a whole minute; the 60000 ms tolerance covers that cut and
        // a minute boundary passing during the test.
        long expected = LocalDateTime.now().plusMinutes(minutes).withSecond(0).withNano(0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertTrue(Math.abs(snooze.getAlarmClockInfo().getTriggerTime() - expected) <= 60000);
        // Only the end of the toast is checked, since its text starts with something other than
        // msg_snooze_setting.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.msg_snooze_setting)));
    }

    @Test
    public void startRingsLoopsVibratesNotifiesAndShowsTheDay() {
        ActivityAlarm activity = startWithScreen();
        assertEquals("会議", service.alarmRecord.circleDetail.memo);
        assertTrue(service.mediaPlayer.isPlaying());
        assertTrue(service.mediaPlayer.isLooping());
        assertEquals(DataSource.toDataSource(app, SOUND), shadowOf(service.mediaPlayer).getDataSource());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(service.mediaPlayer).getAudioAttributes().getUsage());
        // Raised from 2 to the saved alarm_volume_a while ringing.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertArrayEquals(new long[]{0, 1000, 500, 300, 100, 50}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());

        assertEquals(3, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("会議", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("スヌーズ", n.actions[0].title.toString());
        assertEquals("停止", n.actions[1].title.toString());
        ScheduledAlarm autoStop = alarm(PKG + "action.AUTO_STOP", null);
        // The auto-stop alarm is expected 5 minutes after the start, within 10000 ms.
        assertEquals(System.currentTimeMillis() + 5 * 60000, autoStop.getAlarmClockInfo().getTriggerTime(), 10000);

        // Once the screen is bound, the service's host wraps this same activity.
        assertSame(activity, ((ActivityAlarm.AlarmScreenHost) service.alarmHost).getActivity());
        assertEquals(day.getYear() + "年" + day.getMonthValue() + "月", ((TextView) activity.findViewById(R.id.tv_year_month)).getText().toString());
        // Indexed by DayOfWeek value minus 1, since Monday has value 1.
        String[] week = {"月", "火", "水", "木", "金", "土", "日"};
        assertEquals(week[day.getDayOfWeek().getValue() - 1], ((TextView) activity.findViewById(R.id.tv_week)).getText().toString());
        assertEquals(String.valueOf(day.getDayOfMonth()), ((TextView) activity.findViewById(R.id.tv_day)).getText().toString());
        // The memo view shows the entry's 10:00 time from T_CIRCLE, a line break, then the memo.
        assertEquals("10:00\n会議", ((TextView) activity.findViewById(R.id.tv_memo)).getText().toString());
        // The circle value 3 from T_CIRCLE is expected to pick ic_circle_03.
        assertEquals(R.drawable.ic_circle_03, shadowOf(((ImageView) activity.findViewById(R.id.iv_circle)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutOverlayTheScreenComesOnlyThroughTheFullScreenIntent() {
        start(day);
        // Without overlay permission no activity starts; the fullScreenIntent of the foreground
        // notification still carries the screen intent with the day.
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
        assertEquals(ActivityAlarm.class.getName(), screen.getComponent().getClassName());
        assertEquals(day.getDayOfMonth(), screen.getIntExtra("day", 0));
    }

    @Test
    public void soundRules() {
        // Media stream: its own saved volume and usage.
        pref("audio_stream", 1);
        start(day);
        // The music stream is raised to the saved alarm_volume_m of 4, and destroying the service
        // restores it to 1.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioAttributes.USAGE_MEDIA, shadowOf(service.mediaPlayer).getAudioAttributes().getUsage());
        // Each part destroys the service before start() builds a new one; preferences and ringer
        // mode carry over into the next part.
        controller.destroy();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Silent mode with manner_mode 0: vibration only, the volume is left alone.
        pref("audio_stream", 0);
        pref("manner_mode", 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("alarm_vibrator", false).commit();
        // In silent mode with manner_mode 0 the test expects no player and the alarm stream left
        // at 2, yet vibration even though alarm_vibrator is false.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        start(day);
        assertNull(service.mediaPlayer);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        controller.destroy();

        // An unplayable sound falls back to the default alarm sound with a message.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Registers the default alarm URI so the fallback can play; the "#"-prefixed sound below
        // has no media info registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_sound", "#content://media/external/audio/9").commit();
        start(day);
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), shadowOf(service.mediaPlayer).getDataSource());
        assertEquals(app.getString(R.string.msg_alarm_play_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDayWithoutEntryPostsTheFailureNotificationAndStops() {
        // The next day has no rows, so the service finds no entry to ring for.
        start(day.plusDays(1));
        // The failure notification goes through startForeground and is removed as the service stops.
        assertEquals(3, shadowOf(service).getLastForegroundNotificationId());
        // The failure notification is removed together with the foreground state, and no auto-stop
        // alarm is scheduled.
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertNull(service.mediaPlayer);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(alarm(PKG + "action.AUTO_STOP", null));
    }

    @Test
    public void snoozeButtonSetsSnoozeAndStopsRinging() {
        ActivityAlarm activity = startWithScreen();
        activity.findViewById(R.id.b_snooze).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A snooze sets snooze_state to -1.
        assertEquals(-1, snoozeState());
        assertSnoozedFor(3);
        assertRingingEnded();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void snoozeNotificationActionSetsSnooze() throws Exception {
        start(day);
        // actions[0] is the snooze action (titled スヌーズ); send() fires its pending intent as a tap
        // would.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, snoozeState());
        assertSnoozedFor(3);
        assertRingingEnded();
    }

    @Test
    public void stopButtonEndsEverything() {
        ActivityAlarm activity = startWithScreen();
        activity.findViewById(R.id.b_stop).performClick();
        assertRingingEnded();
        assertTrue(activity.isFinishing());
        // Stopping schedules no snooze alert; the auto-stop alarm is checked only after destroy,
        // when it is expected to be gone.
        assertNull(alarm(PKG + "ACTION_ALARM_CIRCLE", snoozeData()));
        controller.destroy();
        assertNull(alarm(PKG + "action.AUTO_STOP", null));
    }

    @Test
    public void stopNotificationActionAlsoClosesTheScreen() throws Exception {
        ActivityAlarm activity = startWithScreen();
        // actions[1] is the stop action; it also finishes the bound screen and leaves snooze_state
        // at 0.
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertRingingEnded();
        assertTrue(activity.isFinishing());
        assertEquals(0, snoozeState());
    }

    @Test
    public void autoStopSnoozesWhileSnoozesRemain() {
        ActivityAlarm activity = startWithScreen();
        // Firing the auto-stop alarm by hand stands in for the 5-minute timeout; with snoozes left
        // and the defaults in place it snoozes.
        alarms().fireAlarm(alarm(PKG + "action.AUTO_STOP", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertSnoozedFor(3);
        assertRingingEnded();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void autoStopOnlyStopsWhenSnoozesAreUsedUpOrAutoSnoozeIsOff() {
        ContentValues used = new ContentValues();
        // With no where clause this sets snooze_state on every T_NOTIFICATION row, here the single
        // one from setUp.
        used.put("snooze_state", 2);
        CalendarDatabaseHelper.getInstance(app).getWritableDatabase().update("T_NOTIFICATION", used, null, null);
        pref("snooze_cnt", 1);
        // A snooze alert: ServiceMain counts it (2 -> 3), past the 1 + 1 allowed.
        start(day, true);
        alarms().fireAlarm(alarm(PKG + "action.AUTO_STOP", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarm(PKG + "ACTION_ALARM_CIRCLE", snoozeData()));
        assertRingingEnded();
        controller.destroy();

        // With snooze_auto off, auto-stop only stops even though snooze_cnt 4 leaves snoozes to
        // spare.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("snooze_auto", false).putInt("snooze_cnt", 4).commit();
        start(day);
        alarms().fireAlarm(alarm(PKG + "action.AUTO_STOP", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarm(PKG + "ACTION_ALARM_CIRCLE", snoozeData()));
        // Only the player and stopSelf are checked here.
        assertNull(service.mediaPlayer);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
