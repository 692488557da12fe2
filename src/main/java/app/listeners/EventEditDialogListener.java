/*
 * Applies a choice made in a dialog opened from the time editing dialog. Code 0 stores the tapped
 * alert index and refreshes its text, and 1 or any other code reports removal of the time by tag
 * and closes the time dialog.
 */
package app.listeners;

import android.content.DialogInterface;

import net.zaldatec.encircle_calendar_neo.ui.TimeDialog;

public final class EventEditDialogListener implements DialogInterface.OnClickListener {
    public final TimeDialog fragment;
    public final int action;

    public EventEditDialogListener(final TimeDialog timeDialog, final int actionId) {
        fragment = timeDialog;
        action = actionId;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (action) {
            case 0:
                // which is the position of the tapped item in the alert list.
                fragment.alertIndex = which;
                fragment.updateAlertText();
                dialog.dismiss();
                break;
            case 1:
            default:
                if (fragment.listener != null) {
                    fragment.listener.onTimeRemoved(fragment.getTag());
                }
                fragment.dismiss();
                break;
        }
    }
}
