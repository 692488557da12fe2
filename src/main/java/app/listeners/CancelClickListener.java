/*
 * Cancels a given dialog from either a view click or a dialog button click. Both callbacks cancel
 * the dialog stored at construction, not the one passed in, so any dialog's buttons can close it.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.View;

public final class CancelClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    public final DialogInterface dialog;

    public CancelClickListener(DialogInterface dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialog.cancel();
    }
}
