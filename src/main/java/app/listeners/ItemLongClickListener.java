/*
 * Handles long presses on the same three kinds of grids as ItemClickListener, with the target's
 * type fixed by the mode. In the two circle grids it shows a brief floating label with the
 * circle's drawable and name. In the main calendar it selects the day and may open the share menu.
 * Every branch returns true, so the long press is consumed and no item click follows it.
 */
package app.listeners;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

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
                String item = (String) grid.getItemAtPosition(position);
                // The item string is the circle id, which picks the label's background drawable
                // and its name from the activity's preferences.
                int circleId = Integer.parseInt(item);
                ActivityCircle act = pagerAdapter.activity;
                act.toastText.setBackground(ContextCompat.getDrawable(pagerAdapter.context, ScheduleUtils.getCircleDrawable(circleId)));
                act.toastText.setText(act.preferences.getCircleName(circleId));
                // The label is shown and then faded out by ScheduleUtils, so it acts like a toast.
                ScheduleUtils.showThenFadeOut(act.toastText);
                return true;
            case 1:
                ActivityMain.MainFragment fragment = (ActivityMain.MainFragment) target;
                CalendarDay day = fragment.dayAdapter.getItem(position);
                if (day == null) {
                    return true;
                }
                // An unselected day is selected first, so the share menu always applies to the
                // pressed day.
                if (!day.selected) {
                    fragment.selectItem(position);
                    fragment.updateInfo();
                }
                // Without the "edit_day" setting, default true, the press only selects the day.
                if (fragment.settings.getBoolean("edit_day", true)) {
                    fragment.showShareMenu();
                    return true;
                }
                return true;
            default:
                CircleDialogFragment.CirclePagerAdapter dialogPagerAdapter = (CircleDialogFragment.CirclePagerAdapter) target;
                GridView dialogGrid = (GridView) parent;
                Context context = dialogPagerAdapter.context;
                // The name is read from the default shared preferences, under the key built by
                // numberedKey, not through the settings store.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String dialogItem = (String) dialogGrid.getItemAtPosition(position);
                int dialogCircleId = Integer.parseInt(dialogItem);
                CircleDialogFragment circleFragment = dialogPagerAdapter.fragment;
                circleFragment.toastView.setBackground(ContextCompat.getDrawable(context, ScheduleUtils.getCircleDrawable(dialogCircleId)));
                String nameKey = app.util.Expressions.numberedKey("circle_name", dialogCircleId);
                // Circle ids are 1-based, and the default name array is 0-based. Id 1 uses the
                // array's first entry, and an id past the array length would throw.
                String defaultName = context.getResources().getStringArray(R.array.arr_circle_name)[dialogCircleId - 1];
                circleFragment.toastView.setText(preferences.getString(nameKey, defaultName));
                ScheduleUtils.showThenFadeOut(circleFragment.toastView);
                return true;
        }
    }
}
