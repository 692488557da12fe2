package app.listeners;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.almanac.ScheduleUtils;
import app.model.CalendarDay;
import app.model.CircleDetail;

import java.time.DayOfWeek;
import java.util.List;

import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.WrapTextView;

/**
 * The {@link ArrayAdapter} to show a grid
 * of days in a calendar month.
 */
public final class DayAdapter extends ArrayAdapter<CalendarDay> {

	public static final int defaultIndex = 0;
	public final int layoutRes;
	public final LayoutInflater inflater;
	/**
	 * The list of days in a certain month.
	 */
	public final List<CalendarDay> days;
	/**
	 * Represents text color of day.
	 */
	public final int dayColor;
	/**
	 * Represents text color of Sunday.
	 */
	public final int sundayColor;
	/**
	 * Represents text color of Saturday.
	 */
	public final int saturdayColor;
	/**
	 * Represents background color of today's box.
	 */
	public final int todayColor;
	/**
	 * Represents background drawable of selected cells
	 */
	public final Drawable selectedBackground;
	/**
	 * Represents background drawable of non-selected cells.
	 */
	public final Drawable unselectedBackground;

	/**
	 * Holds views for each item of the adapter.
	 */
	public static final class DayViewHolder {
		public FrameLayout frameLayout;
		public TextView dayText;
		public ImageView circleIcon;
		public WrapTextView memoText;
	}

	public DayAdapter(Context context, List<CalendarDay> days) {
		super(context, R.layout.item_day, days);
		layoutRes = R.layout.item_day;
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// getItem and getCount read this list directly.
		this.days = days;

		dayColor = ContextCompat.getColor(context, R.color.colorDay);
		sundayColor = ContextCompat.getColor(context, R.color.colorDaySunday);
		saturdayColor = ContextCompat.getColor(context, R.color.colorDaySaturday);
		todayColor = ContextCompat.getColor(context, R.color.colorToday);
		selectedBackground = ResourcesCompat.getDrawable(
				context.getResources(), R.drawable.item_selected, null);
		unselectedBackground = ResourcesCompat.getDrawable(
				context.getResources(), R.drawable.item_not_selected, null);
	}

	@Override
	public CalendarDay getItem(int position) {
		return days.get(position);
	}

	@Override
	public int getCount() {
		if (days == null) return 0;
		else return days.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		DayViewHolder vh;
		if (convertView == null) {
			// With a null parent the root's layout params from the item layout are not applied.
			v = inflater.inflate(layoutRes, null);

			vh = new DayViewHolder();
			vh.frameLayout = v.findViewById(R.id.FL_DAY);
			vh.dayText = v.findViewById(R.id.TV_DAY);
			vh.circleIcon = v.findViewById(R.id.IV_CIRCLE);
			vh.memoText = v.findViewById(R.id.TV_MEMO);

			// The holder is kept as the tag so a reused convertView skips the findViewById
			// lookups.
			v.setTag(vh);
		} else {
			v = convertView;
			vh = (DayViewHolder) v.getTag();
		}

		CalendarDay data = getItem(position);

		// When the item is null the view is returned unchanged.
		if (data != null) {
			// A day of 0 hides the number; INVISIBLE rather than GONE keeps the cell's space
			// in the grid.
			if (data.day == 0) {
				vh.dayText.setVisibility(View.INVISIBLE);
			} else {
				// Set texts
				vh.dayText.setText(String.valueOf(data.day));
				vh.dayText.setVisibility(View.VISIBLE);
			}

			CircleDetail circle = data.circleDetail;
			// Every field is set on both branches because a recycled view keeps the previous
			// cell's state; clearing the memo to "" stops an old time from showing.
			if (data.day == 0 || circle == null) {
				vh.circleIcon.setVisibility(View.INVISIBLE);
				vh.memoText.setText("");
			} else {
				vh.circleIcon.setImageResource(ScheduleUtils.getCircleDrawable(circle.circle));
				vh.circleIcon.setVisibility(View.VISIBLE);

				String time = ScheduleUtils.formatTime(circle);
				vh.memoText.setText(time);
			}

			// DayOfWeek values are ISO numbers, Monday 1 to Sunday 7, so dayOfWeek must use that
			// scale. A holiday takes the Sunday color, even on a Saturday.
			if (data.dayOfWeek == DayOfWeek.SUNDAY.getValue() || data.holidayTitle != null) {
				vh.dayText.setTextColor(sundayColor);
			} else if (data.dayOfWeek == DayOfWeek.SATURDAY.getValue()) {
				vh.dayText.setTextColor(saturdayColor);
			} else {
				vh.dayText.setTextColor(dayColor);
			}

			if (data.today) {
				vh.dayText.setBackgroundColor(todayColor);
			} else {
				// Clears a today highlight left on a reused view.
				vh.dayText.setBackgroundColor(Color.TRANSPARENT);
			}

			Drawable drawable;
			if (data.selected) {
				drawable = selectedBackground;
			} else {
				drawable = unselectedBackground;
			}
			vh.frameLayout.setBackground(drawable);
		}
		return v;
	}
}
