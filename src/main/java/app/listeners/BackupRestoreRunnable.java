/*
 * Updates the backup and restore screen once an OperationResult is ready, acting on the fragment's
 * widgets, so it needs to run on the UI thread. Every mode first dismisses the progress dialog.
 * Mode 0 fills the backup preference summary from a list of Drive files and enables or disables
 * the restore preference. Mode 1 shows the result message, then refreshes widgets and reschedules
 * alerts. Any other mode shows the message and refreshes the Drive state.
 */
package app.listeners;

import android.widget.Toast;

import androidx.preference.Preference;

import com.google.api.services.drive.model.File;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import app.dialogs.DialogHelper;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityBackupRestore.BackupRestoreFragment;
import app.result.OperationResult;
import app.almanac.ScheduleUtils;

public final class BackupRestoreRunnable implements Runnable {
    public final OperationResult result;
    public final BackupRestoreFragment fragment;
    public final int mode;

    public BackupRestoreRunnable(BackupRestoreFragment fragment, OperationResult result, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.result = result;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                DialogHelper.dismissProgress(fragment.getParentFragmentManager());
                Preference target;
                boolean isEnabled;
                // On failure the summary is cleared and restore is disabled. On success restore
                // always ends up enabled, and a summary is built only when the list has at least
                // one file.
                if (result.failed) {
                    fragment.backupPref.setSummary("");
                    target = fragment.restorePref;
                    isEnabled = false;
                } else {
                    List<File> fileList = (List<File>) result.data;
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
                    StringBuilder summary = new StringBuilder();
                    // Until the summary is built, isEnabled means "no backup file exists". A non-empty
                    // list flips it to false so the summary gets built.
                    if (fileList != null && !fileList.isEmpty()) {
                        isEnabled = false;
                    } else {
                        isEnabled = true;
                    }
                    if (!isEnabled) {
                        // Only the first file in the list is described. Its creation time is shown
                        // in the device's default zone, in the form yyyy/MM/dd HH:mm.
                        File previous = fileList.get(0);
                        summary.append(fragment.getString(R.string.str_previous_backup));
                        summary.append(formatter.format(Instant.ofEpochMilli(previous.getCreatedTime().getValue()).atZone(ZoneId.systemDefault())));
                        summary.append("\n");
                        summary.append(fragment.getString(R.string.str_size));

                        // Scale the byte count down to the largest fitting unit
                        double bytes = previous.getSize().longValue();
                        String[] unit = {"B", "KB", "MB", "GB", "TB"};
                        int index = 0;
                        // Strictly greater than 1024, so exactly 1024 bytes stays "1024.0B". For
                        // example, 1536000 bytes becomes 1500 KB and then 1.46484375 MB, which
                        // stops at index 2.
                        while (bytes > 1024) {
                            bytes /= 1024;
                            index++;
                        }
                        // Rounds half-up to two decimals through BigDecimal, built from the
                        // decimal string, so 1.46484375 appends "1.46" followed by "MB".
                        summary.append(new BigDecimal(String.valueOf(bytes)).setScale(2, RoundingMode.HALF_UP).doubleValue());
                        summary.append(unit[index]);
                    }
                    fragment.backupPref.setSummary(summary);
                    target = fragment.restorePref;
                    isEnabled = true;
                }
                target.setEnabled(isEnabled);
                return;
            case 1:
                DialogHelper.dismissProgress(fragment.getParentFragmentManager());
                Toast.makeText(fragment.activity, result.message, Toast.LENGTH_SHORT).show();
                // Widgets are refreshed before alerts are rescheduled, both with the hosting
                // activity.
                ScheduleUtils.refreshWidgets(fragment.activity, false);
                ScheduleUtils.rescheduleAlerts(fragment.activity);
                return;
            default:
                DialogHelper.dismissProgress(fragment.getParentFragmentManager());
                Toast.makeText(fragment.activity, result.message, Toast.LENGTH_SHORT).show();
                fragment.updateDriveState();
                return;
        }
    }
}
