/*
 * Shows the month of the date picked in a date picker on the main screen.
 */
package app.listeners;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.time.LocalDate;

import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;

public final class DatePickedListener implements DatePickerDialog.OnDateSetListener {
   public final ActivityMain main;

   public DatePickedListener(ActivityMain main) {
      this.main = main;
   }

   @Override
   public final void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
      // DatePicker months run 0 to 11 and LocalDate's run 1 to 12, so picking March (2) gives
      // month 3.
      main.showMonth(LocalDate.of(year, month + 1, dayOfMonth), false);
   }
}
