/*
 * Runs on IntentService's worker thread and dispatches on each incoming Intent's action to keep
 * the day notification, the date-change alarm, event alerts and the home-screen list widget
 * current. onCreate first puts the service in the foreground with a silent, minimum-importance
 * notification. onHandleIntent then matches the action against boot, package replacement, time and
 * time zone changes, and the app's own alarm, widget-button and notification-tap actions. Alarm
 * intents carry the event in the data URI's last path segment and become either a plain
 * notification or a start of ServiceAlarm. Widget buttons write the viewed year, month and
 * calendar id to default shared preferences before the list widget is redrawn.
 */
package net.zaldatec.encircle_calendar_neo.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.preference.PreferenceManager;

import java.time.YearMonth;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;

import app.almanac.NotificationHelper;
import app.almanac.ScheduleUtils;
import app.almanac.WidgetUpdater;

/**
 * メイン
 *
 */
public class ServiceMain extends IntentService {

	/**
	 * コンストラクタ
	 */
	public ServiceMain() {
		// IntentService uses this name for its worker thread.
		super("ServiceMain");
	}

	/**
	 * 表示・起動処理
	 *
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public final void onCreate() {
		super.onCreate();
		final Context context = getApplicationContext();
		// フォアグラウンドサービスとして起動する
		int notificationId = 1;
		String channelId = "service";
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		// The channel is created only when it is absent, so later starts reuse it, and its sound,
		// vibration, lights, badge and lock-screen settings stay as first created.
		if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.channel_name_service), NotificationManager.IMPORTANCE_MIN);
			notificationChannel.setSound(null, null);
			notificationChannel.enableVibration(false);
			notificationChannel.enableLights(false);
			notificationChannel.setShowBadge(false);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		Notification.Builder builder = new Notification.Builder(context, channelId);
		builder.setSmallIcon(R.drawable.ic_service_running);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(context.getString(R.string.msg_service_running));
		builder.setContentIntent(PendingIntent.getActivity(context, 1, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		builder.setWhen(0);
		// Calling startForeground here, before any Intent is handled, covers every action, since a
		// service started with startForegroundService must enter the foreground within a short
		// limit.
		startForeground(notificationId, builder.build());
	}

	/**
	 * インテント処理
	 *
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	public final void onHandleIntent(final Intent intent) {
		// Any exception in the branches is caught below and only printed, and the Intent is then
		// dropped; this includes a null intent, a malformed alarm segment and an invalid year or
		// month.
		try {
			// Boot, package replacement and clock changes run the same three steps: refresh the
			// day notification, schedule the next date-change alarm and rebuild the alert
			// schedule.
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				// OS起動時
				NotificationHelper.showDayNotification(getApplicationContext(),
						false);
				ScheduleUtils.scheduleDateAlarm(getApplicationContext());
				ScheduleUtils.rescheduleAlerts(getApplicationContext());
			} else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent
					.getAction())) {
				// アプリがアップデートされたとき
				NotificationHelper.showDayNotification(getApplicationContext(),
						false);
				ScheduleUtils.scheduleDateAlarm(getApplicationContext());
				ScheduleUtils.rescheduleAlerts(getApplicationContext());
			} else if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
					|| Intent.ACTION_TIMEZONE_CHANGED.equals(intent
							.getAction())) {
				// 時刻・タイムゾーン変更時
				NotificationHelper.showDayNotification(getApplicationContext(),
						false);
				ScheduleUtils.scheduleDateAlarm(getApplicationContext());
				ScheduleUtils.rescheduleAlerts(getApplicationContext());
			} else if ("net.zaldatec.encircle_calendar_neo.ACTION_ALARM_DATE_CHANGED".equals(intent
					.getAction())) {
				// 日付変更アラーム実行時
				ScheduleUtils.refreshWidgets(getApplicationContext(), true);
				// The date-change alarm refreshes the widgets and then schedules its own next run,
				// which keeps the chain going.
				ScheduleUtils.scheduleDateAlarm(getApplicationContext());
			} else if ("net.zaldatec.encircle_calendar_neo.ACTION_ALARM_CIRCLE".equals(intent
					.getAction())) {
				// 予定通知アラーム実行時
				Uri uri = intent.getData();
				// A missing URI or last path segment drops the alarm with no notification.
				if (uri == null) {
					return;
				}
				String uriPath = uri.getLastPathSegment();
				if (uriPath == null) {
					return;
				}
				// The segment is read by fixed positions: character 0 is the calendar id (one
				// digit), 1 to 4 the year, 5 to 6 the month, 7 to 8 the day and 9 the snooze flag.
				// A segment shorter than 10 characters, or one with non-digits, throws and is
				// caught below.
				int calId = Integer.parseInt(uriPath.substring(0, 1));
				int year = Integer.parseInt(uriPath.substring(1, 5));
				int month = Integer.parseInt(uriPath.substring(5, 7));
				int day = Integer.parseInt(uriPath.substring(7, 9));
				int snooze = Integer.parseInt(uriPath.substring(9, 10));
				final Context context = getApplicationContext();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// With show_alarm off, which is the default, the alarm becomes an ordinary
				// notification and the alert schedule is rebuilt; with it on, the alarm goes
				// through ServiceAlarm.
				if (!prefs.getBoolean("show_alarm", false)) {
					// アラーム通知除外時：通知設定による通知
					NotificationHelper.showEventNotification(
							getApplicationContext(), calId, year, month, day);
					ScheduleUtils
							.rescheduleAlerts(getApplicationContext());
				} else {
					// アラーム通知時
					PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
					if (powerManager != null) {
						// The partial wake lock keeps the CPU running for at most 5000 ms and then
						// releases itself, so the device stays awake while ServiceAlarm is
						// started.
						PowerManager.WakeLock wakeLock = powerManager
								.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
										"myapp:encircle_calendar_neo");
						wakeLock.acquire(5000);
					}

					// Snooze 1 hands the snoozed repeat of this event to ScheduleUtils; any other
					// value rebuilds the normal alert schedule instead.
					if (snooze == 1) {
						// スヌーズ時
						ScheduleUtils.snoozeNotification(
								getApplicationContext(), calId, year, month, day);
					} else {
						// スヌーズ以外
						ScheduleUtils.rescheduleAlerts(
								getApplicationContext());
					}
					// The decoded fields travel as extras under the same names ActivityAlarm
					// reads: calendar_id, year, month, day and snooze.
					Intent alarmIntent = new Intent(getApplicationContext(),
							ServiceAlarm.class);
					alarmIntent.setAction("net.zaldatec.encircle_calendar_neo.action.START");
					alarmIntent.putExtra("calendar_id", calId);
					alarmIntent.putExtra("year", year);
					alarmIntent.putExtra("month", month);
					alarmIntent.putExtra("day", day);
					alarmIntent.putExtra("snooze", snooze);
					startForegroundService(alarmIntent);
				}
			} else if ("net.zaldatec.encircle_calendar_neo.ACTION_WIDGET_TODAY".equals(intent
					.getAction())) {
				// 「今日」ボタン押下時
				WidgetUpdater.initWidgetState(getApplicationContext(), 1);
			} else if ("net.zaldatec.encircle_calendar_neo.ACTION_WIDGET_PREV".equals(intent
					.getAction())) {
				// 「前」ボタン押下時：前月を表示する
				Bundle extras = intent.getExtras();
				if (extras == null) {
					return;
				}
				// Missing extras read as 0, and YearMonth.of rejects month 0, so that case throws
				// and is caught. minusMonths crosses the year boundary: month 1 of year Y becomes
				// month 12 of Y-1.
				YearMonth viewYearMonth = YearMonth.of(extras.getInt("year"),
						extras.getInt("month")).minusMonths(1);
				// 前月を表示
				final Context context = getApplicationContext();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// Year and month are written in two separate apply calls; apply updates the
				// in-memory values at once, so later reads in this process see both.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("widget_year", viewYearMonth.getYear());
				editor.apply();
				editor = prefs.edit();
				editor.putInt("widget_month", viewYearMonth.getMonthValue());
				editor.apply();
				// The list data is marked changed before the widget is redrawn for the new month.
				WidgetUpdater.notifyListDataChanged(getApplicationContext());
				WidgetUpdater.updateListWidget(getApplicationContext(),
						viewYearMonth.getYear(), viewYearMonth.getMonthValue());
			} else if ("net.zaldatec.encircle_calendar_neo.ACTION_WIDGET_NEXT".equals(intent
					.getAction())) {
				// 「次」ボタン押下時：次月を表示する
				Bundle extras = intent.getExtras();
				if (extras == null) {
					return;
				}
				// Works like the previous-month branch, but plusMonths turns month 12 of year Y
				// into month 1 of Y+1.
				YearMonth viewYearMonth = YearMonth.of(extras.getInt("year"),
						extras.getInt("month")).plusMonths(1);
				// 次月を表示
				final Context context = getApplicationContext();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("widget_year", viewYearMonth.getYear());
				editor.apply();
				editor = prefs.edit();
				editor.putInt("widget_month", viewYearMonth.getMonthValue());
				editor.apply();
				WidgetUpdater.notifyListDataChanged(getApplicationContext());
				WidgetUpdater.updateListWidget(getApplicationContext(),
						viewYearMonth.getYear(), viewYearMonth.getMonthValue());
			} else if ("net.zaldatec.encircle_calendar_neo.ACTION_WIDGET_SWITCH".equals(intent
					.getAction())) {
				// 種別切替：種別を切り替えて再読込する
				final Context context = getApplicationContext();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// A stored id of 0 switches to 1, and any other stored id, not only 1, switches to
				// 0.
				int switchedId = (prefs.getInt("widget_calendar_id", 0) == 0) ? 1
						: 0;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("widget_calendar_id", switchedId);
				editor.apply();
				WidgetUpdater.notifyListDataChanged(getApplicationContext());
				// The month to redraw is read back from preferences and is 0 when the widget has
				// never stored one.
				int year = prefs.getInt("widget_year", 0);
				int month = prefs.getInt("widget_month", 0);
				WidgetUpdater.updateListWidget(getApplicationContext(), year,
						month);
			} else if ("net.zaldatec.encircle_calendar_neo.ACTION_NOTIFICATION_RUN".equals(intent
					.getAction())) {
				// 予定通知NOTIFICATIONクリック時
				Bundle extras = intent.getExtras();
				if (extras == null) {
					return;
				}
				// Activity遷移を少し遅らせる
				Thread.sleep(500);
				// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
				// CLEAR_TASK replaces any existing task, so ActivityMain opens fresh with the
				// notification's extras.
				Intent mainIntent = new Intent(getApplicationContext(),
						ActivityMain.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				mainIntent.putExtras(extras);
				startActivity(mainIntent);
			}
		} catch (Exception e) {
			// ここで発生する例外については隠蔽する
			e.printStackTrace();
		}
	}
}
