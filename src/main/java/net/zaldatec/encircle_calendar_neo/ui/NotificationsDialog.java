/*
 * Shows a full-width list of calendar days with their circle marks and times, built as a sectioned
 * RecyclerView. The fragment creates FullScreenNotificationsDialog, whose onCreate reads
 * "calendar_id" into the fragment, wires the close button and prepares the RecyclerView. It then
 * hands the loading to a BackgroundTask on the shared IO executor. NotificationAdapter is one
 * section: an optional title header followed by one card per CalendarDay, colored by weekday,
 * holiday and today. Both inner classes are non-static, so they read fragment fields such as
 * calendarId directly.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import androidx.core.content.ContextCompat;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.almanac.ScheduleUtils;
import app.listeners.ActionClickListener;
import app.listeners.DialogButtonListener;
import app.listeners.ListenerFragment;
import app.model.CalendarDay;
import app.model.CircleDetail;
import net.zaldatec.encircle_calendar_neo.R;
import app.storage.TaskExecutors;
import app.tasks.BackgroundTask;

public class NotificationsDialog extends ListenerFragment<NotificationsDialog.OnNotificationSelectedListener> {
    public FragmentActivity activity;
    /**
     * The adapter reads this in its constructor to choose the weekday header color: 0 selects
     * colorWeek and any other id selects colorTitle.
     */
    public int calendarId;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = requireActivity();
        Dialog dialog = new FullScreenNotificationsDialog(activity);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public interface OnNotificationSelectedListener {
        void onNotificationSelected(String title, LocalDate selected);
    }

    // 通知事項描画クラス
    public final class FullScreenNotificationsDialog extends Dialog {
        /**
         * This field gives any holder of this dialog a reference to the enclosing fragment.
         */
        public final NotificationsDialog notificationsDialog = NotificationsDialog.this;

        public FullScreenNotificationsDialog(FragmentActivity context) {
            super(context, R.style.MyDialogAlertFullWidth);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The layout must be set before the findViewById calls below. The fragment's arguments
            // are read right after through the enclosing instance.
            setContentView(R.layout.dialog_notifications);
            // 引数からカレンダーIDを取得する
            calendarId = requireArguments().getInt("calendar_id");

            findViewById(R.id.IB_CLOSE).setOnClickListener(new DialogButtonListener(4, this));

            RecyclerView recyclerView = findViewById(R.id.RV_MAIN);
            // A fixed size tells RecyclerView that changes to the adapter's content do not resize
            // the list view itself.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // No adapter is attached here. The BackgroundTask started below receives this dialog
            // and the RecyclerView.
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // バックグラウンドで実行する
            TaskExecutors.getInstance().ioExecutor.execute(new BackgroundTask(this, 16, recyclerView));
        }
    }

    // 通知事項用アダプター
    public final class NotificationAdapter extends Section {
        public final NotificationsDialog notificationsDialog = NotificationsDialog.this;
        /**
         * This list may be null, in which case the section reports no items.
         */
        public final List<CalendarDay> notifications;
        public final String headerTitle;

        /**
         * The weekday labels are reordered so that index dayOfWeek - 1 matches java.time.DayOfWeek
         * numbering, Monday 1 through Sunday 7.
         */
        public final ArrayList<String> weekNames;
        public final int dayColor;
        public final int sundayColor;
        public final int saturdayColor;
        public final int todayColor;
        public final int weekColor;
        public final int sundayHeaderColor;
        public final int saturdayHeaderColor;

        public NotificationAdapter(final FragmentActivity activity, final String headerTitle, final ArrayList notifications) {
            // This is double-brace initialization: an anonymous Builder subclass sets the item and
            // header layouts before the parameters are built.
            super(new SectionParameters(new SectionParameters.Builder() {{
                itemResourceId = R.layout.row_notifications;
                headerResourceId = R.layout.row_notifications_header;
            }}));
            this.headerTitle = headerTitle;
            this.notifications = notifications;

            String[] array = activity.getResources().getStringArray(R.array.arr_week);
            // Example of the reorder: the resource's first label starts at index 0, and after the
            // move it sits at the end, where dayOfWeek 7 (Sunday) reaches it.
            weekNames = new ArrayList<>(Arrays.asList(array));
            // 先頭の曜日を末尾へ移し、DayOfWeekの順に並べる
            weekNames.remove(array[0]);
            // remove drops only the first string equal to that label, so the rotation depends on
            // the label appearing once in the array.
            weekNames.add(array[0]);

            dayColor = ContextCompat.getColor(activity, R.color.colorDay);
            sundayColor = ContextCompat.getColor(activity, R.color.colorDaySunday);
            saturdayColor = ContextCompat.getColor(activity, R.color.colorDaySaturday);
            todayColor = ContextCompat.getColor(activity, R.color.colorToday);
            weekColor = ContextCompat.getColor(activity, calendarId == 0 ? R.color.colorWeek : R.color.colorTitle);
            sundayHeaderColor = ContextCompat.getColor(activity, R.color.colorWeekSunday);
            saturdayHeaderColor = ContextCompat.getColor(activity, R.color.colorWeekSaturday);
        }

        @Override
        public int getContentItemsTotal() {
            // A null list counts as zero items.
            return notifications == null ? 0 : notifications.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(final View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(final View view) {
            return new DayViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(final RecyclerView.ViewHolder viewHolder) {
            // An empty or null title collapses the header to zero size through new layout params.
            // Otherwise only the text is set.
            HeaderViewHolder header = (HeaderViewHolder) viewHolder;
            // ヘッダーの部分
            if (TextUtils.isEmpty(headerTitle)) {
                // タイトルが無い場合はヘッダーを大きさ0にして隠す
                header.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            }
            else {
                header.titleView.setText(headerTitle);
            }
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            DayViewHolder day = (DayViewHolder) viewHolder;

            // position indexes the notifications list directly.
            final CalendarDay calendarDay = notifications.get(position);
            // A null day leaves the recycled card showing its previous content.
            if (calendarDay != null) {
                CircleDetail circleDetail = calendarDay.circleDetail;
                // dayOfWeek must be 1 to 7, or get throws. For example, 1 (Monday) reads weekNames
                // index 0.
                day.weekView.setText(weekNames.get(calendarDay.dayOfWeek - 1));
                day.dayView.setText(String.valueOf(calendarDay.day));
                day.circleView.setImageResource(ScheduleUtils.getCircleDrawable(circleDetail.circle));
                day.memoView.setText(ScheduleUtils.formatTime(calendarDay.circleDetail));
                // In the weekday strip, Sunday and Saturday get their own colors, and other days
                // get the calendarId-dependent weekColor.
                day.weekView.setBackgroundColor(calendarDay.dayOfWeek == DayOfWeek.SUNDAY.getValue() ? sundayHeaderColor :
                        calendarDay.dayOfWeek == DayOfWeek.SATURDAY.getValue() ? saturdayHeaderColor : weekColor);
                // The day number uses the Sunday color for Sundays and for any day with a holiday
                // title. A holiday on a Saturday therefore shows in the Sunday color rather than
                // the Saturday color.
                day.dayView.setTextColor(calendarDay.dayOfWeek == DayOfWeek.SUNDAY.getValue() || calendarDay.holidayTitle != null ? sundayColor :
                        calendarDay.dayOfWeek == DayOfWeek.SATURDAY.getValue() ? saturdayColor : dayColor);
                // Both today backgrounds are set on every bind, either to the highlight or to
                // transparent, so a recycled card does not keep an old highlight.
                day.dayView.setBackgroundColor(calendarDay.today ? todayColor : Color.TRANSPARENT);
                day.memoView.setBackgroundColor(calendarDay.today ? todayColor : Color.TRANSPARENT);

                // A new listener is made on each bind and carries this day, so a recycled card
                // acts on the day it now shows.
                day.cardView.setOnClickListener(new ActionClickListener(this, 4, calendarDay));
            }
        }

        public final class DayViewHolder extends RecyclerView.ViewHolder {
            // カードView、テキストView
            public final CardView cardView;
            public final TextView weekView;
            public final TextView dayView;
            public final ImageView circleView;
            public final TextView memoView;

            public DayViewHolder(final View itemView) {
                super(itemView);
                // レイアウトは予め指定されたものを使用する
                cardView = itemView.findViewById(R.id.CV_MAIN);
                weekView = itemView.findViewById(R.id.TV_WEEK);
                dayView = itemView.findViewById(R.id.TV_DAY);
                circleView = itemView.findViewById(R.id.IV_CIRCLE);
                memoView = itemView.findViewById(R.id.TV_MEMO);
            }
        }

        public final class HeaderViewHolder extends RecyclerView.ViewHolder {
            // ヘッダーのView
            public final View itemView;
            public final TextView titleView;

            public HeaderViewHolder(final View itemView) {
                super(itemView);
                // レイアウトはAdapterで指定されたものを使用する
                this.itemView = itemView;
                titleView = itemView.findViewById(R.id.TV_TITLE);
            }
        }
    }
}
