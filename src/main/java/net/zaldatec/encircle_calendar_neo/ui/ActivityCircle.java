/*
 * Edits the circle mark, time, alert and memo for one calendar day. onCreate loads the day named
 * by the calendar_id, year, month and day extras, falls back to a new CircleDetail when none
 * exists, and keeps a clone so that confirmClose can tell whether anything changed. The time
 * dialog updates circle through onTimeSet and onTimeRemoved, a two-page ViewPager of grids picks
 * the circle type, and saveCircle writes the day with its computed alert and then finishes.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.almanac.ScheduleUtils;
import app.listeners.CircleActionClickListener;
import app.listeners.CircleExitClickListener;
import app.listeners.CircleListAdapter;
import app.listeners.ItemClickListener;
import app.listeners.ItemLongClickListener;
import app.storage.SettingsStore;

import java.util.Arrays;

import net.zaldatec.encircle_calendar_neo.R;

import app.model.AlertEvent;
import app.model.CalendarDay;
import app.model.CircleDetail;

public class ActivityCircle extends AppCompatActivity implements TimeDialog.OnTimeChangeListener {

    public ImageView alertIcon;

    public int year;
    public int month;
    public int day;
    /**
     * Stays 0 when the intent carries no extras.
     */
    public int calendarId = 0;

    public TextView toastText;
    public TextView timeText;
    public EditText memoEdit;

    /**
     * Null when the day has no stored record; saveCircle then creates one.
     */
    public CalendarDay dayRecord;
    public CircleDetail circle;
    /**
     * Snapshot taken after the circle type is corrected, so that correction alone does not count
     * as an edit.
     */
    public CircleDetail originalCircle;

    public SettingsStore preferences;

    /**
     * Copies the chosen type and memo into circle, and creates a CalendarDay for year, month and
     * day if the day had no record. It then computes the alert from the day and the circle, saves
     * all three through ScheduleUtils and closes.
     */
    public final void saveCircle(int circleType, String memo) {
        circle.memo = memo;
        circle.circle = circleType;
        if (dayRecord == null) {
            dayRecord = new CalendarDay();
            dayRecord.year = year;
            dayRecord.month = month;
            dayRecord.day = day;
        }

        AlertEvent alert = ScheduleUtils.computeAlert(dayRecord, circle);
        ScheduleUtils.saveCircle(getApplicationContext(), calendarId, dayRecord, circle, alert);

        finish();
    }

    public final void confirmClose() {
        // circle.memo changes only in saveCircle, so typed memo edits are caught by comparing the
        // text field, and time or type edits by comparing with the snapshot. Any difference asks
        // for confirmation with msg_close.
        if (memoEdit.getText().toString().equals(circle.memo) && circle.equals(originalCircle)) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_close);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new CircleExitClickListener(this, 0));
            builder.show();
        }
    }

    @Override
    public final void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onTimeSet(int hour, int minute, int alert, String tag) {
        if (tag.equals("DIALOG_TIME")) {
            circle.hour = hour;
            circle.minute = minute;
            circle.alert = alert;
            timeText.setText(ScheduleUtils.formatHourMinute(hour, minute));
            // An alert value of 0 hides the icon; any other value shows it.
            alertIcon.setVisibility(circle.alert == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public final void onTimeRemoved(String tag) {
        if (tag.equals("DIALOG_TIME")) {
            // -1 for hour and minute marks that no time is set, and alert 0 hides the alert icon.
            circle.hour = -1;
            circle.minute = -1;
            circle.alert = 0;
            timeText.setText(ScheduleUtils.formatHourMinute(-1, -1));
            alertIcon.setVisibility(circle.alert == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public final void onBackPressed() {
        confirmClose();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_circle);
        setFinishOnTouchOutside(false);

        preferences = new SettingsStore(getApplicationContext());

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            calendarId = extra.getInt("calendar_id");
            year = extra.getInt("year");
            month = extra.getInt("month");
            day = extra.getInt("day");
            dayRecord = ScheduleUtils.loadCircle(getApplicationContext(), calendarId, year, month, day);
        }

        // An existing record without a circleDetail is treated as new, so the delete button is
        // hidden.
        if (dayRecord != null) circle = dayRecord.circleDetail;
        boolean isEdit = true;
        if (circle == null) {
            isEdit = false;
            circle = new CircleDetail();
        }

        findViewById(R.id.LL_TITLE).setOnClickListener(new CircleActionClickListener(this, 0));

        TextView dayText = findViewById(R.id.TV_DAY);
        dayText.setText(String.valueOf(day));

        timeText = findViewById(R.id.TV_TIME);
        timeText.setText(Html.fromHtml(ScheduleUtils.formatHourMinute(circle.hour, circle.minute), Html.FROM_HTML_MODE_LEGACY));
        alertIcon = findViewById(R.id.IV_ALERT);
        alertIcon.setVisibility(circle.alert == 0 ? View.GONE : View.VISIBLE);
        memoEdit = findViewById(R.id.ET_MEMO);
        memoEdit.setText(circle.memo);
        // Places the cursor after the last memo character.
        memoEdit.setSelection(circle.memo.length());

        toastText = findViewById(R.id.TV_TOAST);

        ViewPager viewPager = findViewById(R.id.VP_MAIN);
        CirclePagerAdapter adapter = new CirclePagerAdapter(getApplicationContext());
        viewPager.setAdapter(adapter);
        // The order of available circle types comes from the comma-separated circle_list setting,
        // which defaults to eleven types.
        String circleList = preferences.getString("circle_list", "1,2,3,4,5,6,7,8,9,10,11");
        String[] circleTypes = circleList.split(",");
        // For example, with the eleven default types, type 7 has position 6; that is at least 5,
        // so the pager opens on page 1.
        int position = Arrays.asList(circleTypes).indexOf(String.valueOf(circle.circle));
        // A type missing from the list falls back to the first entry. position stays -1, so the
        // pager opens on page 0.
        if (position == -1) {
            circle.circle = Integer.parseInt(circleTypes[0]);
        }
        // the second page starts after the first row of circles
        viewPager.setCurrentItem(position >= (circleTypes.length == 11 ? 5 : 6) ? 1 : 0);
        originalCircle = circle.clone();

        View delete = findViewById(R.id.IB_DELETE);
        // Delete is offered only when editing an existing circle.
        delete.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new CircleActionClickListener(this, 1));
        findViewById(R.id.IB_SAVE).setOnClickListener(new CircleActionClickListener(this, 2));
        findViewById(R.id.IB_CLOSE).setOnClickListener(new CircleActionClickListener(this, 3));

        ScheduleUtils.requestIgnoreBatteryOptimization(this, true);
    }

    @Override
    public final void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);
    }

    public final class CirclePagerAdapter extends PagerAdapter {
        public final LayoutInflater inflater;
        public final Context context;
        public final ActivityCircle activity = ActivityCircle.this;

        public CirclePagerAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added to the container.
            container.removeView((View) object);
        }

        @Override
        public final int getCount() {
            // Always exactly two pages of circle grids.
            return 2;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.pager_circle, container, false);
            GridView grid = view.findViewById(R.id.GV_MAIN);
            grid.setScrollingCacheEnabled(false);

            // Page 0 uses five columns unless transparent_circle is on; page 1 always uses six.
            int numColumn = position == 0 && !PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("transparent_circle", false) ? 5 : 6;
            grid.setNumColumns(numColumn);

            // The page number plus one is passed along with the current circle type.
            CircleListAdapter gridAdapter = new CircleListAdapter(context, position + 1, circle.circle);
            grid.setAdapter(gridAdapter);
            grid.setOnItemClickListener(new ItemClickListener(0, this));
            grid.setOnItemLongClickListener(new ItemLongClickListener(0, this));

            // PagerAdapter requires the view to be added to the container here, and the returned
            // view is the key that isViewFromObject compares against.
            container.addView(view);
            return view;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // A page matches only the exact view that instantiateItem returned for it.
            return view.equals(object);
        }
    }
}
