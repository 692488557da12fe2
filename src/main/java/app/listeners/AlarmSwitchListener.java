/*
 * Saves the state of one of two alarm-setting switches to shared preferences the moment it is
 * toggled. Index 0 writes "alarm_vibrator". Any other index writes "snooze_auto" and then shows or
 * hides the snooze count layout to match.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;

import net.zaldatec.encircle_calendar_neo.ui.ActivityAlarmSetting;

/**
 * A listener to save switch settings when a switch of the alarm settings is toggled.
 */
public final class AlarmSwitchListener implements CompoundButton.OnCheckedChangeListener {

	public final ActivityAlarmSetting setting;
	public final int index;

	public AlarmSwitchListener(ActivityAlarmSetting setting, int index) {
		this.index = index;
		this.setting = setting;
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean newState) {
		if (index == 0) {
			SharedPreferences.Editor editor = setting.prefs.prefs.edit();
			editor.putBoolean("alarm_vibrator", newState);
			editor.apply();
		}
		else {
			SharedPreferences.Editor editor = setting.prefs.prefs.edit();
			editor.putBoolean("snooze_auto", newState);
			// apply() updates the in-memory preferences before returning, so the visibility check
			// just below reads the newly stored newState.
			editor.apply();

			// Refresh the layout
			setting.snoozeCountLayout.setVisibility(setting.prefs.getBoolean("snooze_auto"
					, true) ? View.VISIBLE : View.GONE);
		}
	}

}
