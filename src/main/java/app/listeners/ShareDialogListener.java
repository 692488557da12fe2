/*
 * Drives the two steps of sending a calendar from the share settings. A tap reaching a mode 0
 * listener opens a list of the main and sub calendar names. Tapping a name reaches a mode 1
 * listener, which shows a wait dialog and queues a CircleTransferTask for the chosen calendar on
 * the shared ioExecutor.
 */
package app.listeners;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityShare;
import net.zaldatec.encircle_calendar_neo.ui.ProgressDialog;

import app.storage.TaskExecutors;
import app.dialogs.DialogHelper;

/**
 * This class provides click event listener.
 */
public final class ShareDialogListener implements DialogInterface.OnClickListener {
  public final int mode;
  public final ActivityShare.SettingsFragment.PreferenceClickListener owner;

  public ShareDialogListener(ActivityShare.SettingsFragment.PreferenceClickListener owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  /** {@inheritDoc} */
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (mode) {
      case 0: {
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.fragment.hostActivity);
        builder.setTitle(R.string.str_select_send_calendar);
        builder.setNegativeButton(android.R.string.cancel, null);
        // The order matters because the picked index is passed on as is: 0 is the main calendar
        // and 1 the sub calendar.
        String[] calendarNames = new String[] { owner.fragment.dataHelper.getMainCalendarName(),
                owner.fragment.dataHelper.getSubCalendarName() };
        ShareDialogListener listener = new ShareDialogListener(owner, 1);
        builder.setItems(calendarNames, listener);
        builder.show();
        break;
      }
      default: {
        // Show wait dialog
        DialogHelper.showDialog(owner.fragment.getParentFragmentManager(), ProgressDialog.newInstance(owner.fragment.getString(R.string.msg_please_wait)), "DIALOG_PROGRESS_WAIT", owner.fragment);
        // which is the index picked in the name list; in mode 0 the which argument is not used at
        // all.
        TaskExecutors.getInstance().ioExecutor.execute(new CircleTransferTask(which, 0, owner.fragment));
      }
    }  
  }
}
