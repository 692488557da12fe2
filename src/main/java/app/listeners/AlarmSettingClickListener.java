/*
 * Responds to taps on the alarm settings screen and picks the action by the mode fixed at
 * construction. Mode 0 opens the alarm sound dialog once audio read access is held, and mode 4
 * opens the system screen for drawing over other apps. The other modes each open a single-choice
 * dialog for one stored setting. Each dialog preselects the stored index and hands the tap to an
 * AlarmSettingDialogListener, whose own mode picks the key to save, so the two numberings must
 * stay paired: 1 with 4, 2 with 5, 3 with 1, 5 with 2, all others with 3.
 */
package app.listeners;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityAlarmSetting;

/**
 * This class provides click event listener.
 */
public final class AlarmSettingClickListener implements View.OnClickListener {
  public final int mode;
  public final ActivityAlarmSetting setting;

  public AlarmSettingClickListener(ActivityAlarmSetting owner, int mode) {
    this.mode = mode;
    this.setting = owner;
  }

  /** {@inheritDoc} */
  @Override
  public final void onClick(View v) {
    switch (mode) {
      case 0: {
        // Android 13 (TIRAMISU) and later gate audio files behind READ_MEDIA_AUDIO, while older
        // releases use READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          if (setting.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // When access is missing, the request is made with code 1 and the break leaves without
            // showing the dialog on this tap.
            setting.requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, 1);
            break;
          }
        } else {
          if (setting.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            setting.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            break;
          }
        }
        setting.showAlarmSoundDialog();
        break;
      }
      case 1: {
        AlertDialog.Builder builder = new AlertDialog.Builder(setting);
        builder.setTitle(R.string.pref_audio_stream);
        builder.setNegativeButton(android.R.string.cancel, null);
        // The stored stream index preselects its row, and a tapped row goes to dialog mode 4,
        // which saves audio_stream.
        builder.setSingleChoiceItems(R.array.arr_audio_stream, setting.prefs.getAudioStream(),
                new AlarmSettingDialogListener(setting, 4));
        builder.show();
        break;
      }
      case 2: {
        AlertDialog.Builder builder = new AlertDialog.Builder(setting);
        builder.setTitle(R.string.pref_snooze_interval);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setSingleChoiceItems(R.array.arr_snooze_interval,
                setting.prefs.getInt(3, "snooze_interval"),
                new AlarmSettingDialogListener(setting, 5));
        builder.show();
        break;
      }
      case 3: {
        AlertDialog.Builder builder = new AlertDialog.Builder(setting);
        builder.setTitle(R.string.pref_snooze_cnt);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setSingleChoiceItems(R.array.arr_snooze_cnt,
                setting.prefs.getInt(0, "snooze_cnt"),
                new AlarmSettingDialogListener(setting, 1));
        builder.show();
        break;
      }
      case 4: {
        try {
          // The package: URI opens the overlay permission page for this app itself rather than a
          // list of all apps.
          Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                  Uri.parse("package:" + setting.getPackageName()));
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                  | Intent.FLAG_ACTIVITY_NEW_TASK);
          setting.startActivity(intent);
          // Passing 0, 0 turns off the transition animation.
          setting.overridePendingTransition(0, 0);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      }
      case 5: {
        AlertDialog.Builder builder = new AlertDialog.Builder(setting);
        builder.setTitle(R.string.pref_manner_mode);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setSingleChoiceItems(R.array.arr_manner_mode,
                setting.prefs.getInt(1, "manner_mode"),
                new AlarmSettingDialogListener(setting, 2));
        builder.show();
        break;
      }
      // Every mode outside 0 to 5 lands here and opens the auto stop dialog.
      default: {
        AlertDialog.Builder builder = new AlertDialog.Builder(setting);
        builder.setTitle(R.string.pref_auto_stop);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setSingleChoiceItems(R.array.arr_auto_stop, setting.prefs.getInt(2, "auto_stop"),
                new AlarmSettingDialogListener(setting, 3));
        builder.show();
      }
    }
  }
}
