/*
 * Shows a full-screen alarm for one calendar event, built from the calendar id, date and snooze
 * flag in the launching Intent's extras. onCreate loads the event through ScheduleUtils.loadCircle
 * and closes at once when nothing is found. Otherwise it wakes and unlocks the screen, binds to
 * ServiceAlarm and fills in the date, weekday, circle icon and time text. Once the binding
 * connects, the service holds this screen's AlarmScreenHost, and the screen keeps the service in
 * alarmService. The snooze and stop buttons go to AlarmClickListener, the back button is ignored,
 * and a phone call below Android 12 stops the alarm and closes the screen.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.service.ServiceAlarm;

import app.almanac.ScheduleUtils;
import app.listeners.AlarmClickListener;
import app.model.CalendarDay;
import app.model.CircleDetail;
import app.tasks.BaseActivity;

/**
 * アラーム通知表示用画面
 *
 */
public class ActivityAlarm extends BaseActivity {

	/**
	 * デフォルトフラグ
	 */
	public static final int DEFAULT_FLAG = 0;
	/**
	 * カレンダーID
	 */
	public int calendarId = DEFAULT_FLAG;
	/**
	 * スヌーズフラグ
	 */
	public int snooze = DEFAULT_FLAG;
	/**
	 * 表示対象の日
	 */
	public CalendarDay calendarDay;
	/**
	 * アラームサービス
	 */
	public ServiceAlarm alarmService = null;

	/**
	 * アラームコールバック用実装クラス
	 */
	public final ServiceAlarm.AlarmHost alarmCallback = new AlarmScreenHost(this);

	/**
	 * The alarm service's handle on this screen: it lets the screen turn off, or closes it.
	 */
	public static final class AlarmScreenHost implements ServiceAlarm.AlarmHost {
		private final ActivityAlarm activity;

		public AlarmScreenHost(ActivityAlarm activity) {
			this.activity = activity;
		}

		public ActivityAlarm getActivity() {
			return activity;
		}
	}
	/**
	 * サービス接続用コネクション
	 */
	public final ServiceConnection serviceConnection = new ServiceConnection() {

		/**
		 * @see android.content.ServiceConnection#onServiceConnected(ComponentName,
		 *      IBinder)
		 */
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			// 接続したサービスを保持してコールバックを登録する
			ActivityAlarm.this.alarmService = ((ServiceAlarm.LocalBinder) iBinder).getService();
			// Registering the callback at once lets the service reach this screen. Until this
			// runs, alarmService is null and the call-state check in onPause cannot stop the
			// alarm.
			ActivityAlarm.this.alarmService.alarmHost = ActivityAlarm.this.alarmCallback;
		}

		/**
		 * @see android.content.ServiceConnection#onServiceDisconnected(ComponentName)
		 */
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// サービス切断後は参照を破棄する
			ActivityAlarm.this.alarmService = null;
		}
	};

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		setFinishOnTouchOutside(false);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// calendar_id and snooze default to 0, the same value as DEFAULT_FLAG; a missing date
			// part reads as 0 and is passed to loadCircle unchanged.
			calendarId = extras.getInt("calendar_id", 0);
			snooze = extras.getInt("snooze", 0);
			this.calendarDay = ScheduleUtils.loadCircle(this.getApplicationContext(), calendarId,
					extras.getInt("year", 0),
					extras.getInt("month", 0),
					extras.getInt("day", 0));
		}
		// Missing extras and a date with no stored entry both leave calendarDay null, so the
		// screen closes before binding; onDestroy relies on this null to skip unbinding.
		if (this.calendarDay == null) {
			// データ無しの場合は何もせず終了
			finish();
			return;
		}

		// スクリーンオン処理
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			// From API 27 the activity's own show-when-locked and turn-screen-on calls replace the
			// older window flags, and the keyguard is asked to dismiss with no result callback.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setShowWhenLocked(true);
			setTurnScreenOn(true);
			KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			if (keyguard != null) {
				keyguard.requestDismissKeyguard(this, null);
			}
		} else {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}

		// 音量キーの対象ストリーム設定
		final Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int audioStream = prefs.getInt("audio_stream", 0);
		// The volume keys control the alarm stream when audio_stream is 0 and the music stream for
		// any other value.
		setVolumeControlStream((audioStream == 0) ? AudioManager.STREAM_ALARM
				: AudioManager.STREAM_MUSIC);

		// アラームサービスに接続
		Intent serviceIntent = new Intent(getApplicationContext(),
				ServiceAlarm.class);
		// Binding is asynchronous: BIND_AUTO_CREATE creates ServiceAlarm if it is not running, and
		// alarmService stays null until onServiceConnected runs.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// ボタン設定：スヌーズ
		findViewById(R.id.b_snooze).setOnClickListener(new AlarmClickListener(this, 0));
		// ボタン設定：停止
		findViewById(R.id.b_stop).setOnClickListener(new AlarmClickListener(this, 1));

		// 基本部分を設定
		TextView tv_title = findViewById(R.id.tv_title);
		// Any nonzero snooze flag adds the snoozed label to the title.
		tv_title.setText(getString(R.string.str_alert) + ((snooze == DEFAULT_FLAG) ? "" : " - " + getString(R.string.str_snooze_run)));
		TextView tv_year_month = findViewById(R.id.tv_year_month);
		tv_year_month
				.setText(calendarDay.year
						+ getString(R.string.str_year)
						+ calendarDay.month + getString(R.string.str_month));
		TextView tv_week = findViewById(R.id.tv_week);
		TextView tv_day = findViewById(R.id.tv_day);
		ImageView iv_circle = findViewById(R.id.iv_circle);
		TextView tv_memo = findViewById(R.id.tv_memo);
		CircleDetail circle = calendarDay.circleDetail;

		// 曜日配列を月曜始まりに並べ替える
		String[] weekArray = getResources().getStringArray(R.array.arr_week);
		List<String> weekList = new ArrayList<>(Arrays.asList(weekArray));
		// Moving the array's first entry to the end lines the list up with dayOfWeek values 1 to 7
		// as in DayOfWeek, where 7 is Sunday; for example, 7 maps to index 6, which holds the
		// former first entry.
		weekList.remove(weekArray[0]);
		weekList.add(weekArray[0]);
		tv_week.setText(weekList.get(calendarDay.dayOfWeek - 1));
		tv_day.setText(String.valueOf(calendarDay.day));
		iv_circle.setImageResource(ScheduleUtils
				.getCircleDrawable(circle.circle));
		tv_memo.setText(ScheduleUtils.formatTime(calendarDay.circleDetail));
		// The weekday label background is the Sunday or Saturday colour on those days; other days
		// use colorWeek for calendar 0 and colorTitle for any other calendar.
		tv_week.setBackgroundColor(ContextCompat.getColor(
				getApplicationContext(),
				(calendarDay.dayOfWeek == DayOfWeek.SUNDAY.getValue()) ? R.color.colorWeekSunday
						: (calendarDay.dayOfWeek == DayOfWeek.SATURDAY
								.getValue()) ? R.color.colorWeekSaturday
								: (calendarId == 0) ? R.color.colorWeek : R.color.colorTitle));
		// The day number uses the Sunday colour on Sundays and on any day with a holiday title,
		// Saturdays included; otherwise Saturdays get their own colour and the rest use colorDay.
		tv_day.setTextColor(ContextCompat.getColor(getApplicationContext(),
						(calendarDay.dayOfWeek != DayOfWeek.SUNDAY.getValue()
								&& calendarDay.holidayTitle == null) ? (calendarDay.dayOfWeek == DayOfWeek.SATURDAY
								.getValue()) ? R.color.colorDaySaturday : R.color.colorDay : R.color.colorDaySunday));
		// Days other than today get no background.
		int colorDay = Color.TRANSPARENT;
		int colorMemo = Color.TRANSPARENT;
		// The today colour marks both the day number and the time text.
		if (calendarDay.today) {
			colorDay = ContextCompat.getColor(getApplicationContext(), R.color.colorToday);
			colorMemo = ContextCompat.getColor(getApplicationContext(), R.color.colorToday);
		}
		tv_day.setBackgroundColor(colorDay);
		tv_memo.setBackgroundColor(colorMemo);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// 表示へのアニメーション：なし
		overridePendingTransition(0, 0);
	}

	@Override
	public final void onPause() {
		// 通話中はアラームを止めて画面を閉じる
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			// The call-state check runs only below Android 12 (S). During a call the alarm is
			// stopped only if the service is already connected, and the screen closes either way.
			TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			int callState = (telMgr != null) ? telMgr.getCallState() : TelephonyManager.CALL_STATE_IDLE;
			if (callState != TelephonyManager.CALL_STATE_IDLE) {
				if (alarmService != null) {
					alarmService.finishAlarm(false);
				}
				finish();
			}
		}
		super.onPause();
	}

	/**
	 * @see android.app.Activity#finish()
	 */
	@Override
	public final void finish() {
		// The override comes after super.finish so the closing animation is suppressed too, as
		// onResume does for the opening one.
		super.finish();
		// 表示へのアニメーション：なし
		overridePendingTransition(0, 0);
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public final void onDestroy() {
		// サービス切断
		try {
			// The service is unbound whenever onCreate bound it, connected or not. unbindService
			// throws for a connection that is not registered, and any exception here is only
			// printed.
			if (this.calendarDay != null) {
				unbindService(serviceConnection);
			}
		} catch (Exception e) {
			// ここで発生する例外については隠蔽する
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public final void onBackPressed() {
		// NOP（何もしない）
		// 戻るボタン無効化
	}
}
