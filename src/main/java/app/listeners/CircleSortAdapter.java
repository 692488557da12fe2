package app.listeners;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.almanac.ScheduleUtils;

import java.util.ArrayList;
import java.util.Arrays;

import net.zaldatec.encircle_calendar_neo.R;

/**
 * An adapter which shows the ordered circle list
 * in a {@link androidx.recyclerview.widget.RecyclerView}.
 */
public final class CircleSortAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final LayoutInflater inflater;
    /**
     * Copied into an ArrayList because Arrays.asList is fixed-size; the copy can be reordered or
     * resized. split drops trailing empty strings, so "1,2," gives two entries.
     */
    public final ArrayList<String> circles;
    public OnCircleClickListener listener;

    public CircleSortAdapter(FragmentActivity context) {
        inflater = LayoutInflater.from(context);

        // Retrieve the ordered circles from the settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String listStored = prefs.getString("circle_list", "1,2,3,4,5,6,7,8,9,10,11");
        // Each stored entry must parse as an int when bound, e.g. "3". The default is ids 1
        // through 11 in ascending order, and the list order is the display order.
        circles = new ArrayList<>(Arrays.asList(listStored.split(",")));
    }

    @Override
    public int getItemCount() {
        if (circles == null) return 0;
        else return circles.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // parseInt throws NumberFormatException on a blank or non-numeric entry, e.g. " 2" with a
        // space, so every stored id must be a bare integer.
        int circle = Integer.parseInt(circles.get(position));

        ((CircleViewHolder) holder).circleImage.setImageResource(ScheduleUtils.getCircleDrawable(circle));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CircleViewHolder(
                inflater.inflate(R.layout.item_circle_sort, parent, false));
    }

    /**
     * The view holder which will be shown in a {@link CircleSortAdapter}
     * with a circle image view.
     */
    public final class CircleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final ImageView circleImage;

        public CircleViewHolder(View view) {
            super(view);
            circleImage = view.findViewById(R.id.IV_CIRCLE);
            // The holder itself handles clicks, so each row reports its own position.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks made before a listener is set are ignored.
            if (listener != null) {
                listener.onCircleClicked(getAdapterPosition());
            }
        }
    }

    /**
     * A callback to be invoked when the item is clicked.
     */
    public interface OnCircleClickListener {
        /**
         * Called when the item is clicked.
         *
         * @param position adapter position of the clicked item
         */
        void onCircleClicked(int position);
    }
}
