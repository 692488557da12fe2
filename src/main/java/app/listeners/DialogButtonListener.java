/*
 * Runs a dialog button action chosen by kind, casting target to the type that action needs. Kind 0
 * opens a main-screen fragment's circle dialog, kinds 1 and 2 and any kind above 3 cancel a
 * dialog, and kind 3 asks before checking for holiday updates. A target of another type throws
 * ClassCastException on click.
 */
package app.listeners;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;
import net.zaldatec.encircle_calendar_neo.ui.CalendarListDialogFragment;
import net.zaldatec.encircle_calendar_neo.ui.HolidayDialog;
import net.zaldatec.encircle_calendar_neo.ui.NotificationsDialog;

public final class DialogButtonListener implements View.OnClickListener {
   public final int kind;
   public final Object target;

   public DialogButtonListener(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0: {
            ActivityMain.MainFragment fragment = (ActivityMain.MainFragment) this.target;
            fragment.openCircleDialog();
            return;
         }
         case 1: {
            Dialog dialog = (CalendarListDialogFragment.CalendarListDialog) this.target;
            dialog.cancel();
            return;
         }
         case 2: {
            DialogInterface dialogInterface = (DialogInterface) this.target;
            dialogInterface.cancel();
            return;
         }
         case 3: {
            HolidayDialog holidayDialog = (HolidayDialog) this.target;
            // OK hands the update to DialogActionListener kind 3. Cancel passes null and only
            // closes the question.
            AlertDialog.Builder builder = new AlertDialog.Builder(holidayDialog.activity);
            builder.setMessage(R.string.msg_holiday_update_check);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogActionListener(holidayDialog, 3));
            builder.create().show();
            return;
         }
         default: {
            // Every kind other than 0 to 3 lands here, so the target must be a full-screen
            // notifications dialog.
            Dialog dialog = (NotificationsDialog.FullScreenNotificationsDialog) this.target;
            dialog.cancel();
         }
      }
   }
}
