/*
 * Attaches work to an AlertDialog's buttons at show time, when getButton first returns them. The
 * owner is cast to the type the kind implies, so a kind that disagrees with the owner throws
 * ClassCastException.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.storage.TaskExecutors;
import net.zaldatec.encircle_calendar_neo.ui.HolidayDialog;
import net.zaldatec.encircle_calendar_neo.ui.TimeDialog;

/**
 * On-show hook. Kind 0 sets up a HolidayDialog, and any other kind a TimeDialog.
 */
public final class HolidayOrTimeDialogShowListener implements DialogInterface.OnShowListener {
   public final int kind;
   public final ListenerFragment owner;
   public final AlertDialog dialog;

   public HolidayOrTimeDialogShowListener(ListenerFragment owner, AlertDialog dialog, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.dialog = dialog;
   }

   @Override
   public final void onShow(DialogInterface dialogInterface) {
      AlertDialog alertDialog = this.dialog;
      switch (this.kind) {
         case 0: {
            HolidayDialog holidayDialog = (HolidayDialog) this.owner;
            // The progress bar is shown and the list hidden until HolidayLoader posts its result
            // back.
            holidayDialog.progressBar.setVisibility(View.VISIBLE);
            holidayDialog.listView.setVisibility(View.GONE);
            // HolidayLoader runs on the IO executor, off the main thread, with kind 0.
            TaskExecutors.getInstance().ioExecutor.execute(new HolidayLoader(holidayDialog, 0));
            // Setting a button's own OnClickListener replaces the AlertDialog handler that would
            // dismiss on click, so these buttons close the dialog only if their listener does.
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new DialogButtonListener(2, dialogInterface));
            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new DialogButtonListener(3, holidayDialog));
            return;
         }
         default: {
            TimeDialog timeDialog = (TimeDialog) this.owner;
            // Positive and neutral go to EventEditClickListener kinds 2 and 3, again bypassing the
            // automatic dismiss.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new EventEditClickListener(timeDialog, 2));
            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new EventEditClickListener(timeDialog, 3));
            return;
         }
      }
   }
}
