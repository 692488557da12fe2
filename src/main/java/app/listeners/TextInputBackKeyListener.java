package app.listeners;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class TextInputBackKeyListener implements DialogInterface.OnKeyListener {
   public final TextInputDialogFragment owner;

   public TextInputBackKeyListener(TextInputDialogFragment owner) {
      this.owner = owner;
   }

   @Override
   public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
      // Only the release (ACTION_UP, 1) of the back key (4) is handled. The press and all other
      // keys return false and fall through.
      if (event.getAction() != 1 || keyCode != 4) {
         return false;
      } else {
         TextInputDialogFragment.tryClose(this.owner);
         return true;
      }
   }
}
