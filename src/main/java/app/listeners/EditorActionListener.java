/*
 * Lets the keyboard's Done action submit the file name dialog, just as the OK button does.
 * Returning true consumes every editor action, including ones other than Done, so the IME's
 * default handling never runs.
 */
package app.listeners;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import net.zaldatec.encircle_calendar_neo.ui.FileNameDialog;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final FileNameDialog owner;

    public EditorActionListener(FileNameDialog owner) {
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            FileNameDialog.submit(owner);
        }
        return true;
    }
}
