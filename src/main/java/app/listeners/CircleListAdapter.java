/*
 * Lists the circle ids of one of two groups and draws each as an icon, marking the one equal to
 * the current circle. The constructor reads the comma-separated id order from the default shared
 * preferences once and copies one slice of it into circles. getView then maps each id to its
 * drawable through ScheduleUtils. An adapter that already exists does not see later changes to the
 * preference.
 */
package app.listeners;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.preference.PreferenceManager;
import app.almanac.ScheduleUtils;
import net.zaldatec.encircle_calendar_neo.R;

/** Adapter listing the circle icons of one of the two circle groups. */
public final class CircleListAdapter extends BaseAdapter {
  public final int layoutRes;
  public final ArrayList<String> circles = new ArrayList<>();
  public final LayoutInflater inflater;
  /**
   * Kept as text so it can be compared with the string ids in getView.
   */
  public final String currentCircle;

  public CircleListAdapter(Context context, int mode, int currentCircle) {
    layoutRes = R.layout.item_circle;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.currentCircle = String.valueOf(currentCircle);
    String[] storedIds = PreferenceManager.getDefaultSharedPreferences(context)
          .getString("circle_list", "1,2,3,4,5,6,7,8,9,10,11")
          .split(",");
    List<String> items = Arrays.asList(storedIds);
    // mode 1 takes the first group, any other mode the rest
    int start = 0, end = 5;
    // The split point is 5 when exactly 11 ids are stored and 6 otherwise. With the default 11
    // ids, mode 1 gets positions 0 to 4 (ids 1 to 5) and other modes get positions 5 to 10 (ids 6
    // to 11). With 12 ids the groups are 0 to 5 and 6 to 11. subList throws when the split point
    // exceeds the count, so a list whose length is not 11 needs at least 6 ids.
    if (mode != 1) {
      start = storedIds.length == 11 ? 5 : 6;
      end = storedIds.length;
    }
    else {
      end = storedIds.length == 11 ? 5 : 6;
    }
    circles.addAll(items.subList(start, end));
  }

  /** {@inheritDoc} */
  @Override
  public final int getCount() {
    return circles.size();
  }

  /** {@inheritDoc} */
  @Override
  public final Object getItem(int position) {
    return circles.get(position);
  }

  /** {@inheritDoc} */
  @Override
  public final long getItemId(int position) {
    return 0;
  }

  /** {@inheritDoc} */
  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    View resultView = convertView;
    CircleViewHolder holder;
    // A recycled view already carries its holder in its tag, so the view lookups happen only on
    // first inflation.
    if (null == convertView) {
      resultView = inflater.inflate(layoutRes, null);
      holder = new CircleViewHolder();
      holder.icon = resultView.findViewById(R.id.IV_CIRCLE);
      holder.selectedIcon = resultView.findViewById(R.id.IV_CIRCLE_S);
      resultView.setTag(holder);
    } else {
      holder = (CircleViewHolder)convertView.getTag();
    }
    String circle = circles.get(position);
    // Each id must parse as an int, or parseInt throws NumberFormatException.
    holder.icon.setImageResource(ScheduleUtils.getCircleDrawable(Integer.parseInt(circle)));
    holder.selectedIcon.setVisibility(circle.equals(currentCircle) ? View.VISIBLE : View.INVISIBLE);

    return resultView;
  }
      
  public static final class CircleViewHolder {
    public ImageView icon;
    public ImageView selectedIcon;
  }
}
