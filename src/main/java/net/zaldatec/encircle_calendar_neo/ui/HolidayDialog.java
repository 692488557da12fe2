/*
 * Shows holidays in a modal dialog with Cancel and Update buttons, plus a progress bar and a list
 * view that other code fills. HolidayAdapter turns a flat list of HolidayEntry values into two
 * kinds of row. An entry whose day is DEFAULT_VALUE becomes a year header, and any other entry
 * becomes a formatted date with its name. The dialog only builds the views and hands itself and
 * the AlertDialog to HolidayOrTimeDialogShowListener when shown. On cancel it tells the listener
 * only when notifyOnCancel is set.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.listeners.HolidayOrTimeDialogShowListener;
import app.listeners.ListenerFragment;
import app.model.HolidayEntry;
import net.zaldatec.encircle_calendar_neo.R;

public class HolidayDialog extends ListenerFragment<HolidayDialog.OnHolidayActionListener> implements ProgressDialog.OnProgressCancelListener {

    /**
     * This value marks an entry with no day, which the adapter draws as a year header. It is also
     * passed to the show listener.
     */
    public static final int DEFAULT_VALUE = 0;

    public FragmentActivity activity;
    public ListView listView;
    public ProgressBar progressBar;
    /**
     * This flag is not set in this class. While it is false, cancelling the dialog is not reported
     * to the listener.
     */
    public boolean notifyOnCancel;

    // 祝日アクションリスナー
    public interface OnHolidayActionListener {
        void onHolidaySelected(String title);
    }

    // 祝日リストアダプター
    public static final class HolidayAdapter extends ArrayAdapter {
        public final int rowLayout;
        public final LayoutInflater inflater;
        public final List<HolidayEntry> holidays;

        /**
         * One Calendar is reused for every dated row instead of creating one per row.
         */
        public final Calendar calendar;
        /**
         * The format uses Locale.JAPAN, so the weekday abbreviation in parentheses is Japanese
         * whatever the device locale.
         */
        public final SimpleDateFormat dateFormat;

        public HolidayAdapter(final FragmentActivity activity, final List<HolidayEntry> holidays) {
            super(activity, R.layout.row_holiday, holidays);
            this.rowLayout = R.layout.row_holiday;
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.holidays = holidays;

            calendar = Calendar.getInstance();
            // 固定の書式を用いる
            dateFormat = new SimpleDateFormat("yyyy年MM月dd日(E)", Locale.JAPAN);
        }

        @Override
        public int getCount() {
            // A null list gives zero rows, so the list never asks getItem or getView for a
            // position in that case.
            return holidays == null ? 0 : holidays.size();
        }

        @Override
        public Object getItem(final int position) {
            return holidays.get(position);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder viewHolder;
            // A fresh row is inflated and its three text views are looked up once and cached in
            // its tag. A recycled row reuses that holder.
            if (convertView == null) {
                convertView = inflater.inflate(rowLayout, null);
                viewHolder = new ViewHolder();
                viewHolder.headerView = convertView.findViewById(R.id.TV_HEADER);
                viewHolder.dayView = convertView.findViewById(R.id.TV_DAY);
                viewHolder.titleView = convertView.findViewById(R.id.TV_TITLE);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final HolidayEntry holiday = holidays.get(position);
            // A null entry leaves the row untouched, so a recycled view keeps whatever it showed
            // before.
            if (holiday != null) {
                // This is the year header row: an entry with day 0 and year Y shows "Y年" and hides
                // the date and name views.
                if (holiday.day == DEFAULT_VALUE) {
                    viewHolder.headerView.setText(new StringBuilder().append(holiday.year).append("年"));
                    viewHolder.headerView.setVisibility(View.VISIBLE);
                    viewHolder.dayView.setVisibility(View.GONE);
                    viewHolder.titleView.setVisibility(View.GONE);
                }
                else {
                    // All three fields are set before getTime, so the date is computed once from
                    // the new year, month and day. Month 1 from the entry, for example, is stored
                    // as 0, which Calendar treats as January.
                    calendar.set(Calendar.YEAR, holiday.year);
                    // 月は0月始まりなので1減らす
                    calendar.set(Calendar.MONTH, holiday.month - 1);
                    calendar.set(Calendar.DATE, holiday.day);
                    viewHolder.dayView.setText(dateFormat.format(calendar.getTime()));
                    viewHolder.titleView.setText(holiday.name);
                    // Visibility is reset in both branches because convertView may have been the
                    // other kind of row.
                    viewHolder.headerView.setVisibility(View.GONE);
                    viewHolder.dayView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        public static final class ViewHolder {
            public TextView headerView;
            public TextView dayView;
            public TextView titleView;
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = requireActivity();
        // まずレイアウトを展開しビューを得る
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater);
        final View view = inflater.inflate(R.layout.dialog_holiday, activity.findViewById(R.id.dialog_root));

        progressBar = view.findViewById(R.id.PB_MAIN);
        listView = view.findViewById(R.id.LV_MAIN);
        // スクロールキャッシュを無効にする
        listView.setScrollingCacheEnabled(false);

        // ダイアログを生成
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogAlert);
        builder.setView(view);
        builder.setTitle(R.string.pref_holiday);
        // Cancel and Update get no click handler here. The dialog goes to
        // HolidayOrTimeDialogShowListener, together with DEFAULT_VALUE, when it is shown.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton(builder.getContext().getText(R.string.str_update), null);

        // ダイアログの生成
        AlertDialog alertDialog = builder.create();
        // Touches outside the dialog do not cancel it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new HolidayOrTimeDialogShowListener(this, alertDialog, DEFAULT_VALUE));

        return alertDialog;
    }

    @Override
    public final void onProgressCancel() {
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // The cancellation is reported with the fragment tag only when a listener is attached and
        // notifyOnCancel is true.
        if (listener != null && notifyOnCancel) {
            listener.onHolidaySelected(getTag());
        }
    }
}
