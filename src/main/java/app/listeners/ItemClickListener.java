/*
 * Handles taps on three kinds of grids, with the target object's type fixed by the mode. Mode 0
 * saves the tapped circle in the circle activity. Mode 1 selects or edits a day in the main
 * calendar. Any other mode saves the tapped circle from the circle dialog and closes it.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import app.model.CalendarDay;
import app.model.CircleDetail;
import net.zaldatec.encircle_calendar_neo.ui.ActivityCircle;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;
import net.zaldatec.encircle_calendar_neo.ui.CircleDialogFragment;
import app.almanac.ViewFadeTask;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int mode;
    public final Object target;

    public ItemClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int index;
        switch (mode) {
            case 0:
                ActivityCircle.CirclePagerAdapter pagerAdapter = (ActivityCircle.CirclePagerAdapter) target;
                GridView grid = (GridView) parent;
                ActivityCircle act = pagerAdapter.activity;
                String memo = act.memoEdit.getText().toString().trim();
                // Grid items are numeric strings, and each is parsed as the circle index. For
                // example, an item "3" saves circle 3 with the current trimmed memo.
                String item = (String) grid.getItemAtPosition(position);
                index = Integer.parseInt(item);
                act.saveCircle(index, memo);
                return;
            case 1:
                ActivityMain.MainFragment fragment = (ActivityMain.MainFragment) target;
                CalendarDay day = fragment.dayAdapter.getItem(position);
                // A position without a day object is ignored.
                if (day == null) {
                    return;
                }
                // A first tap on a day only selects it and refreshes the info area. A second tap
                // on the selected day opens the circle dialog, and only while the "edit_day"
                // setting, default true, is on.
                if (day.selected) {
                    if (fragment.settings.getBoolean("edit_day", true)) {
                        // Block repeated taps for a short moment before editing
                        View mainGrid = fragment.mainGrid;
                        mainGrid.setEnabled(false);
                        // The grid is disabled before the dialog opens, and a ViewFadeTask with
                        // mode 1 is queued on the grid to run 500 ms later.
                        mainGrid.postDelayed(new ViewFadeTask(mainGrid, 1), 500);
                        fragment.openCircleDialog();
                        return;
                    }
                    return;
                }
                fragment.selectItem(position);
                fragment.updateInfo();
                return;
            default:
                CircleDialogFragment.CirclePagerAdapter dialogPagerAdapter = (CircleDialogFragment.CirclePagerAdapter) target;
                GridView dialogGrid = (GridView) parent;
                CircleDialogFragment circleFragment = dialogPagerAdapter.fragment;
                String dialogMemo = circleFragment.memoEdit.getText().toString().trim();
                String dialogItem = (String) dialogGrid.getItemAtPosition(position);
                index = Integer.parseInt(dialogItem);
                // The fragment's own circleData object is changed in place, setting both memo and
                // circle before the listener sees it. Dismissal happens even when no listener is
                // set.
                CircleDetail data = circleFragment.circleData;
                data.memo = dialogMemo;
                data.circle = index;
                CircleDialogFragment.CircleListener listener = circleFragment.listener;
                if (listener != null) {
                    listener.onCircleSaved(data);
                }
                circleFragment.dismiss();
                return;
        }
    }
}
