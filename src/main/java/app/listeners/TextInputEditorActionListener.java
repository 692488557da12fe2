/*
 * Routes the keyboard's Done action on the dialog's text field to TextInputDialogFragment.confirm,
 * the same path the positive button takes in TextInputDialogShowListener.
 */
package app.listeners;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class TextInputEditorActionListener implements TextView.OnEditorActionListener {
   public final TextInputDialogFragment owner;

   public TextInputEditorActionListener(TextInputDialogFragment owner) {
      this.owner = owner;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      // Returning true for every action consumes all actions, not only Done.
      if (actionId == EditorInfo.IME_ACTION_DONE) {
         TextInputDialogFragment.confirm(this.owner);
      }

      return true;
   }
}
