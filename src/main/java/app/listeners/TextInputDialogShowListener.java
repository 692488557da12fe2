/*
 * Finishes setting up a text-input dialog once it is shown. It brings up the keyboard for the
 * owner's edit text and replaces the click handlers of the positive and negative buttons.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.almanac.ScheduleUtils;

public final class TextInputDialogShowListener implements DialogInterface.OnShowListener {
   public final TextInputDialogFragment owner;
   public final AlertDialog dialog;

   public TextInputDialogShowListener(TextInputDialogFragment owner, AlertDialog dialog) {
      this.owner = owner;
      this.dialog = dialog;
   }

   @Override
   public final void onShow(DialogInterface dialogInterface) {
      // Posting runs the keyboard request after the current show callback returns.
      this.owner.editText.post(new Runnable() {
         @Override
         public final void run() {
            ScheduleUtils.showKeyboard(TextInputDialogShowListener.this.owner.editText);
         }
      });
      // getButton only returns the buttons once the dialog is shown. Replacing their click
      // listeners here bypasses AlertDialog's own handler, so a press no longer dismisses the
      // dialog by itself.
      AlertDialog alertDialog = this.dialog;
      // The positive button confirms, and the negative button goes through tryClose;
      // both are TextInputDialogFragment methods.
      alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            TextInputDialogFragment.confirm(TextInputDialogShowListener.this.owner);
         }
      });
      alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            TextInputDialogFragment.tryClose(TextInputDialogShowListener.this.owner);
         }
      });
   }
}
