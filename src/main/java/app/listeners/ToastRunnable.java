package app.listeners;

import android.widget.Toast;

import app.almanac.ScheduleUtils;
import app.dialogs.DialogHelper;
import app.result.OperationResult;
import net.zaldatec.encircle_calendar_neo.ui.ActivityBackupRestore;

/**
 * The {@link Runnable} which dismisses the progress dialog
 * and shows the result of an operation as a toast.
 */
public final class ToastRunnable implements Runnable {

	/**
	 * 0 also redraws the widgets and re-arms the alerts after the toast; any other
	 * value only dismisses the dialog and shows the toast.
	 */
	public final int index;

	/**
	 * The activity which started backup/restore action
	 */
	public final ActivityBackupRestore activity;

	/**
	 * The status of success/fail operation
	 */
	public final OperationResult result;

	public ToastRunnable(ActivityBackupRestore activity, OperationResult result, int index) {
		this.index = index;
		this.activity = activity;
		this.result = result;
	}

	@Override
	public void run() {

		switch (index) {
			case 0:
				// Show toast to denote result of the operation
				DialogHelper.dismissProgress(activity.getSupportFragmentManager());

				Toast.makeText(activity.getApplicationContext(), result.message,
						Toast.LENGTH_SHORT).show();

				ScheduleUtils.refreshWidgets(activity.getApplicationContext(), false);

				ScheduleUtils.rescheduleAlerts(activity.getApplicationContext());
				break;
			default:
				// Show toast to denote result of the operation
				DialogHelper.dismissProgress(activity.getSupportFragmentManager());

				Toast.makeText(activity.getApplicationContext(), result.message, Toast.LENGTH_SHORT).show();
				break;
		}

	}
}
