/*
 * Wires the file name dialog once it is on screen, because AlertDialog buttons can only be fetched
 * after show. It opens the keyboard on the name field and replaces the OK and Cancel handlers with
 * its own.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import net.zaldatec.encircle_calendar_neo.ui.FileNameDialog;
import app.almanac.ScheduleUtils;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final FileNameDialog owner;
    public final androidx.appcompat.app.AlertDialog dialog;

    public DialogShowListener(FileNameDialog owner, androidx.appcompat.app.AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Posted, so the keyboard is requested after the field is attached and can take focus.
        owner.fileNameEdit.post(new Runnable() {
            @Override
            public void run() {
                ScheduleUtils.showKeyboard(owner.fileNameEdit);
            }
        });
        Button okButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A view click listener set directly on the button replaces the AlertDialog's own handler,
        // which would dismiss the dialog. OK therefore leaves closing to FileNameDialog.submit,
        // which lets it keep the dialog open.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileNameDialog.submit(owner);
            }
        });
        Button cancelButton = this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Cancels the shown dialog passed to this callback, not the stored field, though both
        // refer to the dialog being wired.
        cancelButton.setOnClickListener(new CancelClickListener(dialog));
    }
}
