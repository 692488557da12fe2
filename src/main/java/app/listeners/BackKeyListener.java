/*
 * Handles key events for a CircleDialogFragment's dialog. Releasing the Back key asks the fragment
 * to confirm closing, instead of letting the dialog close at once.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.KeyEvent;

import net.zaldatec.encircle_calendar_neo.ui.CircleDialogFragment;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final CircleDialogFragment fragment;

    public BackKeyListener(CircleDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key release is acted on, so one press gives one confirmation. Returning true
        // consumes the event, and any other key returns false so default handling goes on.
        if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            fragment.confirmClose();
            return true;
        }
        return false;
    }
}
