package app.listeners;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.model.CalendarDay;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityCircle;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;
import net.zaldatec.encircle_calendar_neo.ui.CircleDialogFragment;
import app.almanac.ScheduleUtils;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final int mode;
    public final Object target;

    public ItemLongClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
            case 0:
                ActivityCircle.CirclePagerAdapter pagerAdapter = (ActivityCircle.CirclePagerAdapter) target;
                GridView grid = (GridView) parent;
                // The item's string is the circle id.
                String item = (String) grid.getItemAtPosition(position);
                int circleId = Integer.parseInt(item);
                ActivityCircle act = pagerAdapter.activity;
                act.toastText.setBackground(ContextCompat.getDrawable(pagerAdapter.context, ScheduleUtils.getCircleDrawable(circleId)));
                act.toastText.setText(act.preferences.getCircleName(circleId));
                // Returning true consumes the long press, so no item click follows.
                ScheduleUtils.showWithDelay(act.toastText);
                return true;
            case 1:
                ActivityMain.MainFragment fragment = (ActivityMain.MainFragment) target;
                CalendarDay day = fragment.dayAdapter.getItem(position);
                if (day == null) {
                    return true;
                }
                // A long press also selects an unselected day before the edit dialog opens.
                if (!day.selected) {
                    fragment.selectItem(position);
                    fragment.updateInfo();
                }
                if (fragment.settings.getBoolean("edit_day", true)) {
                    fragment.showShareMenu();
                    return true;
                }
                return true;
            default:
                CircleDialogFragment.CirclePagerAdapter pagerAdapter2 = (CircleDialogFragment.CirclePagerAdapter) target;
                GridView grid2 = (GridView) parent;
                Context context = pagerAdapter2.context;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String item2 = (String) grid2.getItemAtPosition(position);
                int adapterId = Integer.parseInt(item2);
                CircleDialogFragment fragment2 = pagerAdapter2.fragment;
                fragment2.toastView.setBackground(ContextCompat.getDrawable(context, ScheduleUtils.getCircleDrawable(adapterId)));
                TextView textView = fragment2.toastView;
                String circleId2 = app.util.Expressions.numberedKey("circle_name", adapterId);
                // The default name array is indexed from 0 while ids start at 1: id 1 uses the
                // first entry, and id 0 is out of range.
                String preferenceName = context.getResources().getStringArray(R.array.arr_circle_name)[adapterId - 1];
                textView.setText(preferences.getString(circleId2, preferenceName));
                ScheduleUtils.showWithDelay(fragment2.toastView);
                return true;
        }
    }
}
