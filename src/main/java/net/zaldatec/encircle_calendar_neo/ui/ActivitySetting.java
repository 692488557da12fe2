package net.zaldatec.encircle_calendar_neo.ui;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertController;
import androidx.fragment.app.q_2;
import androidx.fragment.app.y_2;
import androidx.fragment.app.z_2;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.zaldatec.encircle_calendar_neo.R;

import app.listeners.SortCircleDialogFragment;
import app.listeners.SettingClickListener;
import app.listeners.DialogClickListener;
import app.almanac.WidgetUpdater;
import app.almanac.ScheduleUtils;
import app.almanac.NotificationHelper;
import app.storage.SettingsStore;
import app.dialogs.DialogHelper;
import app.model.CalendarInfo;

/**
 * 設定画面
 */
public class ActivitySetting extends d.d_2 implements AboutDialogFragment.AboutDismissListener {

    public int calendarId = 0;

    public static final int NO_CALENDAR = 0;


    @Override
    public final void finish() {
        super.finish();

        overridePendingTransition(0, 0);
    }

    @Override
    public final void onCancelled() {

    }

    /**
     * When opened from an alarm, back behaves normally. Otherwise the main screen is started as
     * the only activity of a fresh task, and it reopens on the calendar this screen was given.
     */
    @Override
    public final void onBackPressed() {
        // アラームからきている場合
        if (getIntent().getBooleanExtra("alarm_clock", false)) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("calendar_id", calendarId);
            startActivity(intent);

            overridePendingTransition(0, 0);

            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // 保存されたフラグメントの状態を破棄する
        if (savedInstanceState != null) {
            // The key is removed before super.onCreate reads the bundle, so the fragment manager
            // restores no saved fragments. The only settings fragment is then the one committed
            // below.
            savedInstanceState.remove("android:support:fragments");
        }

        super.onCreate(savedInstanceState);

        // With no extra, this is 0, and back then passes 0 on to ActivityMain.
        calendarId = getIntent().getIntExtra("calendar_id", NO_CALENDAR);

        setContentView(R.layout.activity_setting);

        z_2 fm = v();
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fm);
        transaction.d(R.id.setting, new SettingsFragment());
        transaction.f();

        d.a_2 actionBar = z();
        if (actionBar != null) {
            actionBar.a(false);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.M_ABOUT) {
            z_2 fm = v();
            AboutDialogFragment fragment = new AboutDialogFragment();
            fragment.m0(new Bundle());
            DialogHelper.showDialog(fm, fragment, "DIALOG_ABOUT", this);

            return true;
        }

        if (id == R.id.M_DEVELOPER) {
            String[] items = getResources().getStringArray(R.array.arr_developer);

            androidx.appcompat.app.d_2.a_2 builder
                    = new androidx.appcompat.app.d_2.a_2(this);
            builder.f(R.string.menu_developer);

            builder.c();

            DialogClickListener listener = new DialogClickListener(this, items, 1);
            AlertController.b_2 params = builder.a;
            params.n = items;
            params.p = listener;

            builder.g();

            return true;
        }

        if (id == R.id.M_FOLLOW) {
            // startActivity throws ActivityNotFoundException when no app can open the link. The
            // catch only logs it, so the menu tap does not crash.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        String.format(getString(R.string.url_twitter_profile), "example_user")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                overridePendingTransition(0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        if (id == R.id.M_PRIVACY) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.url_privacy_policy)));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                overridePendingTransition(0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        // Ids not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();

        overridePendingTransition(0, 0);
    }

    /**
     * 設定項目のフラグメント
     */
    public static class SettingsFragment extends androidx.preference.b_2 implements
            SharedPreferences.OnSharedPreferenceChangeListener,
            ProgressDialogFragment.ProgressCancelListener,
            CalendarListDialogFragment.CalendarListListener,
            HolidayDialog.OnHolidayActionListener {

        public static final int DEFAULT_PREF_VALUE = 0;

        public q_2 activity;

        public SettingsStore prefs;

        public EditTextPreference calendarNameMainPreference, calendarNameSubPreference;
        public Preference backupPreference, sharePreference, migrateGooglePreference, holidayPreference,
                circleSortPreference, batteryPreference, defaultAppPreference, channelDayPreference,
                channelAlertPreference, alarmSettingPreference;
        public PreferenceCategory dateChangedCategory;

        @Override
        public final void Q() {
            X.g.h().unregisterOnSharedPreferenceChangeListener(this);

            G = true;
        }

        @Override
        public final void R(int requestCode, String[] permissions,
                            int[] grantResults) {
            // The request codes match those passed to f0 in PreferenceClickHandler: 1 for
            // accounts, 2 for storage and 3 for calendar. The next screen or dialog opens only
            // when every permission was granted.
            switch (requestCode) {
                case 1:
                case 2:
                case 3:
                    boolean errorFlag = false;

                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            int errorMsgRes;
                            if (requestCode == 1) {
                                errorMsgRes = R.string.msg_error_permission_account;
                            } else if (requestCode == 2) {
                                errorMsgRes = R.string.msg_error_permission_storage;
                            } else {
                                errorMsgRes = R.string.msg_error_permission_calendar;
                            }
                            Toast.makeText(activity, errorMsgRes, Toast.LENGTH_LONG).show();
                            errorFlag = true;
                            // Only the first denial shows a toast.
                            break;
                        }
                    }

                    if (!errorFlag) {
                        if (requestCode == 1) {
                            p0(new Intent(activity, ActivityBackupRestore.class));
                            activity.overridePendingTransition(0, 0);
                        } else if (requestCode == 2) {
                            p0(new Intent(activity, ActivityShare.class));
                            activity.overridePendingTransition(0, 0);
                        } else {
                            // Googleカレンダー選択
                            y_2 fm = A();
                            CalendarListDialogFragment fragment = new CalendarListDialogFragment();
                            fragment.m0(new Bundle());
                            DialogHelper.showDialog(fm, fragment, "DIALOG_CALENDAR", this);
                        }
                    }
            }
        }

        @Override
        public final void S() {
            G = true;

            // The flag passed is true when the day notification is on or at least one widget
            // exists. The same expression is used after show_notification_day changes.
            dateChangedCategory.A(prefs.getBoolean("show_notification_day", false)
                    || WidgetUpdater.hasAnyWidget(activity));

            updateBatteryPreference();

            // The listener is registered last, after the displayed state has been refreshed.
            X.g.h().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onHolidaySelected(String tag) {
            if (tag.equals("DIALOG_HOLIDAY")) {
                // 祝日ダイアログが閉じたとき
                holidayPreference.z(DialogHelper.getHolidaySummary(activity));
            }
        }

        /**
         * ダイアログの選択肢選択時
         * @param tag タグ
         * @param calendar カレンダー情報
         */
        @Override
        public final void onCalendarChosen(String tag, CalendarInfo calendar) {
            // Only the calendar-list dialog's tag is acted on. Any other tag is ignored.
            if (tag.equals("DIALOG_CALENDAR")) {
                androidx.appcompat.app.d_2.a_2 builder
                        = new androidx.appcompat.app.d_2.a_2(activity);

                String message = F(R.string.msg_migrate_google_calendar_check);
                builder.a.f = message;

                builder.c();

                // The chosen calendar goes to the click listener, so migration uses the calendar
                // picked in the list.
                builder.d(new SettingClickListener(this, calendar, 0));

                builder.g();
            }
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            switch (key) {
                case "calendar_startup":
                    String startup = prefs.getStartupCalendar();
                    // Startup values "3" and "4" pin a calendar. "3" writes id 0 and "4" writes id
                    // 1 to both calendar_id and widget_calendar_id, and the two name preferences
                    // get false. Any other value leaves the ids as they are. q0 applies the same
                    // rule at creation, so the two must agree.
                    boolean isCurrentMonth = !(startup.equals("3") || startup.equals("4"));
                    calendarNameMainPreference.x(isCurrentMonth);
                    calendarNameSubPreference.x(isCurrentMonth);
                    if (!isCurrentMonth) {
                        if (startup.equals("3")) {
                            prefs.putInt(0, "calendar_id");
                            prefs.putInt(0, "widget_calendar_id");
                        }
                        else {
                            prefs.putInt(1, "calendar_id");
                            prefs.putInt(1, "widget_calendar_id");
                        }
                    }

                    // 展開ウィジェット更新
                    WidgetUpdater.notifyListDataChanged(activity);
                    // The list widget is redrawn for the stored widget year and month, with 0 used
                    // when either is absent.
                    WidgetUpdater.updateListWidget(activity,
                            prefs.getInt(0, "widget_year"), prefs.getInt(0, "widget_month"));

                    break;
                case "scroll_correction":
                    // ウィジェット更新
                    WidgetUpdater.initWidgetState(activity, 1);
                    break;
                case "show_notification_day":
                    if (prefs.getBoolean("show_notification_day", false)) {
                        NotificationHelper.showDayNotification(activity, false);
                        ScheduleUtils.requestIgnoreBatteryOptimization(activity, true);
                    } else {
                        NotificationManager nm
                                = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nm != null) {
                            nm.cancel(2);
                        }
                    }

                    // The date alarm is rescheduled both when the day notification is turned on
                    // and when it is turned off.
                    ScheduleUtils.scheduleDateAlarm(activity);

                    dateChangedCategory.A(prefs.getBoolean("show_notification_day", false)
                            || WidgetUpdater.hasAnyWidget(activity));
                    break;
                case "notification_calendar":
                    NotificationHelper.showDayNotification(activity, true);
                    break;
                case "show_alarm":
                    channelAlertPreference.A(
                            !prefs.getBoolean("show_alarm", false));
                    break;
                case "use_alarm_clock":
                    // アラームの再設定
                    ScheduleUtils.scheduleDateAlarm(activity);
                    updateBatteryPreference();
                    break;
                case "transparent_circle":
                    // Without a stored list, ids "1" through "11" are used. Turning the option on
                    // appends "12" and turning it off removes it. For example, "1,2,3" becomes
                    // "1,2,3,12". remove takes the String overload, so it removes by value, not by
                    // index.
                    String[] circleIdList = prefs.getString("circle_list",
                            "1,2,3,4,5,6,7,8,9,10,11").split(",");
                    List<String> list = new ArrayList<>(Arrays.asList(circleIdList));
                    if (prefs.getBoolean("transparent_circle", false)) {
                        list.add("12");
                    } else {
                        list.remove("12");
                    }
                    prefs.putString("circle_list", TextUtils.join(",", list));
                    break;
                case "mon_start":
                    // ウィジェット更新
                    WidgetUpdater.notifyListDataChanged(activity);
                    WidgetUpdater.updateMiniMainCurrent(activity);
                    WidgetUpdater.updateMiniMainNext(activity);
                    WidgetUpdater.updateMiniSubCurrent(activity);
                    WidgetUpdater.updateMiniSubNext(activity);
                    if (prefs.getBoolean("notification_calendar", false)) {
                        NotificationHelper.showDayNotification(activity, false);
                    }
            }
        }

        @Override
        public final void q0(String str) {
            r0(R.xml.pref_setting, str);

            activity = g0();

            prefs = new SettingsStore(activity);

            sharePreference = e("share");
            Objects.requireNonNull(sharePreference);
            sharePreference.g = new PreferenceClickHandler();

            backupPreference = e("backup_restore");
            Objects.requireNonNull(backupPreference);
            backupPreference.g = new PreferenceClickHandler();

            circleSortPreference = e("circle_sort");
            Objects.requireNonNull(circleSortPreference);
            circleSortPreference.g = new PreferenceClickHandler();

            holidayPreference = e("holiday");
            Objects.requireNonNull(holidayPreference);
            holidayPreference.g = new PreferenceClickHandler();
            holidayPreference.z(DialogHelper.getHolidaySummary(activity));

            calendarNameMainPreference = (EditTextPreference)e("calendar_name_main");
            Objects.requireNonNull(calendarNameMainPreference);

            calendarNameSubPreference = (EditTextPreference)e("calendar_name_sub");
            Objects.requireNonNull(calendarNameSubPreference);

            // This is the same rule as the calendar_startup case: startup "3" or "4" passes false
            // to both name preferences.
            boolean isCurrentMonth = !(prefs.getStartupCalendar().equals("3")
                    || prefs.getStartupCalendar().equals("4"));
            calendarNameMainPreference.x(isCurrentMonth);
            calendarNameSubPreference.x(isCurrentMonth);

            alarmSettingPreference = e("alarm_setting");
            Objects.requireNonNull(alarmSettingPreference);
            alarmSettingPreference.g = new PreferenceClickHandler();

            channelAlertPreference = e("channel_alert");
            Objects.requireNonNull(channelAlertPreference);
            channelAlertPreference.g = new PreferenceClickHandler();
            // The flag is the inverse of show_alarm, matching what the show_alarm change handler
            // passes.
            channelAlertPreference.A(!prefs.getBoolean("show_alarm", false));

            channelDayPreference = e("channel_day");
            Objects.requireNonNull(channelDayPreference);
            channelDayPreference.g = new PreferenceClickHandler();

            defaultAppPreference = e("default_app");
            Objects.requireNonNull(defaultAppPreference);
            defaultAppPreference.g = new PreferenceClickHandler();

            migrateGooglePreference = e("migrate_google");
            Objects.requireNonNull(migrateGooglePreference);
            migrateGooglePreference.g = new PreferenceClickHandler();

            dateChangedCategory = (PreferenceCategory) e("category_date_changed");
            Objects.requireNonNull(dateChangedCategory);

            batteryPreference = e("battery_optimizations");
            Objects.requireNonNull(batteryPreference);
            batteryPreference.g = new PreferenceClickHandler();
        }

        /**
         * A single handler dispatches on preference identity. Each preference holds its own
         * instance, and all instances share this logic.
         */
        public final class PreferenceClickHandler implements Preference.d_2 {

            @Override
            public final void a(Preference preference) {
                if (preference == sharePreference) {
                    p0(new Intent(activity, ActivityShare.class));

                    activity.overridePendingTransition(0, 0);
                } else if (preference == backupPreference) {
                    boolean getAccountsFlag = activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED;
                    if (getAccountsFlag) {
                        // When the account permission is missing, request code 1 is sent and R()
                        // continues to the backup screen once it is granted.
                        f0(1,
                                new String[]{Manifest.permission.GET_ACCOUNTS});
                    } else {
                        p0(new Intent(activity, ActivityBackupRestore.class));

                        activity.overridePendingTransition(0, 0);
                    }
                } else if (preference == circleSortPreference) {
                    y_2 fm = A();
                    SortCircleDialogFragment fragment = new SortCircleDialogFragment();
                    fragment.m0(new Bundle());
                    DialogHelper.showDialog(fm, fragment, "DIALOG_CIRCLE_SORT", SettingsFragment.this);
                } else if (preference == holidayPreference) {
                    // 祝日
                    y_2 fm = A();
                    HolidayDialog fragment = new HolidayDialog();
                    fragment.m0(new Bundle());
                    DialogHelper.showDialog(fm, fragment, "DIALOG_HOLIDAY", SettingsFragment.this);
                } else if (preference == alarmSettingPreference) {
                    // アラーム
                    p0(new Intent(activity, ActivityAlarmSetting.class));
                    activity.overridePendingTransition(0, 0);
                } else if (preference == channelAlertPreference) {
                    NotificationHelper.ensureAlertChannel(activity);
                    NotificationHelper.openChannelSettings(activity, "alert");
                } else if (preference == channelDayPreference) {
                    NotificationHelper.ensureDayChannel(activity);
                    NotificationHelper.openChannelSettings(activity, "day");
                } else if (preference == defaultAppPreference) {
                    // 端末のデフォルトアプリ設定
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        p0(intent);

                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (preference == migrateGooglePreference) {
                    // Googleカレンダー移行
                    boolean readCalendarFlag = activity.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED;
                    if (readCalendarFlag) {
                        // Request code 3 brings the same calendar list dialog up through R() once
                        // permission is granted.
                        f0(3,
                                new String[]{Manifest.permission.READ_CALENDAR});
                    } else {
                        y_2 fm = A();
                        CalendarListDialogFragment fragment = new CalendarListDialogFragment();
                        fragment.m0(new Bundle());
                        DialogHelper.showDialog(fm, fragment, "DIALOG_CALENDAR", SettingsFragment.this);
                    }
                } else if (preference == batteryPreference) {
                    ScheduleUtils.requestIgnoreBatteryOptimization(activity, false);
                }
            }
        }

        /**
         * アラームや通知に関連するオプションのラベルを更新するために、
         * 現在のバッテリー最適化の状態を取得する
         */
        public final void updateBatteryPreference() {
            // When use_alarm_clock is on, only false is passed to A and the summary is left as it
            // is.
            if (prefs.getBoolean("use_alarm_clock", false)) {
                batteryPreference.A(false);
            } else {
                PowerManager powerManager = activity.getSystemService(PowerManager.class);

                // 最新の状態を取得する
                boolean isRegistered
                        = powerManager == null
                        || powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());

                if (isRegistered) {
                    // The fields are reset and k() is called only when l differs from the target
                    // value, so repeated refreshes do not repeat the call.
                    if (batteryPreference.l != null) {
                        batteryPreference.l = null;
                        batteryPreference.k = DEFAULT_PREF_VALUE;

                        batteryPreference.k();
                    }

                    batteryPreference.z(
                            F(R.string.pref_battery_optimizations_summary) + "\n"
                                    + F(R.string.str_registered));
                } else {
                    Drawable drawable = DialogHelper.getDrawable(batteryPreference.c, R.mipmap.ic_denied);
                    if (batteryPreference.l != drawable) {
                        batteryPreference.l = drawable;
                        batteryPreference.k = DEFAULT_PREF_VALUE;

                        batteryPreference.k();
                    }
                    batteryPreference.k = R.mipmap.ic_denied;

                    batteryPreference.z(
                            F(R.string.pref_battery_optimizations_summary) + "\n"
                                    + F(R.string.str_please_register));
                }

                batteryPreference.A(true);
            }
        }

        @Override
        public final void onProgressCancel() {
        }

        @Override
        public final void onDialogCancel() {
        }
    }
}
