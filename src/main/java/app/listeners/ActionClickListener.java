/*
 * Handles taps for several screens, choosing the action by kind and casting target and extra to
 * what that action expects. Kind 0 pastes the copied circle onto a main-screen fragment's selected
 * day, kind 1 refills the search field, kind 2 returns a tapped search result, kind 3 deletes a
 * circle, and any other kind reports a chosen notification date. A target or extra of another type
 * throws ClassCastException on click.
 */
package app.listeners;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import java.time.LocalDate;

import app.model.CalendarDay;
import app.model.CircleDetail;
import app.storage.SettingsStore;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;
import net.zaldatec.encircle_calendar_neo.ui.ActivitySearch;
import net.zaldatec.encircle_calendar_neo.ui.CircleDialogFragment;
import net.zaldatec.encircle_calendar_neo.ui.NotificationsDialog;

public final class ActionClickListener implements View.OnClickListener {
   public final int kind;
   public final Object target;
   public final Object extra;

   public ActionClickListener(Object target, int kind, Object extra) {
      this.kind = kind;
      this.target = target;
      this.extra = extra;
   }

   @Override
   public final void onClick(View view) {
      Object target = this.target;
      Object extra = this.extra;
      switch (this.kind) {
         case 0: {
            ActivityMain.MainFragment fragment = (ActivityMain.MainFragment) target;
            ActivityMain main = (ActivityMain) extra;
            // clone() is called on copiedCircle directly, so this kind expects a copied circle to
            // be set.
            CircleDetail detail = main.copiedCircle.clone();
            CalendarDay item = fragment.dayAdapter.getItem(fragment.selectedIndex);
            // With no item at the selected index, nothing is applied.
            if (item != null) {
               // A day of 0 gets a cleared circle: no circle, hour and minute -1, and no alert.
               if (item.day == 0) {
                  detail.circle = 0;
                  detail.hour = -1;
                  detail.minute = -1;
                  detail.alert = 0;
               } else if (detail.circle == 0) {
                  // A copied circle of 0 on a real day takes the first id in the "circle_list"
                  // setting. With the default list that is 1, and a setting of "4,7" gives 4.
                  detail.circle = Integer.parseInt(fragment.settings.getString("circle_list", "1,2,3,4,5,6,7,8,9,10,11").split(",")[0]);
               }

               fragment.applyCircle(detail);
            }
            return;
         }
         case 1: {
            ActivitySearch search = (ActivitySearch) target;
            SearchView searchView = (SearchView) extra;
            // A null or empty stored query leaves the field as it is.
            if (!TextUtils.isEmpty(search.searchQuery)) {
               String query = search.searchQuery;
               // Puts the stored text back in the field, the cursor at its end, without submitting it.
               searchView.setQuery(query, false);
            }
            return;
         }
         case 2: {
            ActivitySearch.SearchResultAdapter adapter = (ActivitySearch.SearchResultAdapter) target;
            CalendarDay day = (CalendarDay) extra;
            Bundle bundle = new Bundle();
            bundle.putInt("year", day.year);
            bundle.putInt("month", day.month);
            bundle.putInt("day", day.day);
            ActivitySearch search = adapter.searchActivity;
            // Returns the tapped day as "year", "month" and "day" extras with RESULT_OK.
            search.resultIntent.putExtras(bundle);
            search.setResult(Activity.RESULT_OK, search.resultIntent);
            // finish() closes the search screen so the result reaches the activity that started
            // it.
            search.finish();
            return;
         }
         case 3: {
            CircleDialogFragment.CircleDialog circleDialog = (CircleDialogFragment.CircleDialog) target;
            SettingsStore settings = (SettingsStore) extra;
            boolean confirmDelete = settings.getBoolean("delete_msg", true);
            CircleDialogFragment circleFragment = circleDialog.fragment;
            // The "delete_msg" setting defaults to true, so a confirmation is shown unless it was
            // turned off. OK hands over to DialogActionListener kind 2, and Cancel does nothing.
            if (confirmDelete) {
               AlertDialog.Builder builder = new AlertDialog.Builder(circleFragment.activity);
               builder.setMessage(R.string.msg_delete);
               builder.setNegativeButton(android.R.string.cancel, null);
               builder.setPositiveButton(android.R.string.ok, new DialogActionListener(circleDialog, 2));
               builder.show();
            } else {
               // Without confirmation, the delete is reported at once. A null listener skips only
               // the report, and the dialog is dismissed either way.
               CircleDialogFragment.CircleListener listener = circleFragment.listener;
               if (listener != null) {
                  listener.onCircleDeleted();
               }

               circleDialog.dismiss();
            }
            return;
         }
         default: {
            NotificationsDialog.NotificationAdapter adapter = (NotificationsDialog.NotificationAdapter) target;
            CalendarDay day = (CalendarDay) extra;
            NotificationsDialog dialog = adapter.notificationsDialog;
            NotificationsDialog.OnNotificationSelectedListener listener = dialog.listener;
            if (listener != null) {
               // LocalDate.of throws DateTimeException for an impossible date, such as a day of 0.
               // The dialog tag lets the receiver tell which dialog sent the date.
               listener.onNotificationSelected(dialog.getTag(), LocalDate.of(day.year, day.month, day.day));
            }

            dialog.dismiss();
            return;
         }
      }
   }
}
