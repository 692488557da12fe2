package app.listeners;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.time.LocalDate;
import java.util.List;

import app.almanac.ScheduleUtils;
import app.dialogs.DialogHelper;
import app.storage.TaskExecutors;
import app.tasks.BackgroundTask;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;
import net.zaldatec.encircle_calendar_neo.ui.NotificationsDialog;

/**
 * Click handler for the main screen. Kind 0 jumps to today, 1 switches calendars, 2 opens the
 * notifications dialog, and any other value shows the main popup menu.
 */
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
            main.goToDate(LocalDate.now(), true);
            return;
         case 1:
            // Flips between the two calendars. Any value other than 0 becomes 0.
            main.calendarId = main.calendarId != 0 ? 0 : 1;
            main.refreshViews();
            main.switchIcon.setImageResource(main.calendarId == 0 ? R.drawable.ic_switch0 : R.drawable.ic_switch1);
            // The icon is GONE (8) unless the newly selected calendar has an alert still to come,
            // so this must run after the id changes.
            main.notificationIcon.setVisibility(!ScheduleUtils.hasFutureAlert(main.getApplicationContext(), main.calendarId) ? 8 : 0);
            // Every fragment here is cast to MainFragment, so any other fragment type would throw
            // ClassCastException.
            for (Fragment fragment : (List<Fragment>) main.v().c_3.i()) {
               ActivityMain.MainFragment mainFragment = (ActivityMain.MainFragment) fragment;
               Context context = main.getApplicationContext();
               int calendarId = main.calendarId;
               mainFragment.weekAdapter.titleMode = calendarId;
               mainFragment.weekAdapter.notifyDataSetChanged();
               View titleBar = mainFragment.titleBar;
               int colorRes = calendarId == 0 ? R.color.colorWeek : R.color.colorTitle;
               titleBar.setBackgroundColor(ContextCompat.getColor(context, colorRes));
               ActivityMain activity = (ActivityMain) mainFragment.w();
               // Background task 11 is skipped for a fragment whose w() gives null.
               if (activity != null) {
                  TaskExecutors.getInstance().ioExecutor.execute(new BackgroundTask(mainFragment, 11, activity));
               }
            }
            return;
         case 2: {
            FragmentManager fragmentManager = main.v();
            int calendarId = main.calendarId;
            NotificationsDialog dialog = new NotificationsDialog();
            Bundle bundle = new Bundle();
            // NotificationsDialog reads the calendar under the "calendar_id" key.
            bundle.putInt("calendar_id", calendarId);
            dialog.m0(bundle);
            DialogHelper.showDialog(fragmentManager, dialog, "DIALOG_NOTIFICATIONS", main);
            return;
         }
         default: {
            i.s0_2 popupMenu = new i.s0_2(main, view);
            new g.f_2(main).inflate(R.menu.menu_main, popupMenu.a);
            // The popup can only be shown when it has an anchor view
            MenuPopupHelper helper = popupMenu.b;
            // The popup counts as shown when b() already reports true, or when f is set and d(0,
            // 0, false, false) runs.
            boolean shown;
            if (!helper.b()) {
               if (helper.f != null) {
                  helper.d(0, 0, false, false);
                  shown = true;
               } else {
                  shown = false;
               }
            } else {
               shown = true;
            }

            if (!shown) {
               throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
            }

            // The listener is attached only after the popup has been shown.
            popupMenu.c = new PermissionResultCallback(main);
            return;
         }
      }
   }
}
