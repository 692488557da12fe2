/*
 * Lets the user set a time and an alert choice in a modal dialog. newInstance stores the hour,
 * minute and alert index as arguments, and onCreateDialog restores them into fields. It then shows
 * the time and alert text and wires both views to EventEditClickListener. An hour of -1 means no
 * time yet: the current time is shown and the Delete button is left out. The dialog goes to
 * HolidayOrTimeDialogShowListener when shown, and updateAlertText redraws the alert line from
 * alertIndex.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.time.LocalDateTime;
import java.util.Objects;

import app.almanac.ScheduleUtils;
import app.listeners.HolidayOrTimeDialogShowListener;
import app.listeners.EventEditClickListener;
import app.listeners.ListenerFragment;
import net.zaldatec.encircle_calendar_neo.R;

public class TimeDialog extends ListenerFragment<TimeDialog.OnTimeChangeListener> {
    public FragmentActivity activity;
    public int hour;
    public int minute;
    /**
     * This is an index into the arr_alert array. It must lie within that array, or updateAlertText
     * throws.
     */
    public int alertIndex;
    public TextView timeView;
    public TextView alertView;

    // 時刻の設定・削除を受け取るリスナー
    public interface OnTimeChangeListener {
        void onTimeSet(int hour, int minute, int index, String alert);

        void onTimeRemoved(String title);
    }

    /**
     * Pass an hour of -1 to open with the current time and without the Delete button.
     */
    public static TimeDialog newInstance(int hour, int minute, int index) {
        TimeDialog timeDialog = new TimeDialog();

        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        args.putInt("alert", index);
        timeDialog.setArguments(args);

        return timeDialog;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = requireActivity();

        // まずレイアウトを展開しビューを得る
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater);
        final View view = inflater.inflate(R.layout.dialog_time, activity.findViewById(R.id.dialog_root));

        // 引数からデータを取得する
        boolean remove = true;
        // remove starts true, so the Delete button appears unless the hour is -1. With no
        // arguments, hour, minute and alertIndex keep their field values, which are 0 on a new
        // instance.
        BaseBundle args = getArguments();
        if (args != null) {
            hour = args.getInt("hour");
            minute = args.getInt("minute");
            alertIndex = args.getInt("alert");

            // For example, newInstance(-1, 0, 2) opens at the current hour and minute with alert
            // choice 2 and no Delete button.
            if (hour == -1) {
                LocalDateTime selectedTime = LocalDateTime.now();
                hour = selectedTime.getHour();
                minute = selectedTime.getMinute();
                remove = false;
            }
        }

        timeView = view.findViewById(R.id.TV_TIME);
        timeView.setOnClickListener(new EventEditClickListener(this, 0));
        timeView.setText(ScheduleUtils.formatHourMinute(hour, minute));

        alertView = view.findViewById(R.id.TV_ALERT);
        alertView.setOnClickListener(new EventEditClickListener(this, 1));
        // ビューを設定する
        updateAlertText();

        // ダイアログを生成
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialogAlert);
        builder.setView(view);
        builder.setTitle(R.string.str_set_time);
        // The buttons get no click handler here. HolidayOrTimeDialogShowListener receives this
        // fragment, the dialog and 1, where HolidayDialog passes 0.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        if (remove) {
            builder.setNeutralButton(builder.getContext().getText(R.string.str_delete), null);
        }

        // ダイアログの生成
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new HolidayOrTimeDialogShowListener(this, alertDialog, 1));

        return alertDialog;
    }

    // AlertViewの値を更新する
    public final void updateAlertText() {
        // The alert label goes under the heading after a line break, in a small grey font, and
        // Html.fromHtml turns the tags into styled text. alertView must already be assigned, as
        // onCreateDialog does before its first call.
        String text = getString(R.string.str_alert) + "<br>" + "<small><font color=#737373>" + getResources().getStringArray(R.array.arr_alert)[alertIndex] + "</font></small>";
        alertView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
    }
}
