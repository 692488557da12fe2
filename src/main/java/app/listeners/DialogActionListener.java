/*
 * Performs the OK action of a confirmation dialog. The action code given at construction chooses
 * the work and the type that the stored target is cast to. Code 0 deletes the main screen's
 * circle, 1 dismisses a circle dialog fragment, and 2 tells a circle dialog's listener that the
 * circle was deleted and then dismisses it. Code 3 or any other code starts holiday loading behind
 * a progress dialog.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.storage.TaskExecutors;
import app.dialogs.DialogHelper;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;
import net.zaldatec.encircle_calendar_neo.ui.CircleDialogFragment;
import net.zaldatec.encircle_calendar_neo.ui.HolidayDialog;
import net.zaldatec.encircle_calendar_neo.ui.ProgressDialog;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * The field type accepts any target, but a target that does not match its action code fails
     * with ClassCastException in onClick.
     */
    public final View.OnCreateContextMenuListener target;
    public final int action;

    public DialogActionListener(final View.OnCreateContextMenuListener dialogTarget, final int actionId) {
        target = dialogTarget;
        action = actionId;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (action) {
            case 0:
                ActivityMain.MainFragment fragment = (ActivityMain.MainFragment) target;
                fragment.deleteCircle();
                break;
            case 1:
                DialogFragment dialogFragment = (CircleDialogFragment) target;
                dialogFragment.dismiss();
                break;
            case 2:
                CircleDialogFragment.CircleDialog circleDialog = (CircleDialogFragment.CircleDialog) target;
                // The listener is optional; the dialog closes whether or not it was told.
                if (circleDialog.fragment.listener != null) {
                    circleDialog.fragment.listener.onCircleDeleted();
                }
                circleDialog.dismiss();
                break;
            case 3:
            default:
                HolidayDialog holidayDialog = (HolidayDialog) target;
                // The progress dialog is shown before HolidayLoader is queued on ioExecutor, so it
                // is already up while the load runs.
                DialogFragment progress = ProgressDialog.newInstance(holidayDialog.getString(R.string.msg_please_wait));
                DialogHelper.showDialog(holidayDialog.getParentFragmentManager(), progress, "DIALOG_PROGRESS_WAIT", holidayDialog);

                TaskExecutors executors = TaskExecutors.getInstance();
                executors.ioExecutor.execute(new HolidayLoader(holidayDialog, 1));
                break;
        }
    }
}
