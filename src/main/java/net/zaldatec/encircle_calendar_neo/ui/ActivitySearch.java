/*
 * Searches one calendar's memos for typed text and lists the days that match. onCreate reads the
 * calendar id from the launching intent, sets a cancelled result and finds the progress bar and
 * list. onCreateOptionsMenu opens the search field at once and passes each submitted query to
 * search. search reads SQLite on the IO executor and hands the rows, as an OperationResult, to
 * BackgroundTask type 13 on the main executor. SearchResultAdapter is one section of a sectioned
 * RecyclerView adapter: a header title over its days, with each day coloured by weekday, holiday
 * and today.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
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

import net.zaldatec.encircle_calendar_neo.R;

import app.listeners.ActionClickListener;
import app.almanac.ScheduleUtils;
import app.model.CalendarDay;
import app.model.CircleDetail;
import app.result.OperationResult;
import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;
import app.tasks.BackgroundTask;

/**
 * 検索画面
 */
public class ActivitySearch extends AppCompatActivity {

    /**
     * search makes this visible and hides the list while a query runs; nothing in this class hides
     * it again.
     */
    public ProgressBar progressBar;
    public RecyclerView recyclerView;

    /**
     * Comes from the "calendar_id" extra, 0 when absent; search passes it as the query's calendar
     * filter, and SearchResultAdapter uses it to choose the weekday colour.
     */
    public int calendarId = 0;
    /**
     * Follows every keystroke through onQueryTextChange; search takes the submitted string, not
     * this field.
     */
    public String searchQuery;

    /**
     * Kept so that extras put on it later leave with the result already set in onCreate.
     */
    public Intent resultIntent;


    @Override
    public final void finish() {
        super.finish();

        // Zero animation ids drop the closing transition; onResume does the same for the opening
        // one.
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        calendarId = getIntent().getIntExtra("calendar_id", 0);

        resultIntent = new Intent();
        // RESULT_CANCELED is set up front, so leaving by back still
        // returns a result. resultIntent is kept so extras put on it later go out with the same
        // result.
        setResult(RESULT_CANCELED, resultIntent);

        progressBar = findViewById(R.id.PB_MAIN);

        recyclerView = findViewById(R.id.RV_MAIN);
        // Tells the RecyclerView that item changes never alter its own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.M_SEARCH);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Without this the expanded SearchView stops at its default maximum width instead of
        // filling the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // A tap on the search icon goes to ActionClickListener with code 1 and this view.
        searchView.setOnSearchClickListener(new ActionClickListener(this, 1, searchView));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                // false leaves the SearchView's default submit handling in place after the search
                // starts.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;

                // true marks each text change as handled here.
                return true;
            }
        });

        // Expands the field as soon as the menu is built, so typing can start without tapping the
        // icon.
        searchItem.expandActionView();

        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();

        overridePendingTransition(0, 0);
    }

    /**
     * Searches the memos of the shown calendar for the query on the IO executor, ordered by date,
     * and posts the days found (null when none) to BackgroundTask type 13, which lists them by
     * month.
     */
    public final void search(final String query) {
        progressBar.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the list's space, so the layout does not jump while the
        // progress bar shows.
        recyclerView.setVisibility(View.INVISIBLE);
        final Context context = getApplicationContext();
        // A local copy gives the background thread one fixed id even if the field changes before
        // the query runs.
        final int calendarId = this.calendarId;
        TaskExecutors.getInstance().ioExecutor.execute(() -> {
            // Taken once, so every row is compared against the same date even if the query runs
            // across midnight.
            LocalDate now = LocalDate.now();
            ArrayList<CalendarDay> days = null;
            Cursor cursor = null;
            OperationResult result;
            try {
                SQLiteDatabase db = CalendarDatabaseHelper.getInstance(context).getReadableDatabase();
                // The LEFT JOIN keeps memos on days with no holiday, whose title column is then
                // null. The query text goes in as a bound parameter wrapped in % wildcards, so
                // "dent" matches the memo "dentist 3pm". Rows come back in date order, the order
                // the list shows.
                cursor = db.rawQuery(" SELECT TCIR.year, TCIR.month, TCIR.day, THOL.title,"
                        + " TCIR.circle, TCIR.memo, TCIR.hour, TCIR.minute, TCIR.alert"
                        + " FROM T_CIRCLE TCIR"
                        + " LEFT JOIN T_HOLIDAY THOL ON"
                        + "       TCIR.year = THOL.year"
                        + " AND   TCIR.month = THOL.month"
                        + " AND   TCIR.day = THOL.day"
                        + " WHERE TCIR.calendar_id = ?"
                        + " AND   TCIR.memo LIKE ?"
                        + " ORDER BY TCIR.year, TCIR.month, TCIR.day",
                        new String[]{String.valueOf(calendarId), "%" + query + "%"});
                // With no rows, days stays null and the null list is what goes into
                // OperationResult.of.
                if (cursor.getCount() > 0) {
                    days = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        CalendarDay calendarDay = new CalendarDay();
                        calendarDay.year = cursor.getInt(0);
                        calendarDay.month = cursor.getInt(1);
                        calendarDay.day = cursor.getInt(2);
                        // Day 0 is a memo of the month without a date: no weekday.
                        if (calendarDay.day != 0) {
                            LocalDate date = LocalDate.of(calendarDay.year, calendarDay.month, calendarDay.day);
                            // getValue runs from 1 for Monday to 7 for Sunday; the adapter indexes
                            // its Monday-first weekNames with dayOfWeek - 1.
                            calendarDay.dayOfWeek = date.getDayOfWeek().getValue();
                            calendarDay.today = date.isEqual(now);
                        }
                        calendarDay.holidayTitle = cursor.getString(3);
                        CircleDetail circleDetail = new CircleDetail();
                        circleDetail.circle = cursor.getInt(4);
                        circleDetail.memo = cursor.getString(5);
                        circleDetail.hour = cursor.getInt(6);
                        circleDetail.minute = cursor.getInt(7);
                        circleDetail.alert = cursor.getInt(8);
                        calendarDay.circleDetail = circleDetail;
                        days.add(calendarDay);
                    }
                }
                cursor.close();
                result = OperationResult.of(days);
            } catch (Exception e) {
                result = OperationResult.failure(e.getMessage());
            } finally {
                // The cursor is also closed on the success path; this call covers the exception
                // path, and cursor is still null if rawQuery itself threw.
                CalendarDatabaseHelper.closeCursor(cursor);
            }
            // Posted to the main executor because the views may only be touched on that thread;
            // BackgroundTask gets this activity, code 13 and the result.
            TaskExecutors.getInstance().mainExecutor.execute(new BackgroundTask(this, 13, result));
        });
    }

    /**
     * An inner class rather than a static one, so it can read the activity's calendarId when
     * choosing colours.
     */
    public final class SearchResultAdapter extends Section {

        public final ActivitySearch searchActivity = ActivitySearch.this;

        public final String headerTitle;

        public final List<CalendarDay> items;

        public final ArrayList<String> weekNames;

        /**
         * Resolved once in the constructor, so binding a row does no resource lookups.
         */
        public final int colorDay, colorSunday, colorSaturday, colorToday, colorWeek,
                colorWeekSunday, colorWeekSaturday;

        /**
         * resultList is a raw ArrayList taken as List<CalendarDay>; it may be null, and
         * getContentItemsTotal then reports no rows.
         */
        public SearchResultAdapter(Context context, String headerTitle, ArrayList resultList) {
            super(getConfig());

            this.headerTitle = headerTitle;
            items = resultList;

            String[] arrayWeekStartSunday = context.getResources().getStringArray(R.array.arr_week);
            weekNames = new ArrayList<>(Arrays.asList(arrayWeekStartSunday));
            // 日曜始まりだったのを月曜始まりに変更
            weekNames.remove(arrayWeekStartSunday[0]);
            // arr_week starts on Sunday. Moving its first name to the end puts Monday at index 0
            // and Sunday at index 6. For example, Sunday has dayOfWeek 7 and reads index 6, which
            // holds the original first entry.
            weekNames.add(arrayWeekStartSunday[0]);

            colorDay = ContextCompat.getColor(context, R.color.colorDay);
            colorSunday = ContextCompat.getColor(context, R.color.colorDaySunday);
            colorSaturday = ContextCompat.getColor(context, R.color.colorDaySaturday);
            colorToday = ContextCompat.getColor(context, R.color.colorToday);

            // Calendar id 0 uses colorWeek for ordinary weekdays; any other id uses colorTitle.
            colorWeek = ContextCompat.getColor(context, calendarId == 0
                    ? R.color.colorWeek : R.color.colorTitle);
            colorWeekSunday = ContextCompat.getColor(context, R.color.colorWeekSunday);
            colorWeekSaturday = ContextCompat.getColor(context, R.color.colorWeekSaturday);
        }

        private static SectionParameters getConfig() {
            SectionParameters.Builder builder = new SectionParameters.Builder();

            builder.itemResourceId = R.layout.row_notifications;
            // Items use row_notifications and the header uses row_notifications_header;
            // DayViewHolder and HeaderViewHolder look up ids inside these layouts.
            builder.headerResourceId = R.layout.row_notifications_header;

            return new SectionParameters(builder);
        }

        @Override
        public final int getContentItemsTotal() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public final RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public final RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new DayViewHolder(view);
        }

        @Override
        public final void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            String title = headerTitle;
            if (TextUtils.isEmpty(title)) {
                // A null or empty title collapses the header to 0 by 0, so the section shows no
                // header row.
                headerHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            } else {
                headerHolder.titleText.setText(title);
            }
        }

        @Override
        public final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            DayViewHolder dayHolder = (DayViewHolder) holder;

            // position counts from 0 within this section's own items, not within the whole list.
            CalendarDay calendarDay = items.get(position);

            if (calendarDay != null) {
                CircleDetail circle = calendarDay.circleDetail;

                int day = calendarDay.day;
                TextView memoView = dayHolder.memoText;
                ImageView imageView = dayHolder.circleImage;
                TextView dayView = dayHolder.dayText;
                TextView weekView = dayHolder.weekText;

                // Day 0 is a memo for the whole month. Views are recycled, so this branch clears
                // every text, image and colour that the dated branch sets.
                if (day == 0) {
                    weekView.setText(null);
                    dayView.setText(null);

                    imageView.setImageDrawable(null);

                    memoView.setText(ScheduleUtils.formatTime(calendarDay.circleDetail));

                    // 背景色をなくす
                    weekView.setBackgroundColor(Color.TRANSPARENT);

                    // Making the day text transparent as well hides any number left over from a
                    // recycled row.
                    dayView.setTextColor(Color.TRANSPARENT);
                    dayView.setBackgroundColor(Color.TRANSPARENT);
                    memoView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    // dayOfWeek 1 (Monday) reads index 0 of the reordered names.
                    weekView.setText(weekNames.get(calendarDay.dayOfWeek - 1));
                    dayView.setText(String.valueOf(calendarDay.day));

                    imageView.setImageResource(ScheduleUtils.getCircleDrawable(circle.circle));
                    memoView.setText(ScheduleUtils.formatTime(calendarDay.circleDetail));

                    // Sunday (7) gets colorWeekSunday, Saturday (6) gets colorWeekSaturday, and
                    // the other days get colorWeek.
                    int colorWeekDay =
                            (calendarDay.dayOfWeek == DayOfWeek.SUNDAY.getValue()) ? colorWeekSunday
                                    : (calendarDay.dayOfWeek == DayOfWeek.SATURDAY.getValue()) ?
                                    colorWeekSaturday : colorWeek;
                    weekView.setBackgroundColor(colorWeekDay);

                    // A holiday title wins over Saturday, so a Saturday holiday takes the Sunday
                    // colour. The local name shadows the field, so the default is read through
                    // SearchResultAdapter.this.
                    int colorDay =
                            (calendarDay.dayOfWeek == DayOfWeek.SUNDAY.getValue()
                                    || (calendarDay.holidayTitle != null)) ? colorSunday :
                                    (calendarDay.dayOfWeek == DayOfWeek.SATURDAY.getValue())
                                    ? colorSaturday : SearchResultAdapter.this.colorDay;
                    dayView.setTextColor(colorDay);

                    // Today's day and memo cells share colorToday; every other row resets both to
                    // transparent.
                    if (calendarDay.today) {
                        dayView.setBackgroundColor(colorToday);
                        memoView.setBackgroundColor(colorToday);
                    } else {
                        dayView.setBackgroundColor(Color.TRANSPARENT);

                        memoView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }

                // Set for both branches, so month memos are clickable too; ActionClickListener
                // receives code 2 and the day.
                dayHolder.cardView.setOnClickListener(new ActionClickListener(this, 2, calendarDay));
            }
        }

        /**
         * Holds the views of one row_notifications item, looked up once when the holder is
         * created.
         */
        public final class DayViewHolder extends RecyclerView.ViewHolder {

            public final CardView cardView;

            public final TextView weekText, dayText;
            public final ImageView circleImage;
            public final TextView memoText;

            public DayViewHolder(View view) {
                super(view);

                cardView = view.findViewById(R.id.CV_MAIN);

                weekText = view.findViewById(R.id.TV_WEEK);
                dayText = view.findViewById(R.id.TV_DAY);
                circleImage = view.findViewById(R.id.IV_CIRCLE);
                memoText = view.findViewById(R.id.TV_MEMO);
            }
        }

        public final class HeaderViewHolder extends RecyclerView.ViewHolder {

            /**
             * Shadows RecyclerView.ViewHolder.itemView and holds the same view;
             * onBindHeaderViewHolder resizes it through this field.
             */
            public final View itemView;

            public final TextView titleText;

            public HeaderViewHolder(View view) {
                super(view);

                itemView = view;

                titleText = view.findViewById(R.id.TV_TITLE);
            }
        }
    }
}
