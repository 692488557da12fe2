/*
 * Loads holidays for the holiday dialog in the background. Kind 0 reads them from the database
 * into a list, and any other kind fetches them through DialogHelper. Either way the result is
 * posted to the main executor as a HolidayUiUpdater of kind 0 or 1, which touches the views. After
 * a fetch, HolidayUiUpdater runs kind 0 here again on the I/O executor.
 */
package app.listeners;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

import app.dialogs.DialogHelper;
import app.model.HolidayEntry;
import app.result.OperationResult;
import app.storage.CalendarDatabaseHelper;
import app.storage.TaskExecutors;
import net.zaldatec.encircle_calendar_neo.ui.HolidayDialog;

public final class HolidayLoader implements Runnable {
   public final int kind;
   public final HolidayDialog fragment;

   public HolidayLoader(HolidayDialog fragment, int kind) {
      this.kind = kind;
      this.fragment = fragment;
   }

   @Override
   public final void run() {
      HolidayDialog fragment = this.fragment;
      switch (this.kind) {
         case 0: {
            Cursor cursor = null;
            OperationResult result;
            try {
               // Reads from the current year on. Columns are read by
               // index, so T_HOLIDAY must keep year, month, day and name as its first four
               // columns.
               cursor = CalendarDatabaseHelper.getInstance(fragment.activity).getReadableDatabase().rawQuery(" SELECT * FROM T_HOLIDAY WHERE year >= ? ORDER BY year,month,day", new String[]{String.valueOf(Calendar.getInstance().get(Calendar.YEAR))});
               // The list stays null when no rows match, so the result then carries null data.
               ArrayList<HolidayEntry> list = null;
               if (cursor.getCount() > 0) {
                  list = new ArrayList<>(cursor.getCount());
                  // year starts at 0, which no row reaches, so the first row always gets a header.
                  // Rows for years Y, Y and Y+1 give five items: header Y, two entries, header Y+1
                  // and one entry. The capacity counts rows only, so the headers make the list
                  // grow.
                  int year = 0;
                  while (cursor.moveToNext()) {
                     // An entry holding only the year heads each year's holidays
                     if (year != cursor.getInt(0)) {
                        HolidayEntry header = new HolidayEntry();
                        header.year = cursor.getInt(0);
                        list.add(header);
                     }

                     HolidayEntry entry = new HolidayEntry();
                     entry.year = cursor.getInt(0);
                     entry.month = cursor.getInt(1);
                     entry.day = cursor.getInt(2);
                     entry.name = cursor.getString(3);
                     list.add(entry);
                     year = cursor.getInt(0);
                  }
               }

               cursor.close();
               result = OperationResult.of(list);
            } catch (Exception e) {
               // Any exception becomes a failed result carrying its message instead of reaching
               // the executor.
               result = OperationResult.failure(e.getMessage());
            } finally {
               // Runs on every path, including when reading throws before the close above.
               CalendarDatabaseHelper.closeCursor(cursor);
            }

            TaskExecutors.getInstance().mainExecutor.execute(new HolidayUiUpdater(fragment, result, 0));
            return;
         }
         default: {
            OperationResult result = DialogHelper.fetchHolidays(fragment.activity);
            TaskExecutors.getInstance().mainExecutor.execute(new HolidayUiUpdater(fragment, result, 1));
            return;
         }
      }
   }
}
