/*
 * Reacts to the circle dialog appearing by posting a SmallTask with code 10 onto the memo field's
 * message queue. Posting defers the task until after the current UI work, so the shown dialog's
 * views exist when it runs.
 */
package app.listeners;

import android.content.DialogInterface;

import net.zaldatec.encircle_calendar_neo.ui.CircleDialogFragment;

public final class CircleDialogShowListener implements DialogInterface.OnShowListener {
    public final CircleDialogFragment.CircleDialog owner;

    public CircleDialogShowListener(CircleDialogFragment.CircleDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        CircleDialogFragment.CircleDialog owner = this.owner;
        owner.fragment.memoEdit.post(new app.tasks.SmallTask(10, owner));
    }
}
