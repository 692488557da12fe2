/*
 * Handles long presses. Kind 0 opens a date picker set to the day selected on the current page,
 * and the pick then moves the main screen through DatePickedListener. Any other kind opens a
 * fragment's circle dialog. Both consume the press.
 */
package app.listeners;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.time.LocalDate;

import app.almanac.ScheduleUtils;
import app.model.CalendarDay;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;

public final class MainLongClickListener implements View.OnLongClickListener {
   public final int kind;
   public final Object target;

   public MainLongClickListener(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final boolean onLongClick(View view) {
      switch (this.kind) {
         case 0: {
            ActivityMain main = (ActivityMain) this.target;
            ScheduleUtils.vibrate(main.getApplicationContext());
            ViewPager pager = main.viewPager;
            // main.adapter is asked for the fragment of the page now shown.
            ActivityMain.MainFragment fragment = (ActivityMain.MainFragment) main.adapter.instantiateItem(pager, pager.getCurrentItem());
            CalendarDay item;
            LocalDate date;
            if (fragment.dayAdapter != null && (item = fragment.dayAdapter.getItem(fragment.selectedIndex)) != null) {
               int year = item.year;
               int month = item.month;
               int day = item.day;
               // A selected cell with day 0 opens on the first of its month, so month 5 with day 0
               // gives day 1 of month 5.
               date = LocalDate.of(year, month, day == 0 ? 1 : day);
            } else {
               date = null;
            }

            if (date != null) {
               // The picker counts months from 0, hence the -1; DatePickedListener adds the 1
               // back.
               Dialog dialog = new DatePickerDialog(main, R.style.MyDialogAlertEmptyWidth, new DatePickedListener(main), date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
               dialog.setCanceledOnTouchOutside(false);
               dialog.show();
            }

            return true;
         }
         default: {
            ActivityMain.MainFragment fragment = (ActivityMain.MainFragment) this.target;
            fragment.openCircleDialog();
            return true;
         }
      }
   }
}
