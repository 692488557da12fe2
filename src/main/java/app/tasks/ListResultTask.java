package app.tasks;

import android.widget.ListView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.listeners.ListPickClickListener;
import app.model.CalendarDay;
import app.result.OperationResult;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.CalendarListDialogFragment;
import net.zaldatec.encircle_calendar_neo.ui.NotificationsDialog;

/**
 * The app's own result runnables, posted on the main executor. kind picks the job and the types
 * of dialog, list and result: 2 fills the device-calendar list, 3 fills the upcoming-alerts list
 * (a FullScreenNotificationsDialog, its RecyclerView and the OperationResult of the alert load).
 */
public final class ListResultTask implements Runnable {
    public final Object dialog;
    public final Object list;
    public final Object result;
    public final int kind;

    public ListResultTask(Object dialog, Object list, Object result, int kind) {
        this.dialog = dialog;
        this.list = list;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2: {
                // The device calendars loaded by BackgroundTask type 15 (the CalendarListDialog, its
                // ListView and the OperationResult of the list).
                CalendarListDialogFragment.CalendarListDialog dialog = (CalendarListDialogFragment.CalendarListDialog) this.dialog;
                ListView listView = (ListView) this.list;
                OperationResult result = (OperationResult) this.result;
                if (result.failed) {
                    Toast.makeText(dialog.fragment.activity, result.message, Toast.LENGTH_SHORT).show();
                    return;
                }
                CalendarListDialogFragment.CalendarListAdapter adapter =
                        new CalendarListDialogFragment.CalendarListAdapter(dialog.fragment.activity, (List) result.data);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new ListPickClickListener(dialog, adapter));
                return;
            }
            case 3: {
                NotificationsDialog.FullScreenNotificationsDialog dialog = (NotificationsDialog.FullScreenNotificationsDialog) this.dialog;
                RecyclerView recyclerView = (RecyclerView) this.list;
                OperationResult result = (OperationResult) this.result;
                NotificationsDialog notificationsDialog = dialog.notificationsDialog;
                if (result.failed) {
                    Toast.makeText(notificationsDialog.activity, result.message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // null data means no alert to come: the list stays empty.
                List<CalendarDay> alerts = (List) result.data;
                SectionedRecyclerViewAdapter sectionAdapter = new SectionedRecyclerViewAdapter();
                if (alerts != null) {
                    // One section per month, as BackgroundTask type 13 groups the search results;
                    // the load orders the days by month.
                    String sectionTitle = null;
                    ArrayList sectionDays = null;
                    int sectionYear = 0;
                    int sectionMonth = 0;
                    for (CalendarDay alert : alerts) {
                        if (sectionDays == null || sectionYear != alert.year || sectionMonth != alert.month) {
                            if (sectionDays != null) {
                                sectionAdapter.addSection(notificationsDialog.new NotificationAdapter(notificationsDialog.activity, sectionTitle, sectionDays));
                            }
                            sectionDays = new ArrayList();
                            sectionYear = alert.year;
                            sectionMonth = alert.month;
                            sectionTitle = sectionYear + notificationsDialog.activity.getString(R.string.str_year) + sectionMonth + notificationsDialog.activity.getString(R.string.str_month);
                        }
                        sectionDays.add(alert);
                    }
                    if (sectionDays != null) {
                        sectionAdapter.addSection(notificationsDialog.new NotificationAdapter(notificationsDialog.activity, sectionTitle, sectionDays));
                    }
                }
                recyclerView.setAdapter(sectionAdapter);
                return;
            }
        }
    }
}
