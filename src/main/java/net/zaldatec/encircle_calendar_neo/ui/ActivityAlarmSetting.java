/*
 * Lets the user edit alarm preferences: sound, audio stream and its volume, vibration, snooze
 * interval, automatic snooze and its count, overlay permission, silent-mode behaviour and
 * auto-stop time. onCreate wires each row to AlarmSettingClickListener or AlarmSwitchListener with
 * an index that picks the setting, binds the volume bars directly to SettingsStore, and fills the
 * summaries from string arrays indexed by the stored values. Results come back through
 * onRequestPermissionsResult, which opens the sound dialog, and onActivityResult, which stores the
 * chosen sound. The stored sound string is empty for silent, a ringtone URI, or a URI marked with
 * a leading "#", and updateAlarmSoundSummary turns it into a title.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

import net.zaldatec.encircle_calendar_neo.R;

import app.almanac.ScheduleUtils;
import app.listeners.AlarmSettingClickListener;
import app.listeners.AlarmSettingDialogListener;
import app.listeners.AlarmSwitchListener;
import app.storage.SettingsStore;
import app.tasks.BaseActivity;

/**
 * アラーム設定用画面アクティビティクラス
 *
 */
public class ActivityAlarmSetting extends BaseActivity {

	/**
	 * 設定共通ストア
	 */
	public SettingsStore prefs;
	/**
	 * 通知音テキスト
	 */
	public TextView alarmSoundSummary;
	/**
	 * 通知音量バー（アラーム）
	 */
	public SeekBar alarmVolumeSeekBarA;
	/**
	 * 通知音量バー（メディア）
	 */
	public SeekBar alarmVolumeSeekBarM;
	/**
	 * スヌーズ間隔テキスト
	 */
	public TextView snoozeIntervalSummary;
	/**
	 * スヌーズ回数
	 */
	public LinearLayout snoozeCountLayout;
	/**
	 * スヌーズ回数テキスト
	 */
	public TextView snoozeCountSummary;
	/**
	 * 音声情報テキスト
	 */
	public TextView audioStreamSummary;
	/**
	 * マナーモード中設定
	 */
	public TextView mannerModeSummary;
	/**
	 * 自動停止タイマー設定
	 */
	public TextView autoStopSummary;
	/**
	 * OVLY設定
	 */
	public CheckBox canDrawOverlaysBox;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_setting);

		// 設定値保持用ストア初期化
		prefs = new SettingsStore(this.getApplicationContext());

		// 通知音リンク設定
		findViewById(R.id.ll_alarm_sound).setOnClickListener(
				new AlarmSettingClickListener(this, 0));
		alarmSoundSummary = findViewById(R.id.tv_alarm_sound_summary);

		// 音声種別リンク設定
		View audioStreamLayout = findViewById(R.id.ll_audio_stream);
		audioStreamLayout.setOnClickListener(new AlarmSettingClickListener(this, 1));
		audioStreamSummary = findViewById(R.id.tv_audio_stream_summary);

		// 通知音量（アラーム）リンク設定
		alarmVolumeSeekBarA = findViewById(R.id.sb_alarm_volume_a);
		// Setting the max before the stored progress keeps the bar within the device's
		// alarm-stream range, and a stored value above that range is clamped. requireNonNull
		// throws if no audio service is returned.
		alarmVolumeSeekBarA.setMax(
				((AudioManager) Objects.requireNonNull(getSystemService(Context.AUDIO_SERVICE))).getStreamMaxVolume(AudioManager.STREAM_ALARM));

		alarmVolumeSeekBarA.setProgress(prefs.getAlarmVolume());
		alarmVolumeSeekBarA.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public final void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				// Every change is written at once under alarm_volume_a, whether or not the user
				// made it. The listener is attached after setProgress, so loading the stored value
				// does not trigger a write.
				prefs.putInt(progress, "alarm_volume_a");
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// 通知音量（メディア）リンク設定
		alarmVolumeSeekBarM = findViewById(R.id.sb_alarm_volume_m);
		alarmVolumeSeekBarM.setMax(
				((AudioManager) Objects.requireNonNull(getSystemService(Context.AUDIO_SERVICE))).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		alarmVolumeSeekBarM.setProgress(prefs.getMusicVolume());
		alarmVolumeSeekBarM.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public final void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				// Works the same as the alarm bar, but stores under alarm_volume_m.
				prefs.putInt(progress, "alarm_volume_m");
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// バイブレータ設定チェックボックス設定
		CheckBox vibratorBox = findViewById(R.id.cb_alarm_vibrator);
		// Vibration defaults to off.
		vibratorBox.setChecked(prefs.getBoolean("alarm_vibrator", false));
		vibratorBox.setOnCheckedChangeListener(new AlarmSwitchListener(this, 0));

		// スヌーズ間隔リンク設定
		View snoozeIntervalLayout = findViewById(R.id.ll_snooze_interval);
		snoozeIntervalLayout.setOnClickListener(new AlarmSettingClickListener(this, 2));
		snoozeIntervalSummary = findViewById(R.id.tv_snooze_interval_summary);

		// スヌーズ自動実行チェックボックス設定
		CheckBox snoozeAutoBox = findViewById(R.id.cb_snooze_auto);
		// Automatic snooze defaults to on, the same default used below to decide whether the
		// snooze count row is shown.
		snoozeAutoBox.setChecked(prefs.getBoolean("snooze_auto", true));
		snoozeAutoBox.setOnCheckedChangeListener(new AlarmSwitchListener(this, 1));

		// スヌーズ回数リンク設定
		snoozeCountLayout = findViewById(R.id.ll_snooze_cnt);
		snoozeCountLayout.setOnClickListener(new AlarmSettingClickListener(this, 3));
		snoozeCountSummary = findViewById(R.id.tv_snooze_cnt_summary);

		// 権限設定
		canDrawOverlaysBox = findViewById(R.id.cb_can_draw_overlays);
		// The overlay permission row exists only from Android 10 (Q). onResume refreshes its tick
		// from the system setting, which can change outside this screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			canDrawOverlaysBox.setOnClickListener(new AlarmSettingClickListener(this, 4));
		} else {
			// NOTE:古いOSでは対象外
			canDrawOverlaysBox.setVisibility(View.GONE);
		}

		// マナーモード時の設定
		LinearLayout mannerModeLayout = findViewById(R.id.ll_manner_mode);
		mannerModeLayout.setOnClickListener(new AlarmSettingClickListener(this, 5));
		mannerModeSummary = findViewById(R.id.tv_manner_mode_summary);

		// 自動停止時間
		View autoStopLayout = findViewById(R.id.ll_auto_stop);
		autoStopLayout.setOnClickListener(new AlarmSettingClickListener(this, 6));
		autoStopSummary = findViewById(R.id.tv_auto_stop_summary);

		// 定型項目反映
		updateAlarmSoundSummary();
		// Each summary indexes a string array by its stored value, so stored values must stay
		// within the array's bounds. The first argument of getInt is the default: 3 for the snooze
		// interval, 0 for the count, 1 for the manner mode and 2 for auto-stop.
		audioStreamSummary.setText(getResources().getStringArray(R.array.arr_audio_stream)[prefs.getAudioStream()]);
		updateVolumeVisibility();
		snoozeIntervalSummary
				.setText(getResources().getStringArray(R.array.arr_snooze_interval)[prefs.getInt(3, "snooze_interval")]);
		// The count row is hidden while automatic snooze is off.
		snoozeCountLayout.setVisibility(prefs.getBoolean("snooze_auto", true) ? View.VISIBLE : View.GONE);
		snoozeCountSummary
				.setText(getResources().getStringArray(R.array.arr_snooze_cnt)[prefs.getInt(0, "snooze_cnt")]);
		mannerModeSummary
				.setText(getResources().getStringArray(R.array.arr_manner_mode)[prefs.getInt(1, "manner_mode")]);
		autoStopSummary.setText(getResources().getStringArray(R.array.arr_auto_stop)[prefs.getInt(2, "auto_stop")]);
	}

	/**
	 * @see android.app.Activity#finish()
	 */
	@Override
	public final void finish() {
		super.finish();
		// 表示へのアニメーション：なし
		overridePendingTransition(0, 0);
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public final void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The tick is read again on every resume so it shows the current permission state.
			canDrawOverlaysBox.setChecked(Settings.canDrawOverlays(getApplicationContext()));
		}
		// 表示へのアニメーション：なし
		overridePendingTransition(0, 0);
	}

	@Override
	public final void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
		// For request code 1, any denied permission shows one error toast (break leaves the loop),
		// and the sound dialog opens either way. An empty result array, as on a cancelled request,
		// shows no toast.
		switch (requestCode) {
		case 1:
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(getApplicationContext(),
							R.string.msg_permission_error_storage,
							Toast.LENGTH_LONG)
							.show();
					break;
				}
			}

			showAlarmSoundDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public final void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker changes nothing and skips the summary refresh.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 2:
				Uri alarmUri = data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				// Code 2 stores the picked ringtone URI unchanged, or "" (silent) when no URI came
				// back.
				prefs.setAlarmSound(alarmUri != null ? alarmUri.toString() : "");
				break;
			case 3:
				Uri audioUri = data.getData();
				// Code 3 marks the URI with a leading "#" so updateAlarmSoundSummary resolves it
				// by display name rather than as a ringtone.
				prefs.setAlarmSound(audioUri != null ? "#" + audioUri.toString() : "");
				break;
			default:
				break;
			}
			// The refresh runs for any OK result, including request codes not handled above.
			updateAlarmSoundSummary();
		}
	}

	/**
	 * 通知音テキスト更新処理
	 */
	public final void updateAlarmSoundSummary() {
		// An empty stored sound is shown as silent.
		if (TextUtils.isEmpty(prefs.getAlarmSound())) {
			alarmSoundSummary.setText(R.string.str_alarm_silent);
		} else {
			String title = "";
			if (prefs.getAlarmSound().startsWith("#")) {
				// substring(1) removes the "#" marker before the URI is parsed.
				title = ScheduleUtils.getDisplayName(getApplicationContext(), Uri.parse(prefs.getAlarmSound().substring(1)));
			} else {
				Ringtone ringtone = RingtoneManager
						.getRingtone(getApplicationContext(), Uri.parse(prefs.getAlarmSound()));
				// A ringtone that cannot be resolved is replaced in storage by the device default
				// alarm URI, so the fallback persists. Without a default, "" (silent) is stored.
				if (ringtone == null) {
					// 取得できない場合は端末既定のアラーム音に補正する
					prefs.setAlarmSound(Objects.toString(RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM), ""));
					ringtone = RingtoneManager
							.getRingtone(getApplicationContext(), Uri.parse(prefs.getAlarmSound()));
				}
				// A ringtone that still cannot be resolved after the fallback is shown as silent.
				title = (ringtone == null) ? getString(R.string.str_alarm_silent) : ringtone.getTitle(getApplicationContext());
			}
			alarmSoundSummary.setText(title);
		}
	}

	/**
	 * 音量バー表示更新処理
	 */
	public final void updateVolumeVisibility() {
		// Only the bar for the stored stream is shown: 0 shows the alarm bar, 1 the music bar, and
		// any other value hides both.
		alarmVolumeSeekBarA.setVisibility((prefs.getAudioStream()==0) ? View.VISIBLE : View.GONE);
		alarmVolumeSeekBarM.setVisibility((prefs.getAudioStream()==1) ? View.VISIBLE : View.GONE);
	}

	/**
	 * アラーム音声選択ダイアログ表示処理
	 */
	public final void showAlarmSoundDialog() {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setTitle(
				R.string.pref_alarm_sound);
		// Cancel only closes the dialog; choosing an item goes to AlarmSettingDialogListener with
		// index 0.
		builder.setNegativeButton(android.R.string.cancel, null);
		// 選択肢と選択時リスナーを設定
		builder.setItems(builder.getContext().getResources().getTextArray(R.array.arr_alarm_sound), new AlarmSettingDialogListener(this, 0));
		builder.show();
	}
}
