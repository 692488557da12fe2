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
      // Only the release of the back key is handled. The press and all other
      // keys return false and fall through.
      if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK) {
         return false;
      } else {
         TextInputDialogFragment.tryClose(this.owner);
         return true;
      }
   }
}
