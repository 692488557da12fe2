package app.listeners;

import android.app.Dialog;
import android.content.DialogInterface;

import java.util.Objects;

public final class CancelClickListener implements DialogInterface.OnClickListener {
   public final TextInputDialogFragment owner;

   public CancelClickListener(TextInputDialogFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      Dialog dialog = this.owner.dialog;
      // Throws NullPointerException at once if the owner's dialog is unset. Otherwise cancel also
      // runs the dialog's cancel listener.
      Objects.requireNonNull(dialog);
      dialog.cancel();
   }
}
