/*
 * Drives calendar migration from the settings screen in two steps. Code 0 asks for a destination,
 * listing the main and sub calendar names, and passes the choice to a new listener with code 1.
 * Code 1 or any other code shows a progress dialog and runs CalendarMigrationTask on ioExecutor.
 */
package app.listeners;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.storage.TaskExecutors;
import app.dialogs.DialogHelper;
import app.model.CalendarInfo;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivitySetting;
import net.zaldatec.encircle_calendar_neo.ui.ProgressDialog;

public final class SettingClickListener implements DialogInterface.OnClickListener {
    public final ActivitySetting.SettingsFragment fragment;
    public final CalendarInfo source;
    public final int action;

    public SettingClickListener(final ActivitySetting.SettingsFragment settingsFragment, final CalendarInfo sourceCalendar, final int step) {
        action = step;
        fragment = settingsFragment;
        source = sourceCalendar;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (action) {
            case 0:
                final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
                builder.setTitle(R.string.str_destination);
                builder.setNegativeButton(android.R.string.cancel, null);
                // This order fixes the destination ids: tapping the main calendar gives which 0,
                // and the sub calendar gives which 1.
                final String[] destinationText = {fragment.prefs.getMainCalendarName(), fragment.prefs.getSubCalendarName()};

                builder.setItems(destinationText, new SettingClickListener(fragment, source, 1));
                builder.show();
                break;
            case 1:
            default:
                DialogFragment fragmentProgress = ProgressDialog.newInstance(fragment.getString(R.string.msg_please_wait));
                DialogHelper.showDialog(fragment.getParentFragmentManager(), fragmentProgress, "DIALOG_PROGRESS_WAIT", fragment);

                TaskExecutors executors = TaskExecutors.getInstance();
                // which, the tapped destination position, becomes the target calendar id stored
                // with every copied circle.
                executors.ioExecutor.execute(new CalendarMigrationTask(fragment, source, which));
                break;
        }
    }
}
