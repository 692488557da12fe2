/*
 * Supplies the seven weekday labels for a header row, read from the arr_week resource. When the
 * "mon_start" preference is true, the first name is moved to the end of the list. getView colors
 * each cell by comparing its text with weekNames[0] and weekNames[6], so the colors stay correct
 * after that reordering.
 */
package app.listeners;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

import net.zaldatec.encircle_calendar_neo.R;

/**
 * The adapter which shows the weekday names,
 * starting with Monday when that setting is on.
 */
public final class WeekAdapter extends BaseAdapter {

	public final int layoutRes;
	public final LayoutInflater inflater;
	public final String[] weekNames;
	/**
	 * Not final, and read on every getView call, so a new value takes effect on the next redraw.
	 */
	public int titleMode;
	/**
	 * Raw list of the resource strings, which is why getView casts its items to String.
	 */
	public final ArrayList orderedWeek;

	/**
	 * Holds Views for each item in the adapter.
	 */
	public static final class WeekViewHolder {
		public TextView weekText;
	}

	public WeekAdapter(Context context, int titleMode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		weekNames = context.getResources().getStringArray(R.array.arr_week);
		orderedWeek = new ArrayList<>(Arrays.asList(weekNames));

		if (prefs.getBoolean("mon_start", false)) {
			// remove(Object) drops the first equal entry, so [n0, n1, ..., n6] becomes [n1, ...,
			// n6, n0].
			orderedWeek.remove(weekNames[0]);
			orderedWeek.add(weekNames[0]);
		}

		layoutRes = R.layout.item_week;

		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		this.titleMode = titleMode;
	}

	@Override
	public int getCount() {
		return orderedWeek.size();
	}

	@Override
	public Object getItem(int position) {
		return orderedWeek.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		WeekViewHolder vh;
		if (convertView == null) {
			v = inflater.inflate(layoutRes, null);

			vh = new WeekViewHolder();
			vh.weekText = v.findViewById(R.id.TV_WEEK);

			v.setTag(vh);
		} else {
			v = convertView;
			vh = (WeekViewHolder) v.getTag();
		}

		vh.weekText.setText((String) orderedWeek.get(position));
		int bgColor;
		// With mon_start on, position 6 holds weekNames[0] and still gets colorWeekSunday.
		if (((String) orderedWeek.get(position)).equals(weekNames[0])) {
			bgColor = ContextCompat.getColor(v.getContext(), R.color.colorWeekSunday);
		} else if (((String) orderedWeek.get(position)).equals(weekNames[6])) {
			bgColor = ContextCompat.getColor(v.getContext(), R.color.colorWeekSaturday);
		} else {
			// Only the five middle days depend on titleMode: 0 gives colorWeek, and any other
			// value gives colorTitle.
			if (titleMode == 0) {
				bgColor = ContextCompat.getColor(v.getContext(), R.color.colorWeek);
			} else {
				bgColor = ContextCompat.getColor(v.getContext(), R.color.colorTitle);
			}
		}
		vh.weekText.setBackgroundColor(bgColor);
		return v;
	}

}
