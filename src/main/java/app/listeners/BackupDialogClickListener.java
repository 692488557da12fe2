/*
 * Handles a dialog button click by showing a please-wait progress dialog and then queueing a
 * BackupTask on the shared I/O executor. The mode chosen at construction picks the task argument:
 * mode 0 passes 2, and every other mode passes 1. The clicked button index is not used.
 */
package app.listeners;

import android.content.DialogInterface;

import app.dialogs.DialogHelper;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityBackupRestore.BackupRestoreFragment;
import net.zaldatec.encircle_calendar_neo.ui.ProgressDialog;
import app.storage.TaskExecutors;

public final class BackupDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final BackupRestoreFragment.PreferenceClickListener owner;

    public BackupDialogClickListener(BackupRestoreFragment.PreferenceClickListener owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BackupRestoreFragment.PreferenceClickListener owner = this.owner;
        // Both branches show the progress dialog before queueing the task, so it is already on
        // screen when the background work starts. It is tagged "DIALOG_PROGRESS_WAIT" on the
        // fragment's parent manager. Each branch of BackupRestoreRunnable dismisses progress
        // through that same parent manager.
        switch (mode) {
            case 0:
                BackupRestoreFragment backupFragment = owner.fragment;
                DialogHelper.showDialog(backupFragment.getParentFragmentManager(), ProgressDialog.newInstance(backupFragment.getString(R.string.msg_please_wait)), "DIALOG_PROGRESS_WAIT", backupFragment);
                TaskExecutors.getInstance().ioExecutor.execute(new BackupTask(backupFragment, 2));
                return;
            default:
                BackupRestoreFragment restoreFragment = owner.fragment;
                DialogHelper.showDialog(restoreFragment.getParentFragmentManager(), ProgressDialog.newInstance(restoreFragment.getString(R.string.msg_please_wait)), "DIALOG_PROGRESS_WAIT", restoreFragment);
                TaskExecutors.getInstance().ioExecutor.execute(new BackupTask(restoreFragment, 1));
                return;
        }
    }
}
