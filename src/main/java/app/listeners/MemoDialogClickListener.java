/*
 * Handles the buttons inside the circle dialog, with the action fixed by the mode. Mode 0 opens a
 * time picker from circleData. Mode 1 saves the memo into circleData, notifies the listener and
 * closes the dialog. Any other mode asks the fragment to confirm closing.
 */
package app.listeners;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.dialogs.DialogHelper;
import app.model.CircleDetail;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.CircleDialogFragment;
import net.zaldatec.encircle_calendar_neo.ui.TimeDialog;

public final class MemoDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final CircleDialogFragment.CircleDialog owner;

    public MemoDialogClickListener(CircleDialogFragment.CircleDialog owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        CircleDialogFragment.CircleDialog owner = this.owner;
        switch (mode) {
            case 0:
                CircleDialogFragment fragment = owner.fragment;
                androidx.fragment.app.FragmentManager fm = fragment.getParentFragmentManager();
                CircleDetail data = fragment.circleData;
                // The time dialog is shown under "DIALOG_TIME" on the fragment's parent manager,
                // with the fragment passed to DialogHelper along with it.
                DialogHelper.showDialog(fm, TimeDialog.newInstance(data.hour, data.minute, data.alert), "DIALOG_TIME", fragment);
                return;
            case 1:
                CircleDialogFragment circleFragment = owner.fragment;
                // Saving is refused only when day is 0 and the trimmed memo is empty. For example,
                // day 0 with memo "  " shows the blank-memo toast and keeps the dialog open. Day 0
                // with "x", or any non-zero day, goes on to save.
                if (!(circleFragment.day != 0 || !TextUtils.isEmpty(circleFragment.memoEdit.getText().toString().trim()))) {
                    Toast.makeText(circleFragment.activity, R.string.msg_memo_blank, Toast.LENGTH_SHORT).show();
                    return;
                }
                String memo = circleFragment.memoEdit.getText().toString().trim();
                // circleData is changed in place and handed to the listener, if one is set.
                // Dismissal follows whether or not a listener exists.
                CircleDetail newCircleData = circleFragment.circleData;
                newCircleData.memo = memo;
                CircleDialogFragment.CircleListener listener = circleFragment.listener;
                if (listener != null) {
                    listener.onCircleSaved(newCircleData);
                }
                circleFragment.dismiss();
                return;
            default:
                owner.fragment.confirmClose();
                return;
        }
    }
}
