/*
 * One listener class serves both import steps: step 0 opens a picker of calendar names whose item
 * taps reach a new step-1 listener, and step 1 shows the progress dialog and queues the transfer.
 * Both share the settings fragment for the activity, calendar names and fragment manager.
 */
package app.listeners;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.storage.TaskExecutors;
import app.dialogs.DialogHelper;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityShare;
import net.zaldatec.encircle_calendar_neo.ui.ProgressDialog;

/**
 * Action 0 lists the two calendar names for import. The tapped index (0 or 1) is then passed as
 * the first argument of CircleTransferTask.
 */
public final class ShareImportDialogListener implements DialogInterface.OnClickListener {
    public final ActivityShare.SettingsFragment fragment;
    public final int action;

    public ShareImportDialogListener(final ActivityShare.SettingsFragment settingsFragment, final int step) {
        action = step;
        fragment = settingsFragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // In step 0, which is ignored; in step 1 it is the tapped item index.
        switch (action) {
            case 0:
                final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.hostActivity);
                builder.setTitle(R.string.str_select_import_calendar);
                builder.setNegativeButton(android.R.string.cancel, null);
                // Item order sets the index: main calendar 0, sub calendar 1.
                final String[] destinationText = {fragment.dataHelper.getMainCalendarName(), fragment.dataHelper.getSubCalendarName()};

                builder.setItems(destinationText, new ShareImportDialogListener(fragment, 1));
                builder.show();
                break;
            case 1:
            default:
                // The progress dialog is shown before CircleTransferTask is queued on the IO executor.
                DialogFragment fragmentProgress = ProgressDialog.newInstance(fragment.getString(R.string.msg_please_wait));
                // The tag is the one DialogHelper.dismissProgress looks up, so the progress dialog
                // can be dismissed later by tag; passing the fragment makes it the target
                // fragment.
                DialogHelper.showDialog(fragment.getParentFragmentManager(), fragmentProgress, "DIALOG_PROGRESS_WAIT", fragment);

                TaskExecutors executors = TaskExecutors.getInstance();
                executors.ioExecutor.execute(new CircleTransferTask(which, 1, fragment));
                break;
        }
    }
}
