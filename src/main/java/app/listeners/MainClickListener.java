/*
 * Handles taps on the main screen's buttons, chosen by kind. Kind 0 goes to today's month, kind 1
 * toggles between calendars 0 and 1 and restyles every page, kind 2 opens the notifications dialog
 * for the shown calendar, and any other kind opens the main popup menu. The toggle writes
 * main.calendarId first, since the icons, the notification button and each page read it
 * afterwards.
 */
package app.listeners;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.time.LocalDate;

import app.almanac.ScheduleUtils;
import app.dialogs.DialogHelper;
import app.storage.TaskExecutors;
import app.tasks.BackgroundTask;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;
import net.zaldatec.encircle_calendar_neo.ui.NotificationsDialog;

public final class MainClickListener implements View.OnClickListener {
   public final int kind;
   public final ActivityMain main;

   public MainClickListener(ActivityMain main, int kind) {
      this.kind = kind;
      this.main = main;
   }

   @Override
   public final void onClick(View view) {
      ActivityMain main = this.main;
      switch (this.kind) {
         case 0:
            main.showMonth(LocalDate.now(), true);
            return;
         case 1:
            // 0 becomes 1, and any other id becomes 0.
            main.calendarId = main.calendarId != 0 ? 0 : 1;
            main.updateToast();
            main.switchButton.setImageResource(main.calendarId == 0 ? R.drawable.ic_switch0 : R.drawable.ic_switch1);
            // The icon is GONE unless the newly selected calendar has an alert still to come,
            // so this must run after the id changes.
            main.notificationsButton.setVisibility(!ScheduleUtils.hasFutureAlert(main.getApplicationContext(), main.calendarId) ? View.GONE : View.VISIBLE);
            // Every fragment held by the support fragment manager is cast to MainFragment, so any
            // other fragment there throws ClassCastException.
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
               ActivityMain.MainFragment mainFragment = (ActivityMain.MainFragment) fragment;
               Context context = main.getApplicationContext();
               int calendarId = main.calendarId;
               mainFragment.weekAdapter.titleMode = calendarId;
               mainFragment.weekAdapter.notifyDataSetChanged();
               View titleBar = mainFragment.infoView;
               // Calendar 0 colours the title bar with colorWeek, and calendar 1 with colorTitle.
               int colorRes = calendarId == 0 ? R.color.colorWeek : R.color.colorTitle;
               titleBar.setBackgroundColor(ContextCompat.getColor(context, colorRes));
               ActivityMain activity = (ActivityMain) mainFragment.getActivity();
               // Background task 11 is skipped for a fragment whose getActivity() gives null.
               if (activity != null) {
                  // Each page reloads through background task 11 on the I/O executor.
                  TaskExecutors.getInstance().ioExecutor.execute(new BackgroundTask(mainFragment, 11, activity));
               }
            }
            return;
         case 2: {
            FragmentManager fragmentManager = main.getSupportFragmentManager();
            int calendarId = main.calendarId;
            NotificationsDialog dialog = new NotificationsDialog();
            Bundle bundle = new Bundle();
            // The dialog learns the calendar from the "calendar_id" argument and is shown under
            // the tag "DIALOG_NOTIFICATIONS".
            bundle.putInt("calendar_id", calendarId);
            dialog.setArguments(bundle);
            DialogHelper.showDialog(fragmentManager, dialog, "DIALOG_NOTIFICATIONS", main);
            return;
         }
         default: {
            PopupMenu popupMenu = new PopupMenu(main, view);
            popupMenu.getMenuInflater().inflate(R.menu.menu_main, popupMenu.getMenu());
            popupMenu.show();

            // Menu clicks go to PermissionResultCallback. Setting the listener after show() still
            // catches every item, since items can only be picked later.
            popupMenu.setOnMenuItemClickListener(new PermissionResultCallback(main));
            return;
         }
      }
   }
}
