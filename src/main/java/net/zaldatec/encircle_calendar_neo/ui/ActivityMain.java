/*
 * Shows a month calendar as a ViewPager of 2400 month pages starting at January 1900, with one
 * MainFragment per page, and switches between a main and a sub calendar through calendarId.
 * onCreate resolves the starting calendar and checks that holiday rows exist before setupViews
 * wires the title, the buttons, the pager and a broadcast receiver. Jumps to a day go through
 * showMonth, which selects the cell directly or parks it in pendingDays or visibleDays, keyed by
 * 1-based page, until the target page's onCreateView or onPageSelected consumes it. Each fragment
 * edits, deletes, shares and pastes the schedule of its selected cell, and stores that selection
 * in savedDays when its view is destroyed.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import androidx.core.content.ContextCompat;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.almanac.AlmanacCalculator;
import app.almanac.ScheduleUtils;
import app.almanac.WidgetUpdater;
import app.dialogs.DialogHelper;
import app.listeners.ActionClickListener;
import app.listeners.DayAdapter;
import app.listeners.DialogButtonListener;
import app.listeners.FragmentLongClickListener;
import app.listeners.ItemClickListener;
import app.listeners.ItemLongClickListener;
import app.listeners.MainClickListener;
import app.listeners.MainLongClickListener;
import app.listeners.PermissionResultCallback;
import app.listeners.ShareOrCopyListener;
import app.listeners.WeekAdapter;
import app.model.AlertEvent;
import app.model.CalendarDay;
import app.model.CircleDetail;
import app.storage.CalendarDatabaseHelper;
import app.storage.SettingsStore;
import app.storage.TaskExecutors;
import app.tasks.BackgroundTask;
import app.tasks.BaseActivity;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

import net.zaldatec.encircle_calendar_neo.R;

/**
 * Implements both dialog callbacks so that dialogs shown with this activity as their listener can
 * report back to it.
 */
public class ActivityMain extends BaseActivity implements ProgressDialog.OnProgressCancelListener,
        NotificationsDialog.OnNotificationSelectedListener {

    /**
     * Created in onCreate before anything reads it; each MainFragment builds its own SettingsStore
     * instead of using this one.
     */
    public SettingsStore settings;

    // カレンダー
    public int currentMonth;

    /**
     * Resolved in onCreate and written back under "calendar_id" in onPause, so the startup setting
     * "2" can restore it on the next launch.
     */
    public int calendarId = 0; // 表示中の主／副カレンダー切り替え用 0: 主, 1: 副

    /**
     * Written by MainFragment.onDestroyView and read in onCreateView when no pending day exists,
     * so a page that is rebuilt keeps its selected cell. Keys are 1-based pages, so pager position
     * p uses key p + 1.
     */
    public final SparseIntArray savedDays = new SparseIntArray(); // キー:ページ, 値:position
    /**
     * Filled by showMonth and onActivityResult when the target fragment is not yet added;
     * onCreateView takes the value and writes -1 to mark it consumed.
     */
    public final SparseIntArray pendingDays = new SparseIntArray(); // 画面作成未完了時の日つき指定保存用 キー:ページ, 値:position
    /**
     * Filled when the target fragment is already added; onPageSelected applies the value through
     * selectDay and then resets it to -1.
     */
    public final SparseIntArray visibleDays = new SparseIntArray(); // 画面作成済みの月への日つき指定保存用

    // ビュー
    public MainPagerAdapter adapter;
    public ViewPager viewPager;
    public TextView yearView, yearJpView, monthView;
    public ImageButton switchButton;
    public ImageButton notificationsButton;
    public TextView toastView;

    /**
     * A non-null value shows the paste buttons and null hides them; onPageSelected and updateInfo
     * both read it.
     */
    public CircleDetail copiedCircle; // 予定のコピー用

    /**
     * Registered only on API 33 and above, so it is null on older devices; setupViews launches it
     * only under the same version check.
     */
    public ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Registered at the end of setupViews and unregistered in onDestroy.
     */
    public final BroadcastReceiver refreshReceiver = new BadgeReceiver(this);

    /**
     * Receives the app's own ACTION_NOTIFICATIONS_CHANGED broadcast and updates the
     * notifications button through BackgroundTask type 10.
     */
    public static final class BadgeReceiver extends BroadcastReceiver {
        /**
         * onReceive passes the receiver itself, not this activity, to BackgroundTask, so the task
         * reaches the activity through this field.
         */
        public final ActivityMain activity;

        public BadgeReceiver(ActivityMain activity) {
            this.activity = activity;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // getIntArrayExtra returns null when the broadcast lacks this extra, and that null is
            // handed to the task as it is.
            int[] types = intent.getIntArrayExtra("notifications_count");
            // A Handler created with no arguments binds to the current thread's looper, and a
            // receiver registered without a handler runs onReceive on the main thread, so the task
            // runs on the main thread after onReceive returns.
            new Handler().post(new BackgroundTask(this, 10, types));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used for the URI grants and the database, so neither holds a
        // reference to this activity.
        Context context = getApplicationContext();

        // net.zaldatec.encircle_calendarにContentProviderの読み取り権限を付与
        context.grantUriPermission("net.zaldatec.encircle_calendar",
                Uri.parse("content://net.zaldatec.encircle_calendar_neo.APP_DATABASE/T_CIRCLE"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Second read grant, for the notification table URI; both grants are issued again on every
        // onCreate.
        context.grantUriPermission("net.zaldatec.encircle_calendar",
                Uri.parse("content://net.zaldatec.encircle_calendar_neo.APP_DATABASE/T_NOTIFICATION"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        settings = new SettingsStore(getApplicationContext());

        int defaultCalendarId;
        // Maps the startup setting to a calendar: "1" and "4" start on the sub calendar, "2"
        // restores the id saved by onPause (default 0), and "3" or any other value starts on the
        // main calendar.
        switch(settings.getStartupCalendar()){
            case "1":
                defaultCalendarId = 1;
                break;
            case "2":
                defaultCalendarId = settings.getInt(0, "calendar_id");
                break;
            case "4":
                defaultCalendarId = 1;
                break;
            default:
                defaultCalendarId = 0;
        }
        // A "calendar_id" extra in the launching intent overrides the setting; without one, the
        // value from the switch above is used.
        calendarId = getIntent().getIntExtra("calendar_id", defaultCalendarId);

        // 背景タップで終了するかどうか
        setFinishOnTouchOutside(settings.getBoolean("outside_finish", false));

        // 通知の権限リクエスト用ランチャーを登録
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // registerForActivityResult has to be called before the activity is started, which is
            // why this runs in onCreate rather than in setupViews.
            permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new PermissionResultCallback(this));
        }

        // 祝日設定が無い場合は時間がかかるのでワーカースレッドで実行する
        boolean holidaysLoaded = false;
        // Taken from the device clock; the query below checks both this year and thisYear + 1.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = CalendarDatabaseHelper.getInstance(context).getReadableDatabase();

            // 今年・来年の祝日設定をチェックする
            cursor = db.rawQuery(" SELECT year FROM T_HOLIDAY WHERE year = ? OR year = ? GROUP BY year",
                    new String[]{String.valueOf(thisYear), String.valueOf(thisYear + 1)});
            // GROUP BY year returns one row per distinct year found, so the count is 2 only when
            // both years have holiday rows; with rows for this year alone the count is 1 and the
            // slow path runs.
            if (cursor.getCount() == 2) {
                holidaysLoaded = true;
            }
            cursor.close();
        } catch (Exception e) {
            // On a query failure holidaysLoaded stays false, so the progress dialog path below is
            // taken.
            CalendarDatabaseHelper.showError(context, e);
        } finally {
            CalendarDatabaseHelper.closeCursor(cursor);
        }

        if (holidaysLoaded) {
            setupViews(); // ビュー設定
        } else {
            // On this path setupViews is not called from onCreate; a progress dialog is shown with
            // this activity as its cancel listener, and SmallTask type 7 is started on the I/O
            // executor.
            DialogHelper.showDialog(getSupportFragmentManager(), ProgressDialog.newInstance(getString(R.string.msg_please_wait)), "DIALOG_PROGRESS_WAIT", this);
            TaskExecutors.getInstance().ioExecutor.execute(new app.tasks.SmallTask(7, this));
        }
    }

    /**
     * Replaces the content view and looks up every view that the other methods use, so it must run
     * after settings and calendarId are set in onCreate.
     */
    public final void setupViews() {
        setContentView(R.layout.activity_main); // レイアウトをセット

        View titleLayout = findViewById(R.id.LL_TITLE);
        yearView = findViewById(R.id.TV_YEAR); // 西暦
        yearJpView = findViewById(R.id.TV_YEAR_JP); // 和暦
        monthView = findViewById(R.id.TV_MONTH); // 月
        toastView = findViewById(R.id.TV_TOAST); // Toast風表示
        // The title uses click and long-click listener kind 0; the switch, notifications and more
        // buttons use click kinds 1, 2 and 3.
        titleLayout.setOnClickListener(new MainClickListener(this, 0));
        titleLayout.setOnLongClickListener(new MainLongClickListener(0, this));

        switchButton = findViewById(R.id.IB_SWITCH); // 主／副カレンダー切り替えボタン
        // Startup settings "3" and "4" hide the switch button; every other value shows the icon
        // for the calendar now on screen.
        switch (settings.getStartupCalendar()){
            case "3":
            case "4":
                switchButton.setVisibility(View.GONE);
                break;
            default:
                switchButton.setImageResource(calendarId == 0 ? R.drawable.ic_switch0 : R.drawable.ic_switch1);
        }
        switchButton.setOnClickListener(new MainClickListener(this, 1));

        notificationsButton = findViewById(R.id.IB_NOTIFICATIONS); // 通知メニューボタン
        // Shown only when ScheduleUtils.hasFutureAlert reports an alert for the current calendar;
        // the visibility is set once here.
        notificationsButton.setVisibility(ScheduleUtils.hasFutureAlert(getApplicationContext(), calendarId)
                ? View.VISIBLE : View.GONE);
        notificationsButton.setOnClickListener(new MainClickListener(this, 2));

        ImageButton moreButton = findViewById(R.id.IB_MORE); // メインメニューボタン
        moreButton.setOnClickListener(new MainClickListener(this, 3));

        // ViewPagerをセット
        adapter = new MainPagerAdapter(getSupportFragmentManager());
        // Page positions are 0-based, while page numbers in the day maps and fragment arguments
        // are 1-based.
        viewPager = findViewById(R.id.VP_MAIN);
        viewPager.setAdapter(adapter);
        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public final void onPageScrollStateChanged(int state) {
            }

            @Override
            public final void onPageSelected(int position) {
                // Position 0 is page 1, which is January 1900; position 13 is page 14, and
                // 1900-01-01 plus 13 months gives February 1901.
                int month = position + 1;
                // ページが切り替わった時のイベント
                LocalDate date = LocalDate.of(1900, 1, 1).plusMonths(month - 1);
                yearView.setText(String.valueOf(date.getYear())); // 表示を更新
                yearJpView.setText(ScheduleUtils.getEraName(getApplicationContext(), date.getYear(), date.getMonthValue()));
                monthView.setText(String.valueOf(date.getMonthValue()));

                // 画面作成後の日つき選択指定処理
                int day = visibleDays.get(month, -1);
                // Only an already-built page has an entry here; the entry is applied once and then
                // cleared with -1.
                if (day > -1) {
                    selectDay(day);
                    visibleDays.put(month, -1);
                }

                // 貼り付けボタンの表示・非表示
                MainFragment fragment = (MainFragment) adapter.instantiateItem(viewPager, position);
                // instantiateItem returns the existing fragment for this position if there is one;
                // when it is not yet added, its view fields can still be null, so the paste button
                // is left alone.
                if (fragment.isAdded()) {
                    View pasteButton = fragment.pasteButton;
                    if (pasteButton != null) {
                        // copiedCircleがnullなら非表示 持っていたら表示
                        pasteButton.setVisibility(copiedCircle == null ? View.GONE : View.VISIBLE);
                    }
                }
            }
        };
        // ページ切り替えリスナーを登録
        viewPager.addOnPageChangeListener(pageListener);

        // タイトルのクリック処理を実行する
        titleLayout.performClick();

        // Both extras have to be set by the launching intent; the defaults (false and true) mean a
        // normal launch keeps the month chosen by the title click above.
        if (getIntent().getBooleanExtra("widget", false) && !getIntent().getBooleanExtra("current_month", true)) {
            // 次月表示中のウィジェットからの起動時は次月を表示
            LocalDate date = LocalDate.now().plusMonths(1); // 次の月の日付取得
            // Passing false leaves currentMonth unchanged, so today_page still refers to the
            // current month.
            showMonth(LocalDate.of(date.getYear(), date.getMonthValue(), 1), false);
        }

        // パーミッションを確認
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS needs a runtime grant only from API 33; below that, the battery
            // prompt is checked right away.
            String permission = Manifest.permission.POST_NOTIFICATIONS;
            boolean granted = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                // Already granted, so there is no permission prompt and only the battery check
                // runs.
                requestBatteryExemption();
            } else {
                // 結果はPermissionResultCallbackで受け取る
                permissionLauncher.launch(new String[]{permission});
            }
        } else {
            // Before API 33 there is no notification permission to ask for.
            requestBatteryExemption();
        }

        // 更新のブロードキャストを受信する
        IntentFilter filter = new IntentFilter("net.zaldatec.encircle_calendar_neo.ACTION_NOTIFICATIONS_CHANGED");
        // The receiver exists only after this line, so if onDestroy runs before setupViews the
        // unregister call throws, and it is caught there.
        registerReceiver(refreshReceiver, filter);
    }

    public final void requestBatteryExemption() {
        // Asks only when alarm-clock mode is off and either the daily notification setting is on
        // or at least one widget exists; with alarm-clock mode on, nothing is asked.
        if (!settings.getBoolean("use_alarm_clock", false)
                && (settings.getBoolean("show_notification_day", false)
                || WidgetUpdater.hasAnyWidget(getApplicationContext()))) {
            // システム通知を使っている場合バッテリー最適化から除外するか選択
            ScheduleUtils.requestIgnoreBatteryOptimization(this,true);
        }
    }

    @Override
    public final void onNotificationSelected(String dialogTag, LocalDate date) {
        // Only the dialog with tag "DIALOG_NOTIFICATIONS" moves the pager; any other tag is
        // ignored.
        if (dialogTag.equals("DIALOG_NOTIFICATIONS")) {
            showMonth(date, false);
        }
    }

    /**
     * Any day of a month maps to the same page because MONTHS.between counts whole months from
     * 1900-01-01: a day 1502 months after that start gives page 1503 and pager position 1502.
     * Passing true also records the page in currentMonth, which getItem hands to pages created
     * later as today_page.
     */
    public final void showMonth(LocalDate date, boolean isCurrentMonth) {
        // 開始日(1900年1月1日)から当該年月までの経過月数を計算してページをセットする
        int intervalMonths = (int) ChronoUnit.MONTHS.between(LocalDate.of(1900, 1, 1), date);
        int page = intervalMonths + 1;
        if (isCurrentMonth) {
            currentMonth = page;
        }
        int day = ScheduleUtils.getDayPosition(getApplicationContext(), date);
        // Setting the current item again would not fire onPageSelected, so a day on the page
        // already shown is selected directly.
        if (page == viewPager.getCurrentItem() + 1) {
            // 同じ月が表示されている状態で選択指定
            selectDay(day);
        } else {
            // 画面作成済みなら visibleDays に、未完了なら pendingDays にセットする
            MainFragment fragment = (MainFragment) adapter.instantiateItem(viewPager, page - 1);
            // A fragment that is already added will not run onCreateView again, so its day waits
            // for onPageSelected; otherwise onCreateView picks it up.
            SparseIntArray targetDays = fragment.isAdded() ? visibleDays : pendingDays;
            targetDays.put(page, day);

            // スムーススクロールせずにページを切り替える
            // The page is switched without smooth scrolling so that intermediate pages are not
            // passed through.
            viewPager.setCurrentItem(page - 1, false);
        }
    }

    /**
     * Works on the page now shown and, unlike MainFragment.selectItem, also refreshes the detail
     * labels through updateInfo.
     */
    public final void selectDay(int day) {
        MainFragment fragment = (MainFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        DayAdapter dayAdapter = fragment.dayAdapter;
        // dayAdapter is still null while a page's background build has not assigned it; the
        // request is then dropped and nothing is stored for later.
        if (dayAdapter != null) {
            CalendarDay dayObj = dayAdapter.getItem(fragment.selectedIndex);
            if (dayObj != null) {
                dayObj.selected = false; // 選択日セルの背景色を元に戻すフラグをセット
            }
            dayObj = dayAdapter.getItem(day);
            if (dayObj != null) {
                dayObj.selected = true; // 選択日セルに色が付くよう指定
            }
            dayAdapter.notifyDataSetChanged(); // 選択を解除して該当日を表示

            // selectedIndex is updated after the adapter is notified, and updateInfo reads it to
            // fill the labels for the new cell.
            fragment.selectedIndex = day;
            fragment.updateInfo(); // 下部の詳細情報表示更新
        }
    }

    /**
     * toastView is null until setupViews runs, so a call made earlier does nothing.
     */
    public final void updateToast() {
        if (toastView != null) {
            switch (settings.getStartupCalendar()){
                case "3":
                case "4":
                    // 切り替えボタン非表示の設定ではToastを表示しない
                    break;
                default:
                    // The background and text follow calendarId, so the toast names the calendar
                    // that is now on screen.
                    toastView.setBackground(ContextCompat.getDrawable(getApplicationContext(), calendarId == 0 ? R.drawable.toast_style_main : R.drawable.toast_style_sub));
                    toastView.setText(calendarId == 0 ? settings.getMainCalendarName() : settings.getSubCalendarName());
                    ScheduleUtils.showThenFadeOut(toastView);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // 画面切り替え処理のアニメーション停止
        overridePendingTransition(0, 0);
        // Runs on every resume, so the calendar name flashes each time the activity comes back to
        // the front.
        updateToast();
    }

    @Override
    public final void finish() {
        super.finish();

        // 画面切り替え処理のアニメーション停止
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onPause() {
        // Saved before super.onPause so that the latest calendar id is stored even if the process
        // is killed afterwards.
        settings.putInt(calendarId,"calendar_id");

        super.onPause();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 1 with RESULT_OK and extras are handled; every result is
        // still passed to super afterwards.
        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                if(bundle != null) {
                    // 月日指定があれば月表示後に選択処理実行
                    if (bundle.getInt("day")==0) {
                        // 日にち = 0 の場合は年、月のみ指定
                        LocalDate date = LocalDate.of(bundle.getInt("year"), bundle.getInt("month"), 1);
                        // 開始日(1900年1月1日)から当該年月までの経過月数を計算してページをセットする
                        int intervalMonths = (int) ChronoUnit.MONTHS.between(LocalDate.of(1900, 1, 1), date);
                        int page = intervalMonths + 1;

                        // 41番目のセルを選択する
                        int day = 41;

                        // The same routing as in showMonth, but with cell 41 instead of the
                        // position from getDayPosition.
                        if (page == viewPager.getCurrentItem() + 1) {
                            // 同じ月が表示されている状態で選択指定
                            selectDay(day);
                        } else {
                            // 画面作成済みなら visibleDays に、未完了なら pendingDays にセットする
                            MainFragment fragment = (MainFragment) adapter.instantiateItem(viewPager, page - 1);
                            SparseIntArray targetDays = fragment.isAdded() ? visibleDays : pendingDays;
                            targetDays.put(page, day);

                            // スムーススクロールせずにページを切り替える
                            viewPager.setCurrentItem(page - 1, false);
                        }
                    }
                    else {
                        // 日にち ≠ 0 の場合はその日を選択する
                        LocalDate date = LocalDate.of(bundle.getInt("year"), bundle.getInt("month"), bundle.getInt("day"));
                        // With a real day the normal showMonth path computes the cell;
                        // currentMonth stays unchanged.
                        showMonth(date, false);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onDestroy(){
        // unregisterReceiver throws when the receiver was never registered, which happens if
        // setupViews never ran; the exception is caught so super.onDestroy still runs.
        try {
            unregisterReceiver(refreshReceiver);   // 登録解除
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Cancelling the wait dialog triggers no action in this activity.
     */
    @Override
    public final void onProgressCancel(){
    }

    /**
     * One page of the pager showing one month; it is static, so it reaches the activity only
     * through getActivity and receives its page through arguments.
     */
    public static class MainFragment extends Fragment implements CircleDialogFragment.CircleListener {

        public SettingsStore settings;
        public int page;
        public LocalDate pageDate;
        public TextView infoView;
        public TextView memoView;
        public ImageButton pasteButton;
        public DayAdapter dayAdapter;
        public WeekAdapter weekAdapter;
        public GridView mainGrid;
        /**
         * Index of the selected cell in dayAdapter; it stays -1 until onCreateView sets it.
         */
        public int selectedIndex = -1;

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 画面回転時もインスタンスを保持する
            setRetainInstance(true);
        }

        @Override
        public final View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            ActivityMain activity = (ActivityMain) getActivity();
            if (activity == null) { return rootView; }
            Bundle arguments = getArguments();
            if (arguments == null) { return rootView; }

            settings = new SettingsStore(activity.getApplicationContext());
            // 1-based page number set by MainPagerAdapter.getItem; pageDate is derived from it
            // just below.
            page = arguments.getInt("page");
            // Copied from currentMonth when the fragment was created, so it does not follow later
            // changes to currentMonth.
            int todayPage = arguments.getInt("today_page");

            // 月ページの表す年月を保持しておく
            pageDate = LocalDate.of(1900, 1, 1).plusMonths(page - 1);

            // 画面作成未完了時の日つき選択指定処理
            int selectedDay = activity.pendingDays.get(page, -1);
            // Priority order: a pending day from showMonth, then a saved selection from savedDays,
            // then a position computed from a date.
            if (selectedDay == -1) {
                // 保存してある選択日を取得
                selectedIndex = activity.savedDays.get(page, -1);
                if (selectedIndex == -1) {
                    // The page whose number equals todayPage starts on today and every other page
                    // on its first day; while currentMonth is still 0 no page matches, since pages
                    // start at 1.
                    selectedIndex = ScheduleUtils.getDayPosition(getContext(), page == todayPage ? LocalDate.now() : pageDate);
                }
            } else {
                // Marks the pending request as consumed, so a later rebuild of this page falls
                // back to savedDays.
                activity.pendingDays.put(page, -1); // 作成が完了したフラグ
                selectedIndex = selectedDay;
            }

            // 見出しと詳細情報部分のViewを取得
            weekAdapter = new WeekAdapter(getContext(), activity.calendarId);
            GridView weekGrid = rootView.findViewById(R.id.GV_WEEK);
            weekGrid.setScrollingCacheEnabled(false);
            // The header grid uses its own WeekAdapter, built for the current calendarId.
            weekGrid.setAdapter(weekAdapter);

            mainGrid = rootView.findViewById(R.id.GV_MAIN);
            mainGrid.setScrollingCacheEnabled(false);
            // Cell clicks and long clicks use listener kind 1 and act on this fragment.
            mainGrid.setOnItemClickListener(new ItemClickListener(1, this));
            mainGrid.setOnItemLongClickListener(new ItemLongClickListener(1, this));

            // 選択した日付の情報の表示ラベル
            infoView = rootView.findViewById(R.id.TV_INFO);
            // The colour follows the calendar: colorWeek for the main calendar and colorTitle for
            // the sub calendar.
            infoView.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), activity.calendarId == 0 ? R.color.colorWeek : R.color.colorTitle));

            // メモの表示ラベル
            memoView = rootView.findViewById(R.id.TV_MEMO);
            // The font size setting is stored as a string and parsed here, with 13 sp as the
            // default.
            memoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(settings.getString("memo_font_size", "13")));
            memoView.setMovementMethod(new ScrollingMovementMethod()); // 縦スクロールに

            // Only with memo editing enabled does the memo react to taps and long presses;
            // otherwise its background is removed.
            if(settings.getBoolean("edit_memo", false)) {
                memoView.setOnClickListener(new DialogButtonListener(0, this));
                memoView.setOnLongClickListener(new MainLongClickListener(1, this));
            } else {
                // メモ関連の背景を無効にする
                memoView.setBackground(null);
            }

            // 予定貼り付けボタン
            pasteButton = rootView.findViewById(R.id.IB_PASTE);
            pasteButton.setOnClickListener(new ActionClickListener(this, 0, activity));
            // The paste button's click and long-click listeners receive both this fragment and the
            // activity.
            pasteButton.setOnLongClickListener(new FragmentLongClickListener(this, activity));

            // Fetched again after the views are set up; on return dayAdapter is still unset, and
            // BackgroundTask type 11 is given both this fragment and the activity.
            ActivityMain activityMain = (ActivityMain) getActivity();
            if (activityMain != null) {
                // カレンダー作成は時間がかかるのでワーカースレッドで実行
                TaskExecutors.getInstance().ioExecutor.execute(new BackgroundTask(this, 11, activityMain));
            }

            return rootView;
        }

        @Override
        public final void onDestroyView() {
            ActivityMain activity = (ActivityMain) getActivity();
            if (activity != null) {
                // カレンダーにセットした日をセーブ
                activity.savedDays.put(page, selectedIndex);
            }
            super.onDestroyView();
        }

        /**
         * Called by the circle dialog after a save; the schedule is stored first, and the name
         * toast is shown only afterwards.
         */
        @Override
        public final void onCircleSaved(CircleDetail circle) {
            // 一覧へ反映
            applyCircle(circle);

            // Toast風のラベル表示を行う
            if(settings.getBoolean("show_circle_name", false)) {
                ActivityMain activity = (ActivityMain) getActivity();
                if (activity != null) {
                    // A circle of 0 or less shows no toast even when the setting is on.
                    if (activity.toastView != null && circle.circle > 0) {
                        activity.toastView.setBackground(ContextCompat.getDrawable(activity.getApplicationContext(), ScheduleUtils.getToastCircleDrawable(circle.circle)));
                        activity.toastView.setText(settings.getCircleName(circle.circle));
                        ScheduleUtils.showThenFadeOut(activity.toastView);
                    }
                }
            }
        }

        @Override
        public final void onCircleDeleted() {
            // Reached from the circle dialog; deletes the schedule of the currently selected cell.
            deleteCircle();
        }

        /**
         * Moves only the highlight and selectedIndex; unlike ActivityMain.selectDay it does not
         * refresh the detail labels and does not check dayAdapter for null.
         */
        public final void selectItem(int position) {
            // カレンダーのセル選択
            CalendarDay dayObj = dayAdapter.getItem(selectedIndex);
            if (dayObj != null) {
                dayObj.selected = false; // 選択日セルの背景色を元に戻すフラグをセット
            }
            dayObj = dayAdapter.getItem(position);
            if (dayObj != null) {
                dayObj.selected = true; // 選択日セルに色が付くよう指定
            }
            dayAdapter.notifyDataSetChanged(); // 選択を解除して該当日を表示

            selectedIndex = position;
        }

        /**
         * The stored schedule is removed first, then the cells in memory are cleared and the
         * labels refreshed, so the screen matches storage without reloading.
         */
        public final void deleteCircle() {
            // 削除と一覧への反映
            CalendarDay dayObj = dayAdapter.getItem(selectedIndex);
            if (dayObj != null) {
                ActivityMain activity = (ActivityMain) getActivity();
                if (activity != null) {
                    ScheduleUtils.deleteSchedule(getContext(), activity.calendarId, dayObj);

                    // 一覧からも削除
                    if (dayObj.day == 0) {
                        // 日にちが0の場合、日にちが0のセル全て
                        for (CalendarDay eachDayObj : dayAdapter.days) {
                            // Cells with day 0 share one schedule, so all of them are cleared, not
                            // only the selected cell.
                            if (eachDayObj.day == 0) {
                                eachDayObj.circleDetail = null;
                            }
                        }
                    } else {
                        dayObj.circleDetail = null;
                    }
                    // The alert is cleared only on the selected cell, including the day-0 case.
                    dayObj.alertEvent = null;
                    dayAdapter.notifyDataSetChanged();

                    updateInfo();
                }
            }
        }

        /**
         * Builds one info line, joined by two spaces: the date when the cell has a real day or a
         * schedule, then for real days the rokuyo, the solar term when there is one, and the
         * holiday title. The memo label shows the schedule's formatted time.
         */
        public final void updateInfo() {
            // 下部の詳細情報表示更新
            CalendarDay dayObj = dayAdapter.getItem(selectedIndex);
            if (dayObj != null) {
                CircleDetail circle = dayObj.circleDetail;

                StringBuilder sbInfo = new StringBuilder();
                // A cell with day 0 and no schedule gets no date text, so the info line is empty.
                if (dayObj.day > 0 || circle != null) {
                    sbInfo.append(ScheduleUtils.formatDate(getContext(), dayObj.year, dayObj.month, dayObj.day));
                }

                if (dayObj.day > 0) {
                    sbInfo.append("  ").append(AlmanacCalculator.rokuyo(dayObj.year, dayObj.month, dayObj.day));
                    String solarterm = AlmanacCalculator.solarTermName(dayObj.year, dayObj.month, dayObj.day);
                    if(!TextUtils.isEmpty(solarterm)) {
                        sbInfo.append("  ").append(solarterm);
                    }
                    if (dayObj.holidayTitle != null) {
                        sbInfo.append("  ").append(dayObj.holidayTitle);
                    }
                }
                infoView.setText(sbInfo.toString());

                // formatTime receives the schedule even when it is null, for cells that have no
                // schedule.
                memoView.setText(ScheduleUtils.formatTime(circle));

                ActivityMain activity = (ActivityMain) getActivity();
                if (activity != null) {
                    // copiedCircleがnullなら非表示 持っていたら表示
                    pasteButton.setVisibility(activity.copiedCircle == null ? View.GONE : View.VISIBLE);
                }
            } else {
                // 空日の場合 ラベル表示を削除
                infoView.setText(null);
                memoView.setText(null);
                // INVISIBLE keeps the button's space in the layout, unlike GONE, which is used
                // when nothing has been copied.
                pasteButton.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Does nothing when no cell is selected; otherwise passes the cell's day and schedule to
         * the circle dialog.
         */
        public final void openCircleDialog() {
            CalendarDay dayObj = dayAdapter.getItem(selectedIndex);
            if (dayObj != null) {
                CircleDetail circle = dayObj.circleDetail;
                FragmentManager fragmentManager = getParentFragmentManager();
                int day = dayObj.day;
                // The dialog gets a clone, so edits in the dialog leave the cell's own object
                // unchanged until onCircleSaved applies the result through applyCircle.
                CircleDetail circleCopy = circle == null ? null : circle.clone();

                // 予定のダイアログを開く
                CircleDialogFragment dialogFragment = new CircleDialogFragment();
                Bundle args = new Bundle();
                args.putInt("day", day);
                args.putParcelable("data_circle", circleCopy);
                dialogFragment.setArguments(args);
                // This fragment is passed as the listener, and onCircleSaved and onCircleDeleted
                // come back to it.
                DialogHelper.showDialog(fragmentManager, dialogFragment, "DIALOG_CIRCLE", this);
            }
        }

        /**
         * Opens the share, copy and delete menu only for a selected cell that has a schedule;
         * empty cells get no menu and no vibration.
         */
        public final void showShareMenu() {
            CalendarDay dayObj = dayAdapter.getItem(selectedIndex);
            CircleDetail circle;
            if (dayObj != null) {
                // クリックした日付のオブジェクトを取得
                circle = dayObj.circleDetail;

                // Cells without a schedule return without feedback.
                if (circle != null) {
                    ActivityMain activity = (ActivityMain) getActivity();
                    if (activity != null) {
                        // バイブ音
                        ScheduleUtils.vibrate(activity.getApplicationContext());

                        // コンテキストメニューを表示
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setNegativeButton(android.R.string.cancel, null);

                        // メニューのリストを作成
                        String[] menuItems = {
                                getString(R.string.str_share),
                                getString(R.string.str_copy),
                                getString(R.string.str_delete)
                        };

                        // リスナーを登録してダイアログを表示
                        builder.setItems(menuItems, new ShareOrCopyListener(this, dayObj, circle, activity));
                        // ShareOrCopyListener receives the menu choice together with this
                        // fragment, the cell, the schedule and the activity.
                        builder.show();
                    }
                }
            }
        }

        /**
         * Computes the alert, stores the schedule together with it, then updates the cells in
         * memory and the labels so the screen matches storage.
         */
        public final void applyCircle(CircleDetail circle) {
            CalendarDay dayObj = dayAdapter.getItem(selectedIndex);
            if (dayObj != null) {
                // The alert is derived from both the cell and the new schedule, so it is
                // recomputed on every save.
                AlertEvent alert = ScheduleUtils.computeAlert(dayObj, circle);

                ActivityMain activity = (ActivityMain) getActivity();
                if (activity != null) {
                    ScheduleUtils.saveCircle(getContext(), activity.calendarId, dayObj, circle, alert);

                    // 一覧へ反映 日にちが0のセルは全てに展開
                    if (dayObj.day == 0) {
                        // Every day-0 cell receives the same schedule instance, which keeps them
                        // in step with deleteCircle.
                        for (CalendarDay eachDayObj : dayAdapter.days) {
                            if (eachDayObj.day == 0) {
                                eachDayObj.circleDetail = circle;
                            }
                        }
                    } else {
                        dayObj.circleDetail = circle;
                    }
                    // As in deleteCircle, only the selected cell holds the alert.
                    dayObj.alertEvent = alert;
                    dayAdapter.notifyDataSetChanged();

                    updateInfo(); // 下部の詳細情報表示更新
                }
            }
        }
    }

    /**
     * An inner class, not static, so getItem can read the activity's currentMonth.
     */
    public final class MainPagerAdapter extends FragmentStatePagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // One month per page: page is 1-based, today_page is the page of the current month.
            MainFragment fragment = new MainFragment();
            Bundle args = new Bundle();
            // Converts the 0-based pager position to the 1-based page that the day maps and
            // onCreateView use.
            args.putInt("page", position + 1);
            args.putInt("today_page", currentMonth);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public final int getCount() {
            // 2400 pages are 200 years of months, from January 1900 (position 0) to December 2099
            // (position 2399).
            return 2400;
        }

        @Override
        public final int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page instead of
            // keeping the existing fragments.
            return POSITION_NONE;
        }
    }
}
