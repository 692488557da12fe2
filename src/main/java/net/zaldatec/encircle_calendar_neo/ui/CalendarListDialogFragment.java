/*
 * Shows a list of calendars in a dialog that a touch outside it cannot dismiss. The fragment
 * builds a CalendarListDialog, whose onCreate() wires the close button, styles the ListView and
 * submits a BackgroundTask with that list view to the shared I/O executor. CalendarListAdapter
 * binds CalendarInfo entries to rows through a view holder. Cancellation goes to the
 * CalendarListListener from the base class, when one is set.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import net.zaldatec.encircle_calendar_neo.R;

import app.listeners.DialogButtonListener;
import app.listeners.ListenerFragment;
import app.model.CalendarInfo;
import app.storage.TaskExecutors;
import app.tasks.BackgroundTask;

public class CalendarListDialogFragment
        extends ListenerFragment<CalendarListDialogFragment.CalendarListListener>
{
    // Parameters.
    public FragmentActivity activity;


    // [Overridden] Event listeners ///////////////////////////////////////////////////////////

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Set data.
        activity = requireActivity();
        Dialog dialog =
                new CalendarListDialog(activity);
        // With this off, a touch outside the dialog never closes it or reaches onCancel().
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface)
    {
        if (listener != null)
        {
            listener.onCancelled();
        }
    }


    // [Class] Main Dialog //////////////////////////////////////////////////////////////////////

    public final class CalendarListDialog
            extends Dialog
    {
        // The fragment that owns this dialog.
        public final CalendarListDialogFragment fragment = CalendarListDialogFragment.this;

        // Constructor.
        public CalendarListDialog(
                FragmentActivity activity
        )
        {
            // The constructor argument is used only for the theme. onCreate() reads the outer
            // activity field, which onCreateDialog() sets before this dialog is built.
            super(activity, R.style.MyDialogAlert);
        }

        @Override
        public final void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_calendar);

            // Set listener.
            findViewById(R.id.IB_CLOSE).setOnClickListener(
                    new DialogButtonListener(
                            1,
                            this
                    )
            );
            ListView listView = findViewById(R.id.LV_MAIN);
            listView.setScrollingCacheEnabled(false);
            // A 1-pixel divider in colorDivider replaces the list's default divider drawable.
            int dividerColor = ContextCompat.getColor(activity, R.color.colorDivider);
            listView.setDivider(new ColorDrawable(dividerColor));
            listView.setDividerHeight(1);

            // Load the calendar list in the background.
            TaskExecutors.getInstance().ioExecutor.execute(
                    new BackgroundTask(
                            this,
                            15,
                            listView
                    )
            );
        }
    }

    // [Class] Calendar list adapter /////////////////////////////////////////////////////////

    public static final class CalendarListAdapter
            extends ArrayAdapter
    {
        // Parameters
        public final int rowLayoutId;

        // Calendars to show
        public final List<CalendarInfo> calendars;

        // Inflater
        public final LayoutInflater inflater;

        public CalendarListAdapter(
                FragmentActivity activity,
                List objects
        )
        {
            // The same row layout is handed to the base class and kept in rowLayoutId, which
            // getView() inflates. The list is kept by reference in calendars, not copied.
            super(activity, R.layout.row_calendar, objects);
            rowLayoutId = R.layout.row_calendar;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.calendars = objects;
        }

        @Override
        public final int getCount()
        {
            // A null list counts as empty. getItem() and getView() have no such guard and expect a
            // non-null list and a position in range.
            return calendars == null ? 0 : this.calendars.size();
        }

        @Override
        public final Object getItem(
                int position
        )
        {
            return calendars.get(position);
        }

        @Override
        public final View getView(
                int position,
                View convertView,
                ViewGroup parent
        )
        {
            CalendarRowHolder holder;
            if (convertView == null)
            {

                // New rows are inflated without a parent and get a holder stored as their tag, so
                // recycled rows skip the findViewById lookups.
                convertView = inflater.inflate(rowLayoutId, null);

                holder = new CalendarRowHolder();
                holder.calendarName = convertView.findViewById(R.id.TV_CALENDAR_NAME);
                holder.accountName = convertView.findViewById(R.id.TV_ACCOUNT_NAME);

                convertView.setTag(holder);
            }
            else
            {
                holder = (CalendarRowHolder) convertView.getTag();
            }

            CalendarInfo calendar = this.calendars.get(position);
            // A null entry leaves the row's text and visibility as they were, which for a recycled
            // row is the earlier entry's content.
            if (calendar != null)
            {
                holder.calendarName.setText(calendar.displayName);
                holder.accountName.setText(calendar.accountName);

                // The account line is set to GONE, taking no space, when the account name is null
                // or empty.
                holder.accountName.setVisibility(TextUtils.isEmpty(calendar.accountName) ? View.GONE : View.VISIBLE);
            }

            return convertView;
        }

        // Row view holder
        public static final class CalendarRowHolder
        {
            public TextView calendarName;
            public TextView accountName;
        }
    }


    // [Interface] Calendar List Dismiss Listener //////////////////////////////////////////////

    public interface CalendarListListener
    {
        void onCancelled();

        void onCalendarChosen(String calendarName, CalendarInfo calendarInfo);
    }
}
