/*
 * Rings an alarm for one calendar day's record, started by a START intent to onStartCommand. That
 * method loads the record and arms an auto-stop alarm through AlarmManager. It then raises the
 * stream volume, vibrates and plays the sound, posts a foreground notification with snooze and
 * stop buttons, and opens ActivityAlarm. Two broadcast receivers registered in onCreate handle
 * snooze/stop commands and the auto-stop alarm. Both lead to stopAlarm, which undoes the sound,
 * volume and vibration, and then to stopSelf. The day key fields and alarmRecord are set on START
 * and reused by createAlarmIntent, scheduleSnooze and snooze. savedVolume carries the pre-alarm
 * volume across to stopAlarm.
 */
package net.zaldatec.encircle_calendar_neo.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.preference.PreferenceManager;

import java.time.LocalDateTime;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityAlarm;
import net.zaldatec.encircle_calendar_neo.ui.ActivityAlarmSetting;

import app.storage.CalendarDatabaseHelper;
import app.storage.SettingsStore;

import app.almanac.AlarmScheduler;
import app.almanac.ScheduleUtils;

import app.model.CalendarDay;
import app.model.CircleDetail;

import app.util.MessageToast;

public class ServiceAlarm extends Service {
    /**
     * Returned from onBind, so a bound component can reach this instance directly, for example to
     * assign alarmHost.
     */
    public final LocalBinder binder = new LocalBinder();
    public final class LocalBinder extends Binder {
        public ServiceAlarm getService() {
            return ServiceAlarm.this;
        }
    }

    /**
     * Has no members, yet the receivers and finishAlarm cast alarmHost to
     * ActivityAlarm.AlarmScreenHost, so any host assigned here must be that type.
     */
    public interface AlarmHost {
    }

    public SettingsStore settings;

    /**
     * Fixed once in onCreate from the audio stream setting: STREAM_ALARM when it is 0,
     * STREAM_MUSIC otherwise.
     */
    public int streamType;
    public int alarmVolume;
    /**
     * -1 means the volume was never changed; stopAlarm restores streamType to this value only when
     * it is above -1.
     */
    public int savedVolume = -1;
    public MediaPlayer mediaPlayer;
    public Vibrator vibrator;

    /**
     * Created with the service, so posted toasts run on the thread that created it.
     */
    public final Handler handler = new Handler();

    public AlarmHost alarmHost = null;

    public AudioManager audioManager;

    public final CommandReceiver commandReceiver = new CommandReceiver();
    public final AutoStopReceiver autoStopReceiver = new AutoStopReceiver();

    /**
     * Key of the alarmed record, copied from the START extras; also used for ActivityAlarm extras,
     * the snooze reschedule and the T_NOTIFICATION update.
     */
    public int calendarId;
    public int year;
    public int month;
    public int day;
    public int snooze;

    /**
     * Null when no record was loaded; snooze and the auto-stop path then skip rescheduling.
     */
    public CalendarDay alarmRecord;

    /**
     * Receives the notification buttons built in showNotification, which always send is_notice
     * true, so the alarm activity is finished as well.
     */
    private final class CommandReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if ("net.zaldatec.encircle_calendar_neo.action.SNOOZE".equals(action)) {
                boolean isNotice = intent.getBooleanExtra("is_notice", false);
                snooze(isNotice);
            } else if ("net.zaldatec.encircle_calendar_neo.action.STOP".equals(action)) {
                boolean isNotice = intent.getBooleanExtra("is_notice", false);
                finishAlarm(isNotice);
            }
        }
    }

    /**
     * Fires when the auto-stop alarm clock set in onStartCommand expires without the user acting.
     */
    private final class AutoStopReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            stopAlarm(true);

            // Lets the screen turn off again; alarmHost must be an ActivityAlarm.AlarmScreenHost
            // for this cast.
            if (alarmHost != null) {
                ((ActivityAlarm.AlarmScreenHost) alarmHost).getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Snooze automatically until the configured snooze count is used up
            if (alarmRecord != null) {
                // Example: with snooze_cnt 2, auto-snooze happens while snoozeState is 0, 1 or 2
                // (below 3) and stops once it reaches 3.
                if (settings.getBoolean("snooze_auto", true)) {
                    if (alarmRecord.alertEvent.snoozeState < settings.getInt(0, "snooze_cnt") + 1) {
                        scheduleSnooze();

                        // Closes the alarm activity and stops the service; the stopSelf below runs
                        // as well when no auto-snooze applies.
                        finishAlarm(true);
                    }
                }
            }

            stopSelf();
        }
    }

    /**
     * The fallback flag limits retries to one: a first failure toasts, releases the player and
     * retries with the system default alarm sound, and a second failure is only logged. Usage
     * matches the stream picked in onCreate, and looping keeps it ringing until stopAlarm.
     */
    public final void playAlarm(boolean fallback, Uri uri) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getApplicationContext(), uri);

            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setUsage((settings.getAudioStream() == 0) ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA);
            mediaPlayer.setAudioAttributes(builder.build());
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            if (fallback) {
                e.printStackTrace();
            } else {
                new Handler().post(new MessageToast(getApplicationContext(), getString(R.string.msg_alarm_play_error)));
                // mediaPlayer was assigned before setDataSource, so it is non-null whenever this
                // catch is reached.
                mediaPlayer.release();
                playAlarm(true, Settings.System.DEFAULT_ALARM_ALERT_URI);
            }
        }
    }

    /**
     * Each step is guarded by a null or -1 check, so this can run repeatedly, as onStartCommand
     * does before a new ring. removeNotification true also drops the foreground notification.
     */
    public final void stopAlarm(boolean removeNotification) {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Puts back the volume captured in onStartCommand before the alarm volume was applied.
        if (savedVolume > -1) {
            audioManager.setStreamVolume(streamType, savedVolume, 0);
        }
        if (vibrator != null) {
            try {
                vibrator.cancel();
                vibrator = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (removeNotification) {
            stopForeground(true);
        }
    }

    /**
     * forceKill true also finishes the alarm activity through alarmHost; false leaves any open
     * activity alone.
     */
    public final void finishAlarm(boolean forceKill) {
        stopAlarm(true);

        if (forceKill) {
            if (alarmHost != null) {
                ((ActivityAlarm.AlarmScreenHost) alarmHost).getActivity().finish();
            }
        }

        stopSelf();
    }

    /**
     * NEW_TASK is required to start an activity from a service context; CLEAR_TASK replaces any
     * existing task for the alarm activity. The extras repeat the START key so the activity can
     * reload the record.
     */
    public final Intent createAlarmIntent() {
        Intent intent = new Intent(getApplicationContext(), ActivityAlarm.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("calendar_id", calendarId);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        intent.putExtra("day", day);
        intent.putExtra("snooze", snooze);
        return intent;
    }

    /**
     * Maps the snooze_interval index to minutes: 0→1, 1→3, 2→5, 3→10, 4→15. Any other value leaves
     * 0, which reschedules at the current minute. Example: index 3 at 07:58 gives 08:08, passed
     * with the original day key and the true flag to AlarmScheduler.
     */
    public final void scheduleSnooze() {
        int minutes = 0;
        int snoozeInterval = settings.getInt(3, "snooze_interval");
        switch (snoozeInterval) {
            case 0:
                minutes = 1;
                break;
            case 1:
                minutes = 3;
                break;
            case 2:
                minutes = 5;
                break;
            case 3:
                minutes = 10;
                break;
            case 4:
                minutes = 15;
                break;
        }

        LocalDateTime time = LocalDateTime.now().plusMinutes(minutes);
        AlarmScheduler.scheduleAlarm(getApplicationContext(), calendarId, year, month, day, true, time.getYear(), time.getMonthValue(), time.getDayOfMonth(), time.getHour(), time.getMinute());

        // Toasts the new trigger time with its weekday, followed by the snooze message.
        handler.post(new MessageToast(getApplicationContext(), ScheduleUtils.formatDateWithWeek(getApplicationContext(), time.getYear(), time.getMonthValue(), time.getDayOfMonth(), time.getDayOfWeek().getValue(), time.getHour(), time.getMinute())
                + "\n\n"
                + getString(R.string.msg_snooze_setting)));
    }

    /**
     * signal true builds the ringing notification with snooze/stop actions; false builds a failure
     * notice titled str_fail with an empty content intent and no actions.
     */
    public final void showNotification(boolean signal) {
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            final NotificationChannel channel = nm.getNotificationChannel(getClass().getName());
            if (channel == null) {
                final NotificationChannel newChannel = new NotificationChannel(getClass().getName(), getString(R.string.channel_name_alarm), NotificationManager.IMPORTANCE_HIGH);
                // The channel is created once under the class name, with sound, vibration and
                // lights off, because the service itself plays sound and vibrates.
                newChannel.setSound(null, null);
                newChannel.enableVibration(false);
                newChannel.enableLights(false);
                newChannel.setShowBadge(false);
                newChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(newChannel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getClass().getName());

        builder.setSmallIcon(R.drawable.ic_alert);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (signal) {
            // Accent colour depends only on whether calendarId is 0.
            builder.setColor(ContextCompat.getColor(getApplicationContext(), calendarId == 0 ? R.color.colorWeek : R.color.colorTitle));

            // Non-null here because showNotification(true) is called only in the branch where
            // alarmRecord was loaded.
            CircleDetail circle = alarmRecord.circleDetail;
            if (circle != null) {
                builder.setContentTitle(ScheduleUtils.formatDateWithWeek(getApplicationContext(), year, month, day, alarmRecord.dayOfWeek, circle.hour, circle.minute));
                builder.setContentText(circle.memo);
            }

            // Without the overlay permission the alarm screen is shown through a full-screen intent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    // All three activity PendingIntents use request code 3 with
                    // FLAG_UPDATE_CURRENT, so the latest extras replace earlier ones.
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 3, createAlarmIntent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setFullScreenIntent(pendingIntent, true);
                } else {
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 3, createAlarmIntent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);
                }
            } else {
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 3, createAlarmIntent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
            }
        } else {
            builder.setContentTitle(getString(R.string.str_fail));
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 3, new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }

        builder.setWhen(0);
        // Ongoing, so the user cannot swipe it away while the alarm rings.
        builder.setOngoing(true);

        if (signal) {
            {
                Intent intent = new Intent("net.zaldatec.encircle_calendar_neo.action.COMMAND");
                intent.putExtra("action", "net.zaldatec.encircle_calendar_neo.action.SNOOZE");
                intent.putExtra("is_notice", true);
                final String name = getString(R.string.str_snooze);
                // Request codes 0 and 1 keep the snooze and stop PendingIntents apart, since their
                // intents differ only in extras and extras do not distinguish PendingIntents.
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                final NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder((IconCompat) null, name, pendingIntent);
                builder.addAction(action.build());
            }

            {
                Intent intent = new Intent("net.zaldatec.encircle_calendar_neo.action.COMMAND");
                intent.putExtra("action", "net.zaldatec.encircle_calendar_neo.action.STOP");
                intent.putExtra("is_notice", true);
                final String name = getString(R.string.str_stop);
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                final NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder((IconCompat) null, name, pendingIntent);
                builder.addAction(action.build());
            }
        }

        // Id 3 is fixed, so each call replaces the previous foreground notification.
        startForeground(3, builder.build());
    }

    /**
     * Marks the record's T_NOTIFICATION rows with snooze_state -1, schedules the next ring and
     * finishes. A database error is shown but does not prevent the reschedule.
     */
    public final void snooze(boolean forceKill) {
        if (alarmRecord != null) {
            Context context = getApplicationContext();
            SQLiteDatabase database = null;
            try {
                database = CalendarDatabaseHelper.getInstance(context).getWritableDatabase();
                // endTransactionQuietly in finally commits only when setTransactionSuccessful was
                // reached; otherwise the update is rolled back.
                database.beginTransactionNonExclusive();

                ContentValues values = new ContentValues();
                values.put("snooze_state", -1);
                database.update("T_NOTIFICATION", values, "calendar_id = ? AND year = ? AND month = ? AND day = ?", new String[]{String.valueOf(calendarId), String.valueOf(year), String.valueOf(month), String.valueOf(day)});

                database.setTransactionSuccessful();
            } catch (Exception e) {
                CalendarDatabaseHelper.showError(context, e);
            } finally {
                CalendarDatabaseHelper.endTransactionQuietly(database);
            }

            scheduleSnooze();
        }

        finishAlarm(forceKill);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Settings and the chosen stream stay fixed for the service's lifetime; a changed audio
        // stream setting applies from the next creation.
        settings = new SettingsStore(getApplicationContext());

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (settings.getAudioStream() == 0) {
            streamType = AudioManager.STREAM_ALARM;
            alarmVolume = settings.getAlarmVolume();
        } else {
            streamType = AudioManager.STREAM_MUSIC;
            alarmVolume = settings.getMusicVolume();
        }

        // Registered not-exported, so other apps cannot deliver these actions to the receivers.
        registerReceiver(commandReceiver, new IntentFilter("net.zaldatec.encircle_calendar_neo.action.COMMAND"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(autoStopReceiver, new IntentFilter("net.zaldatec.encircle_calendar_neo.action.AUTO_STOP"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public final void onDestroy() {
        // Passes false, so the foreground notification is not dropped here.
        stopAlarm(false);

        // Cancel the pending auto-stop alarm
        Context context = getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Matches the PendingIntent built in onStartCommand (same action, request code 0),
            // which lets AlarmManager find and cancel it.
            alarmManager.cancel(PendingIntent.getBroadcast(context, 0, new Intent("net.zaldatec.encircle_calendar_neo.action.AUTO_STOP"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        try {
            // Each unregister is wrapped separately so one failure does not skip the other or
            // super.onDestroy.
            unregisterReceiver(commandReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(autoStopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Only the START action is handled; a null intent or another action just returns
        // START_NOT_STICKY, so the system does not recreate the service.
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.zaldatec.encircle_calendar_neo.action.START".equals(action)) {
                // Silences any alarm already ringing before the new one starts.
                stopAlarm(false);

                // Cancel a previously scheduled auto-stop alarm
                Context context = getApplicationContext();
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.cancel(PendingIntent.getBroadcast(context, 0, new Intent("net.zaldatec.encircle_calendar_neo.action.AUTO_STOP"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                }

                Bundle extras = intent.getExtras();
                // Without extras, the key fields and alarmRecord keep the values from the previous
                // start.
                if (extras != null) {
                    calendarId = extras.getInt("calendar_id", 0);
                    year = extras.getInt("year", 0);
                    month = extras.getInt("month", 0);
                    day = extras.getInt("day", 0);
                    snooze = extras.getInt("snooze", 0);

                    alarmRecord = ScheduleUtils.loadCircle(getApplicationContext(), calendarId, year, month, day);
                }

                if (alarmRecord == null) {
                    // A foreground notification is still posted on failure, then
                    // finishAlarm(false) removes it and stops the service.
                    showNotification(false);

                    finishAlarm(false);
                } else {
                    // Schedule the auto-stop alarm
                    if (alarmManager != null) {
                        PendingIntent autoStop = PendingIntent.getBroadcast(context, 0, new Intent("net.zaldatec.encircle_calendar_neo.action.AUTO_STOP"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        Intent settingIntent = new Intent(context, ActivityAlarmSetting.class);
                        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Read from default SharedPreferences, defaulting to 2 (5 minutes), with
                        // the same index-to-minutes map as scheduleSnooze. Example: 1 gives 3
                        // minutes, so the trigger is now + 180000 ms. An unknown index gives 0 and
                        // fires at once.
                        int autoStopSetting = PreferenceManager.getDefaultSharedPreferences(context).getInt("auto_stop", 2);
                        int minutes = 0;
                        switch (autoStopSetting) {
                            case 0:
                                minutes = 1;
                                break;
                            case 1:
                                minutes = 3;
                                break;
                            case 2:
                                minutes = 5;
                                break;
                            case 3:
                                minutes = 10;
                                break;
                            case 4:
                                minutes = 15;
                                break;
                        }
                        // setAlarmClock shows settingIntent as the alarm clock's info intent and
                        // delivers autoStop to AutoStopReceiver.
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + minutes * 60000,
                                PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)), autoStop);
                    }

                    // Silent or vibrate ringer mode keeps the alarm quiet while manner_mode is 0
                    final int ringerMode = audioManager.getRingerMode();
                    boolean quietMode = ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE;
                    // Any nonzero manner_mode rings normally even in silent or vibrate mode.
                    if (quietMode && settings.getInt(1, "manner_mode") != 0) {
                        quietMode = false;
                    }
                    if (!quietMode) {
                        // Captured before raising the volume so stopAlarm can restore it.
                        savedVolume = audioManager.getStreamVolume(streamType);
                        audioManager.setStreamVolume(streamType, alarmVolume, 0);
                    }
                    if (quietMode || settings.getBoolean("alarm_vibrator", false)) {
                        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            // Repeat index 0 loops the whole pattern until stopAlarm cancels the
                            // vibrator.
                            vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 1000, 500, 300, 100, 50}, 0));
                        }
                    }
                    if (!quietMode) {
                        if (!TextUtils.isEmpty(settings.getAlarmSound())) {
                            String sound = settings.getAlarmSound();
                            // An empty alarm sound setting plays nothing; a leading "#" is
                            // stripped before the value is parsed as a URI.
                            playAlarm(false, Uri.parse(sound.startsWith("#") ? sound.substring(1) : sound));
                        }
                    }

                    showNotification(true);

                    // Mirrors showNotification: on Q and later without overlay permission, the
                    // full-screen intent shows the alarm screen, so no direct startActivity is
                    // made.
                    boolean startMain = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (!Settings.canDrawOverlays(getApplicationContext())) {
                            startMain = false;
                        }
                    }

                    if (startMain) {
                        startActivity(createAlarmIntent());
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }
}
