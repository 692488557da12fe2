package app.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import net.zaldatec.encircle_calendar_neo.ui.CircleDialogFragment;

public final class TimeDialogShowListener implements DialogInterface.OnShowListener {
    public final CircleDialogFragment.CircleDialog owner;

    public TimeDialogShowListener(CircleDialogFragment.CircleDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        CircleDialogFragment.CircleDialog owner = this.owner;
        EditText edit = owner.fragment.memoEdit;
        // Posting to the memo field defers the work until after the dialog's show has been
        // handled.
        edit.post(new app.tasks.SmallTask(10, owner));
    }
}
