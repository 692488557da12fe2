/*
 * Finishes a share operation on the settings screen from its OperationResult, closing the progress
 * dialog first in both modes. Mode 0 reports the outcome and refreshes app state, while the other
 * mode attaches a fixed exported file to a mail send intent. getParentFragmentManager throws
 * IllegalStateException when the fragment is not attached, so run must execute while owner is
 * attached.
 */
package app.listeners;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityShare;

import app.almanac.ScheduleUtils;
import app.dialogs.DialogHelper;
import app.result.OperationResult;

/**
 * Runs on completion of a share task and shows its result.
 */
public final class ShareTask implements Runnable {
  public final int mode;
  public final ActivityShare.SettingsFragment owner;
  public final OperationResult result;

  public ShareTask(ActivityShare.SettingsFragment owner, OperationResult r, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.result = r;
  }

  /** {@inheritDoc} */
  @Override
  public final void run() {
    // Mode 0 reports the result, redraws the widgets and re-arms the alerts; any other mode
    // mails the exported file unless the task failed.
    switch (mode) {
      case 0: {
        DialogHelper.dismissProgress(owner.getParentFragmentManager());
        // Display result
        Toast.makeText(owner.hostActivity, result.message, Toast.LENGTH_LONG).show();
        // Widgets are redrawn and alerts re-armed so that both reflect the data after the
        // operation.
        ScheduleUtils.refreshWidgets(owner.hostActivity, false);
        ScheduleUtils.rescheduleAlerts(owner.hostActivity);
        break;
      }
      default: {
        DialogHelper.dismissProgress(owner.getParentFragmentManager());
        if (result.failed) {
          // Display result
          Toast.makeText(owner.hostActivity, result.message, Toast.LENGTH_LONG).show();
        } else {
          try {
            // The file is looked up under a fixed name inside the export folder of the app's
            // internal files directory.
            File file = new File(owner.hostActivity.getFilesDir().getAbsolutePath() + "/export/" + "丸印カレンダー.neo");
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The intent is limited to one mail app package, so startActivity throws
            // ActivityNotFoundException when that app is absent, and the catch below turns this
            // into a toast.
            intent.setPackage("com.google.android.gm");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, owner.getString(R.string.str_subject));
            intent.putExtra(Intent.EXTRA_TEXT, owner.getString(R.string.msg_mail_body));
            
            // The authority must match a FileProvider declared in the manifest, and the file must
            // lie in one of its configured paths, or getUriForFile throws
            // IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(owner.hostActivity,
                    owner.hostActivity.getPackageName() + ".fileprovider", file);
            
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            owner.startActivity(intent);
            owner.hostActivity.overridePendingTransition(0, 0);
            
          } catch (Exception e) {
            // Only exceptions with message text are shown, and the nested try keeps a failing
            // toast from escaping run.
            try {
              if (!TextUtils.isEmpty(e.getMessage())) {
                Toast.makeText(owner.hostActivity, e.getMessage(), Toast.LENGTH_LONG).show();
              }
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
      }
    }
  }
}
