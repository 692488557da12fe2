package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import net.zaldatec.encircle_calendar_neo.ui.CalendarListDialogFragment;

/**
 * A click listener that notifies the chosen item
 * back to the parent activity/fragment.
 */
public final class ListPickClickListener implements AdapterView.OnItemClickListener {

    /**
     * The {@link CalendarListDialogFragment.CalendarListDialog} where this listener is used.
     */
    public final CalendarListDialogFragment.CalendarListDialog dialog;

    /**
     * Positions in calendars must match the AdapterView positions, since get(position) is used
     * directly.
     */
    public final CalendarListDialogFragment.CalendarListAdapter adapter;

    public ListPickClickListener(CalendarListDialogFragment.CalendarListDialog dialog,
            CalendarListDialogFragment.CalendarListAdapter adapter) {
        this.dialog = dialog;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Without a listener the choice is dropped, but the dialog still closes.
        if (dialog.fragment.listener != null) {
            // Passes the dialog's tag together with the picked entry.
            dialog.fragment.listener.onCalendarChosen(
                    dialog.fragment.getTag(),
                    adapter.calendars.get(position));
        }
        dialog.dismiss();
    }
}
