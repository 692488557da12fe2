/*
 * Reads and writes app settings in the default SharedPreferences. When a key is absent it supplies
 * a default from resources, from the system alarm ringtone or from the current audio volume.
 * Writes use apply, so the new value is visible in memory at once while the disk write happens
 * later.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;

import androidx.preference.PreferenceManager;

import java.util.Objects;

import net.zaldatec.encircle_calendar_neo.R;

public final class SettingsStore {

    public final SharedPreferences prefs;
    public final Context context;

    public final String getAccountName() {
        return getString("account_name", "");
    }

    /**
     * Takes the default before the key, the reverse of getString; putInt likewise takes the value
     * before the key.
     */
    public final int getInt(int defValue, String key) {
        return prefs.getInt(key, defValue);
    }

    public final String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * @return 通知音
     */
    public final String getAlarmSound() {
        // The default URI is looked up on every call, even when a sound is stored. A device without
        // a default alarm sound gives "", which is silent.
        return getString("alarm_sound", Objects.toString(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM), ""));
    }

    /**
     * @param uritext 通知音
     */
    public final void setAlarmSound(String uritext) {
        putString("alarm_sound", uritext);
    }

    public final void putInt(int value, String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public final void putString(String key, String str) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, str);
        editor.apply();
    }

    public final int getAlarmVolume() {
        // On the first call the current alarm-stream volume is stored as the setting, so later
        // calls return that saved value even after the system volume changes.
        if (!prefs.contains("alarm_volume_a")) {
            // 便宜的に現在の設定を参照
            Object obj = context.getSystemService(Context.AUDIO_SERVICE);
            Objects.requireNonNull(obj);
            AudioManager manager = (AudioManager) obj;
            int volume = manager.getStreamVolume(AudioManager.STREAM_ALARM);
            putInt(volume, "alarm_volume_a");
        }
        // Once the key has been seeded above, the 0 default is not reached, because apply updates
        // the in-memory values immediately.
        return getInt(0, "alarm_volume_a");
    }

    public final int getMusicVolume() {
        // Seeds the setting the same way as getAlarmVolume, but from the music stream and under
        // its own key.
        if (!prefs.contains("alarm_volume_m")) {
            // 便宜的に現在の設定を参照
            Object obj = context.getSystemService(Context.AUDIO_SERVICE);
            Objects.requireNonNull(obj);
            AudioManager manager = (AudioManager) obj;
            int volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            putInt(volume, "alarm_volume_m");
        }
        return getInt(0, "alarm_volume_m");
    }

    public final int getAudioStream() {
        return getInt(0, "audio_stream");
    }

    public final boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public final String getMainCalendarName() {
        return getString("calendar_name_main", context.getString(R.string.str_default_name_main));
    }

    public final String getSubCalendarName() {
        return getString("calendar_name_sub", context.getString(R.string.str_default_name_sub));
    }

    /**
     * The value is stored as a string, so the default is "0" rather than an int.
     */
    public final String getStartupCalendar() {
        return getString("calendar_startup", "0");
    }

    public final String getCircleName(int value) {
        // value is 1-based: value 1 reads array index 0, and 0 or anything past the array's length
        // throws ArrayIndexOutOfBoundsException. The default is looked up even when a name is
        // stored.
        return getString(app.util.Expressions.numberedKey("circle_name", value), context.getResources().getStringArray(R.array.arr_circle_name)[value - 1]);
    }

    public SettingsStore(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }
}
