package app.tasks;

import app.almanac.ScheduleUtils;
import app.dialogs.DialogHelper;
import app.listeners.ToastRunnable;
import app.result.OperationResult;
import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;

import java.io.FileOutputStream;
import java.io.InputStream;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityBackupRestore;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;
import net.zaldatec.encircle_calendar_neo.ui.CircleDialogFragment;

/**
 * The app's own small jobs. kind picks the job and fixes the class target must have: 6 restores a
 * picked backup file, 7 is the first run of the main screen, 10 shows the memo keyboard.
 */
public final class SmallTask implements Runnable {
    public final int kind;
    public final Object target;

    public SmallTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6: {
                // Restores the database from the file picked in ActivityBackupRestore (backupUri).
                ActivityBackupRestore activity = (ActivityBackupRestore) target;
                OperationResult result;
                try {
                    // The shared helper keeps the old file open; closed, it opens the copy on its
                    // next use.
                    if (CalendarDatabaseHelper.instance != null) {
                        CalendarDatabaseHelper.instance.close();
                    }
                    try (InputStream input = activity.getContentResolver().openInputStream(activity.backupUri);
                         FileOutputStream output = new FileOutputStream(activity.getDatabasePath("encircle_calendar_neo.db"))) {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = input.read(buffer)) != -1) {
                            output.write(buffer, 0, length);
                        }
                    }
                    result = OperationResult.success(activity.getString(R.string.msg_restore_successful));
                } catch (Exception e) {
                    result = OperationResult.failure(activity.getString(R.string.msg_restore_error));
                }
                TaskExecutors.getInstance().mainExecutor.execute(new ToastRunnable(activity, result, 0));
                return;
            }
            case 7: {
                // Loads this year's and next year's holidays, then shows the result and sets up the views on the main thread
                ActivityMain activity = (ActivityMain) target;
                OperationResult result = DialogHelper.fetchHolidays(activity);
                TaskExecutors.getInstance().mainExecutor.execute(new BackgroundTask(activity, 9, result));
                return;
            }
            case 10: {
                // Shows the keyboard for the memo once the circle dialog is on screen.
                CircleDialogFragment.CircleDialog dialog = (CircleDialogFragment.CircleDialog) target;
                ScheduleUtils.showKeyboard(dialog.fragment.memoEdit);
                return;
            }
            default:
        }
    }
}
