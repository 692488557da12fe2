/*
 * Settings screen: the activity shows a preference list from pref_setting and a menu with About,
 * Developer, Follow and Privacy entries. onCreate throws away saved fragment state and always puts
 * a new SettingsFragment in place. Back returns to ActivityMain in a new task with the calendar
 * id, unless the screen was opened from an alarm. SettingsFragment finds its preferences in
 * onCreatePreferences, sends clicks through PreferenceClickHandler, and handles SharedPreferences
 * changes only between onResume and onPause, refreshing widgets, notifications and alarms. Clicks
 * that need a runtime permission request it with a code, and onRequestPermissionsResult moves on
 * to the same screen or dialog once it is granted.
 */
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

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
public class ActivitySetting extends AppCompatActivity implements AboutDialogFragment.AboutDismissListener {

    /**
     * Read from the "calendar_id" extra in onCreate and handed back to ActivityMain when back is
     * pressed.
     */
    public int calendarId = 0;

    public static final int NO_CALENDAR = 0;


    @Override
    public final void finish() {
        super.finish();

        // Zero animation ids drop the closing transition; onResume does the same for the opening
        // one.
        overridePendingTransition(0, 0);
    }

    /**
     * Called when the About dialog is dismissed; there is nothing to restore here.
     */
    @Override
    public final void onCancelled() {

    }

    @Override
    public final void onBackPressed() {
        // アラームからきている場合
        if (getIntent().getBooleanExtra("alarm_clock", false)) {
            super.onBackPressed();
        } else {
            // NEW_TASK with CLEAR_TASK clears the existing task, so ActivityMain starts fresh
            // showing calendarId instead of stacking on an older copy.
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
            // This must happen before super.onCreate, which is where the saved fragments would be
            // restored; the replace below then sets up the only SettingsFragment.
            savedInstanceState.remove("android:support:fragments");
        }

        super.onCreate(savedInstanceState);

        calendarId = getIntent().getIntExtra("calendar_id", NO_CALENDAR);

        setContentView(R.layout.activity_setting);

        FragmentManager fm = getSupportFragmentManager();
        // replace rather than add, so whatever is already in R.id.setting gives way to the new
        // fragment.
        fm.beginTransaction().replace(R.id.setting, new SettingsFragment()).commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With no up arrow, the activity is left only through onBackPressed and its routing.
            actionBar.setDisplayHomeAsUpEnabled(false);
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
            FragmentManager fm = getSupportFragmentManager();
            AboutDialogFragment fragment = new AboutDialogFragment();
            fragment.setArguments(new Bundle());
            // Shown under tag "DIALOG_ABOUT" with this activity as listener, which is how
            // onCancelled above is reached.
            DialogHelper.showDialog(fm, fragment, "DIALOG_ABOUT", this);

            return true;
        }

        if (id == R.id.M_DEVELOPER) {
            String[] items = getResources().getStringArray(R.array.arr_developer);

            AlertDialog.Builder builder
                    = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_developer);

            builder.setNegativeButton(android.R.string.cancel, null);

            // DialogClickListener receives the item labels and code 1, and handles the chosen row.
            builder.setItems(items, new DialogClickListener(this, items, 1));

            builder.show();

            return true;
        }

        if (id == R.id.M_FOLLOW) {
            try {
                // The profile address comes from formatting the url_twitter_profile string with
                // the account name.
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

        // Any other id, including the home item, goes to the default handling.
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
    public static class SettingsFragment extends PreferenceFragmentCompat implements
            SharedPreferences.OnSharedPreferenceChangeListener,
            ProgressDialog.OnProgressCancelListener,
            CalendarListDialogFragment.CalendarListListener,
            HolidayDialog.OnHolidayActionListener {

        /**
         * Set in onCreatePreferences through requireActivity, and used as the Context by every
         * handler in this fragment.
         */
        public FragmentActivity activity;

        /**
         * Built in onCreatePreferences; every read and write of settings in this fragment goes
         * through it.
         */
        public SettingsStore prefs;

        public EditTextPreference calendarNameMainPreference, calendarNameSubPreference;
        public Preference backupPreference, sharePreference, migrateGooglePreference, holidayPreference,
                circleSortPreference, batteryPreference, defaultAppPreference, channelDayPreference,
                channelAlertPreference, alarmSettingPreference;
        /**
         * Visible only while the day notification is on or at least one widget exists; onResume
         * and the show_notification_day change both recompute this.
         */
        public PreferenceCategory dateChangedCategory;

        @Override
        public final void onPause() {
            // Pairs with the register call in onResume, so preference changes are handled only
            // while the fragment is in front.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

            super.onPause();
        }

        @Override
        public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                            int[] grantResults) {
            // The request codes match those passed in PreferenceClickHandler: 1 for
            // accounts, 2 for storage and 3 for calendar. The next screen or dialog opens only
            // when every permission was granted.
            switch (requestCode) {
                case 1:
                case 2:
                case 3:
                    // An interrupted request answers no results, and counts as refused.
                    boolean errorFlag = grantResults.length == 0;

                    // Stops at the first refusal, so a single toast shows, worded for the request
                    // code.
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
                            break;
                        }
                    }

                    // Nothing opens on a refusal; the click has to be repeated to ask again.
                    if (!errorFlag) {
                        if (requestCode == 1) {
                            startActivity(new Intent(activity, ActivityBackupRestore.class));
                            activity.overridePendingTransition(0, 0);
                        } else if (requestCode == 2) {
                            startActivity(new Intent(activity, ActivityShare.class));
                            activity.overridePendingTransition(0, 0);
                        } else {
                            // Googleカレンダー選択
                            FragmentManager fm = getParentFragmentManager();
                            CalendarListDialogFragment fragment = new CalendarListDialogFragment();
                            fragment.setArguments(new Bundle());
                            DialogHelper.showDialog(fm, fragment, "DIALOG_CALENDAR", this);
                        }
                    }
            }
        }

        @Override
        public final void onResume() {
            super.onResume();

            // Recomputed on every resume because widgets can be added or removed while the app is
            // away.
            dateChangedCategory.setVisible(prefs.getBoolean("show_notification_day", false)
                    || WidgetUpdater.hasAnyWidget(activity));

            // Battery optimization can be changed in system settings while away, so the summary
            // and icon are read again on return.
            updateBatteryPreference();

            // Registered last, so the refreshes above cannot trigger change callbacks.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onHolidaySelected(String tag) {
            // Only the holiday dialog's tag refreshes the summary, which is recomputed from the
            // current holiday setting.
            if (tag.equals("DIALOG_HOLIDAY")) {
                // 祝日ダイアログが閉じたとき
                holidayPreference.setSummary(DialogHelper.getHolidaySummary(activity));
            }
        }

        /**
         * ダイアログの選択肢選択時
         * @param tag タグ
         * @param calendar カレンダー情報
         */
        @Override
        public final void onCalendarChosen(String tag, CalendarInfo calendar) {
            // Only the calendar picker's tag goes on. The user must confirm; OK hands the chosen
            // calendar to SettingClickListener with code 0, and cancel drops it.
            if (tag.equals("DIALOG_CALENDAR")) {
                AlertDialog.Builder builder
                        = new AlertDialog.Builder(activity);

                String message = getString(R.string.msg_migrate_google_calendar_check);
                builder.setMessage(message);

                builder.setNegativeButton(android.R.string.cancel, null);

                builder.setPositiveButton(android.R.string.ok, new SettingClickListener(this, calendar, 0));

                builder.show();
            }
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            switch (key) {
                case "calendar_startup":
                    String startup = prefs.getStartupCalendar();
                    // Startup values "3" and "4" pin a calendar. "3" writes id 0 and "4" writes id
                    // 1 to both calendar_id and widget_calendar_id, and the two name preferences
                    // get false. Any other value leaves the ids as they are. onCreatePreferences
                    // applies the same rule at creation, so the two must agree.
                    boolean isCurrentMonth = !(startup.equals("3") || startup.equals("4"));
                    calendarNameMainPreference.setEnabled(isCurrentMonth);
                    calendarNameSubPreference.setEnabled(isCurrentMonth);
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
                    // The list widget is redrawn for the stored widget_year and widget_month, each
                    // read with a default of 0.
                    WidgetUpdater.updateListWidget(activity,
                            prefs.getInt(0, "widget_year"), prefs.getInt(0, "widget_month"));

                    break;
                case "scroll_correction":
                    // ウィジェット更新
                    WidgetUpdater.initWidgetState(activity, 1);
                    break;
                case "show_notification_day":
                    // Turning the day notification on shows it and asks about battery
                    // optimization; turning it off cancels notification id 2.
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

                    // Runs for both on and off, so the date-change alarm follows the new setting
                    // either way.
                    ScheduleUtils.scheduleDateAlarm(activity);

                    dateChangedCategory.setVisible(prefs.getBoolean("show_notification_day", false)
                            || WidgetUpdater.hasAnyWidget(activity));
                    break;
                case "notification_calendar":
                    NotificationHelper.showDayNotification(activity, true);
                    break;
                case "show_alarm":
                    // The alert channel item is hidden while show_alarm is on and shown while it
                    // is off.
                    channelAlertPreference.setVisible(
                            !prefs.getBoolean("show_alarm", false));
                    break;
                case "use_alarm_clock":
                    // アラームの再設定
                    ScheduleUtils.scheduleDateAlarm(activity);
                    // The battery item is hidden while use_alarm_clock is on, so it is recomputed
                    // here.
                    updateBatteryPreference();
                    break;
                case "transparent_circle":
                    // circle_list is a comma-separated list of circle ids. With the default list,
                    // turning this on stores "1,…,11,12", and turning it off removes the first
                    // "12".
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
                // A change to the week's first day redraws the list widget and the four mini
                // widgets. The day notification is redrawn only when notification_calendar is on.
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
        public final void onCreatePreferences(Bundle savedInstanceState, String str) {
            // str is the root key the preference framework passes in; null inflates the whole
            // pref_setting screen.
            setPreferencesFromResource(R.xml.pref_setting, str);

            activity = requireActivity();

            prefs = new SettingsStore(activity);

            sharePreference = findPreference("share");
            // requireNonNull throws at once if a key is missing from pref_setting, rather than at
            // the first click.
            Objects.requireNonNull(sharePreference);
            // Each item gets its own handler, but all handlers dispatch by comparing the clicked
            // item with these fields, so every field must be set before the first click.
            sharePreference.setOnPreferenceClickListener(new PreferenceClickHandler());

            backupPreference = findPreference("backup_restore");
            Objects.requireNonNull(backupPreference);
            backupPreference.setOnPreferenceClickListener(new PreferenceClickHandler());

            circleSortPreference = findPreference("circle_sort");
            Objects.requireNonNull(circleSortPreference);
            circleSortPreference.setOnPreferenceClickListener(new PreferenceClickHandler());

            holidayPreference = findPreference("holiday");
            Objects.requireNonNull(holidayPreference);
            holidayPreference.setOnPreferenceClickListener(new PreferenceClickHandler());
            holidayPreference.setSummary(DialogHelper.getHolidaySummary(activity));

            calendarNameMainPreference = findPreference("calendar_name_main");
            Objects.requireNonNull(calendarNameMainPreference);

            calendarNameSubPreference = findPreference("calendar_name_sub");
            Objects.requireNonNull(calendarNameSubPreference);

            // Same rule as the calendar_startup change: startup values "3" and "4" turn both
            // calendar name items off.
            boolean isCurrentMonth = !(prefs.getStartupCalendar().equals("3")
                    || prefs.getStartupCalendar().equals("4"));
            calendarNameMainPreference.setEnabled(isCurrentMonth);
            calendarNameSubPreference.setEnabled(isCurrentMonth);

            alarmSettingPreference = findPreference("alarm_setting");
            Objects.requireNonNull(alarmSettingPreference);
            alarmSettingPreference.setOnPreferenceClickListener(new PreferenceClickHandler());

            channelAlertPreference = findPreference("channel_alert");
            Objects.requireNonNull(channelAlertPreference);
            channelAlertPreference.setOnPreferenceClickListener(new PreferenceClickHandler());
            // Starts in the same visible or hidden state that the show_alarm change keeps later.
            channelAlertPreference.setVisible(!prefs.getBoolean("show_alarm", false));

            channelDayPreference = findPreference("channel_day");
            Objects.requireNonNull(channelDayPreference);
            channelDayPreference.setOnPreferenceClickListener(new PreferenceClickHandler());

            defaultAppPreference = findPreference("default_app");
            Objects.requireNonNull(defaultAppPreference);
            defaultAppPreference.setOnPreferenceClickListener(new PreferenceClickHandler());

            migrateGooglePreference = findPreference("migrate_google");
            Objects.requireNonNull(migrateGooglePreference);
            migrateGooglePreference.setOnPreferenceClickListener(new PreferenceClickHandler());

            dateChangedCategory = findPreference("category_date_changed");
            Objects.requireNonNull(dateChangedCategory);

            batteryPreference = findPreference("battery_optimizations");
            Objects.requireNonNull(batteryPreference);
            batteryPreference.setOnPreferenceClickListener(new PreferenceClickHandler());
        }

        /**
         * Compares the clicked item with the fields by reference and returns true for every item,
         * so no click reaches default handling.
         */
        public final class PreferenceClickHandler implements Preference.OnPreferenceClickListener {

            @Override
            public final boolean onPreferenceClick(Preference preference) {
                if (preference == sharePreference) {
                    startActivity(new Intent(activity, ActivityShare.class));

                    activity.overridePendingTransition(0, 0);
                } else if (preference == backupPreference) {
                    boolean getAccountsFlag = activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED;
                    if (getAccountsFlag) {
                        // When the account permission is missing, request code 1 is sent and the
                        // result continues to the backup screen once it is granted.
                        requestPermissions(
                                new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
                    } else {
                        startActivity(new Intent(activity, ActivityBackupRestore.class));

                        activity.overridePendingTransition(0, 0);
                    }
                } else if (preference == circleSortPreference) {
                    // Each dialog is shown with its own tag and with this fragment as listener;
                    // the tag is what onHolidaySelected and onCalendarChosen check.
                    FragmentManager fm = getParentFragmentManager();
                    SortCircleDialogFragment fragment = new SortCircleDialogFragment();
                    fragment.setArguments(new Bundle());
                    DialogHelper.showDialog(fm, fragment, "DIALOG_CIRCLE_SORT", SettingsFragment.this);
                } else if (preference == holidayPreference) {
                    // 祝日
                    FragmentManager fm = getParentFragmentManager();
                    HolidayDialog fragment = new HolidayDialog();
                    fragment.setArguments(new Bundle());
                    DialogHelper.showDialog(fm, fragment, "DIALOG_HOLIDAY", SettingsFragment.this);
                } else if (preference == alarmSettingPreference) {
                    // アラーム
                    startActivity(new Intent(activity, ActivityAlarmSetting.class));
                    activity.overridePendingTransition(0, 0);
                } else if (preference == channelAlertPreference) {
                    // The channel is created before its system settings page opens, since a
                    // channel that does not exist yet has no page; "alert" and "day" are the
                    // channel ids passed.
                    NotificationHelper.ensureAlertChannel(activity);
                    NotificationHelper.openChannelSettings(activity, "alert");
                } else if (preference == channelDayPreference) {
                    NotificationHelper.ensureDayChannel(activity);
                    NotificationHelper.openChannelSettings(activity, "day");
                } else if (preference == defaultAppPreference) {
                    // 端末のデフォルトアプリ設定
                    try {
                        // Devices with no screen for this action make startActivity throw; the
                        // catch prints the error and the click still counts as handled.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(intent);

                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (preference == migrateGooglePreference) {
                    // Googleカレンダー移行
                    boolean readCalendarFlag = activity.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED;
                    if (readCalendarFlag) {
                        // Request code 3 brings the same calendar list dialog up once
                        // permission is granted.
                        requestPermissions(
                                new String[]{Manifest.permission.READ_CALENDAR}, 3);
                    } else {
                        FragmentManager fm = getParentFragmentManager();
                        CalendarListDialogFragment fragment = new CalendarListDialogFragment();
                        fragment.setArguments(new Bundle());
                        DialogHelper.showDialog(fm, fragment, "DIALOG_CALENDAR", SettingsFragment.this);
                    }
                } else if (preference == batteryPreference) {
                    // The battery item passes false here, while turning on show_notification_day
                    // passes true.
                    ScheduleUtils.requestIgnoreBatteryOptimization(activity, false);
                }
                return true;
            }
        }

        /**
         * アラームや通知に関連するオプションのラベルを更新するために、
         * 現在のバッテリー最適化の状態を取得する
         */
        public final void updateBatteryPreference() {
            // When use_alarm_clock is on, the item is only hidden and the summary is left as it
            // is.
            if (prefs.getBoolean("use_alarm_clock", false)) {
                batteryPreference.setVisible(false);
            } else {
                // The exemption state is read again from PowerManager on every call instead of
                // being cached.
                PowerManager powerManager = activity.getSystemService(PowerManager.class);

                // 最新の状態を取得する
                boolean isRegistered
                        = powerManager == null
                        || powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());

                if (isRegistered) {
                    // setIcon redraws only when the icon differs, so repeated refreshes do not
                    // repeat the redraw.
                    batteryPreference.setIcon(null);

                    batteryPreference.setSummary(
                            getString(R.string.pref_battery_optimizations_summary) + "\n"
                                    + getString(R.string.str_registered));
                } else {
                    // The warning icon comes from the preference's own context so it matches the
                    // preference's theme.
                    Drawable drawable = ContextCompat.getDrawable(batteryPreference.getContext(), R.mipmap.ic_denied);
                    batteryPreference.setIcon(drawable);

                    batteryPreference.setSummary(
                            getString(R.string.pref_battery_optimizations_summary) + "\n"
                                    + getString(R.string.str_please_register));
                }

                // Shown again in case an earlier call with use_alarm_clock on had hidden it.
                batteryPreference.setVisible(true);
            }
        }

        /**
         * The progress-cancel callback needs no action in this fragment.
         */
        @Override
        public final void onProgressCancel() {
        }

        /**
         * The cancel callback needs no action in this fragment.
         */
        @Override
        public final void onCancelled() {
        }
    }
}
