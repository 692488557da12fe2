/*
 * Updates the holiday dialog on the main thread. Kind 0 swaps the progress bar for the list and
 * shows either the loaded holidays or the failure message. Any other kind follows a holiday fetch:
 * it dismisses the progress dialog, shows the fetch message, and starts a fresh load from the
 * database, whose result comes back here as kind 0.
 */
package app.listeners;

import android.view.View;
import android.widget.Toast;

import java.util.List;

import app.almanac.ScheduleUtils;
import app.dialogs.DialogHelper;
import app.result.OperationResult;
import app.storage.TaskExecutors;
import net.zaldatec.encircle_calendar_neo.ui.HolidayDialog;

public final class HolidayUiUpdater implements Runnable {
   public final int kind;
   public final HolidayDialog fragment;
   public final OperationResult result;

   public HolidayUiUpdater(HolidayDialog fragment, OperationResult result, int kind) {
      this.kind = kind;
      this.fragment = fragment;
      this.result = result;
   }

   @Override
   public final void run() {
      OperationResult result = this.result;
      HolidayDialog fragment = this.fragment;
      switch (kind) {
         case 0:
            fragment.progressBar.setVisibility(View.GONE);
            fragment.listView.setVisibility(View.VISIBLE);
            if (result.failed) {
               Toast.makeText(fragment.activity, result.message, Toast.LENGTH_SHORT).show();
            } else {
               fragment.listView.setAdapter(new HolidayDialog.HolidayAdapter(fragment.activity, (List) result.data));
            }
            break;
         default:
            DialogHelper.dismissProgress(fragment.getParentFragmentManager());
            // The message is shown whether or not the fetch failed.
            Toast.makeText(fragment.activity, result.message, Toast.LENGTH_SHORT).show();
            fragment.notifyOnCancel = true;
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.listView.setVisibility(View.GONE);
            TaskExecutors.getInstance().ioExecutor.execute(new HolidayLoader(fragment, 0));
            // Widgets are refreshed at once, while the reload still runs in the background.
            ScheduleUtils.refreshWidgets(fragment.activity, true);
      }

   }
}
