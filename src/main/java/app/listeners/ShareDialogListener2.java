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
 * the first argument of ProgressTask.
 */
public final class ShareDialogListener2 implements DialogInterface.OnClickListener {
    public final ActivityShare.SettingsFragment fragment;
    public final int action;

    public ShareDialogListener2(final ActivityShare.SettingsFragment f, final int num) {
        action = num;
        fragment = f;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        ActivityShare.SettingsFragment f = fragment;

        switch (action) {
            case 0:
                final AlertDialog.Builder builder = new AlertDialog.Builder(f.hostActivity);
                builder.f(R.string.str_select_import_calendar);
                builder.c();
                final String[] destinationText = {f.dataHelper.getFirstCalendarName(), f.dataHelper.getSecondCalendarName()};

                builder.a.n = destinationText;
                builder.a.p = new ShareDialogListener2(f, 1);
                builder.g();
                break;
            case 1:
            default:
                // The progress dialog is shown before ProgressTask is queued on the IO executor.
                DialogFragment fragmentProgress = ProgressDialog.newInstance(f.F(R.string.msg_please_wait));
                DialogHelper.showDialog(f.A(), fragmentProgress, "DIALOG_PROGRESS_WAIT", f);

                TaskExecutors executors = TaskExecutors.getInstance();
                executors.ioExecutor.execute(new ProgressTask(which, 1, f));
                break;
        }
    }
}
