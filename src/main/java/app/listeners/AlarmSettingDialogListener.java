/*
 * Saves the choice made in an alarm setting dialog and updates the screen to match. Mode 0 starts
 * a picker for the alarm sound. The other modes store the tapped index under one preference key,
 * read it back, show the matching label from the same string array as the summary, and close the
 * dialog.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityAlarmSetting;

/**
 * This class provides click event listener.
 */
public final class AlarmSettingDialogListener implements DialogInterface.OnClickListener {
  public final int mode;
  public final ActivityAlarmSetting setting;

  public AlarmSettingDialogListener(ActivityAlarmSetting setting, int mode) {
    this.mode = mode;
    this.setting = setting;
  }

  /** {@inheritDoc} */
  @Override
  public final void onClick(DialogInterface dialog, int item) {
    // Values of mode match those set by AlarmSettingClickListener: 1 snooze count, 2 manner mode,
    // 3 auto stop, 4 audio stream, any other value snooze interval. item is the tapped index,
    // stored as is.
    switch (mode) {
      // Here row 0 opens the system alarm ringtone list and any other row opens the document
      // picker.
      case 0: {
        try {
          //Select from ringer list
          if (item == 0) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
            // An empty stored sound, or one starting with "#", is not passed as the current pick,
            // so the list opens with nothing preselected; any other value is parsed as a URI.
            if (!TextUtils.isEmpty(setting.prefs.getAlarmSound()) && !setting.prefs.getAlarmSound().startsWith("#")) {
              intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(setting.prefs.getAlarmSound()));
            }
            // The two pickers use distinct request codes, 2 here and 3 for the document picker, so
            // their results can be told apart.
            setting.startActivityForResult(intent, 2);
          } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Requests a read grant that can be made persistable, so the chosen document URI can
            // be stored and opened later.
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("audio/*");
            setting.startActivityForResult(intent, 3);
          }
          // Turns off the transition animation for either picker; exceptions from starting one,
          // such as no picker installed, are only printed.
          setting.overridePendingTransition(0, 0);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      }
      case 1: {
        // Save setting
        setting.prefs.putInt(item, "snooze_cnt");
        // The label is indexed by the value read back rather than by item, so the summary shows
        // what the store holds; an index past the array end throws ArrayIndexOutOfBoundsException.
        setting.snoozeCountSummary.setText(setting.getResources().getStringArray(R.array.arr_snooze_cnt)[setting.prefs.getInt(0, "snooze_cnt")]);
        dialog.dismiss();
        break;
      }
      case 2: {
        // Save setting
        setting.prefs.putInt(item, "manner_mode");
        setting.mannerModeSummary.setText(setting.getResources().getStringArray(R.array.arr_manner_mode)[setting.prefs.getInt(1, "manner_mode")]);
        dialog.dismiss();
        break;
      }
      case 3: {
        setting.prefs.putInt(item, "auto_stop");
        setting.autoStopSummary.setText(setting.getResources().getStringArray(R.array.arr_auto_stop)[setting.prefs.getInt(2, "auto_stop")]);
        dialog.dismiss();
        break;
      }
      case 4: {
        setting.prefs.putInt(item, "audio_stream");
        setting.audioStreamSummary.setText(setting.getResources().getStringArray(R.array.arr_audio_stream)[setting.prefs.getAudioStream()]);
        // Once the stream changes, the activity recomputes the volume control's visibility from
        // it.
        setting.updateVolumeVisibility();
        dialog.dismiss();
        break;
      }
      default: {
        // Save setting
        setting.prefs.putInt(item, "snooze_interval");
        setting.snoozeIntervalSummary.setText(setting.getResources().getStringArray(R.array.arr_snooze_interval)[setting.prefs.getInt(3, "snooze_interval")]);
        dialog.dismiss();
      }
    }
  }
}
