/*
 * Handles the permission request's result and the main popup menu for the main activity. One
 * denied permission is enough to show an error, possibly send the user to the app's settings
 * screen, and close the main activity. Only when every entry is granted are the day notification
 * and the battery exemption request started.
 */
package app.listeners;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.widget.PopupMenu;

import java.util.Map;
import java.util.Set;

import app.almanac.NotificationHelper;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;
import net.zaldatec.encircle_calendar_neo.ui.ActivitySearch;
import net.zaldatec.encircle_calendar_neo.ui.ActivitySetting;

/**
 * Handles the result of a multiple-permission request: a map from permission name to a granted
 * flag. Also handles the items of the main popup menu.
 */
public final class PermissionResultCallback implements ActivityResultCallback, PopupMenu.OnMenuItemClickListener {
   public final ActivityMain main;

   public PermissionResultCallback(ActivityMain main) {
      this.main = main;
   }

   @Override
   public final void onActivityResult(Object result) {
      Map grants = (Map) result;
      ActivityMain main = this.main;

      // Stops at the first denied entry. An empty map denies nothing, so it counts as all granted.
      for (Map.Entry entry : (Set<Map.Entry>) grants.entrySet()) {
         if (!((Boolean) entry.getValue()).booleanValue()) {
            Toast.makeText(main.getApplicationContext(), R.string.msg_error_missing_permissions_notification, Toast.LENGTH_LONG).show();
            // When shouldShowRequestPermissionRationale is false, the app details settings screen
            // is opened so the permission can be granted there.
            if (!main.shouldShowRequestPermissionRationale((String) entry.getKey())) {
               try {
                  Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + main.getPackageName()));
                  // NEW_TASK and CLEAR_TASK start settings in a fresh task of its own.
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                  main.startActivity(intent);
                  main.overridePendingTransition(0, 0);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            main.finish();
            return;
         }
      }

      // Reached only when no entry was false.
      NotificationHelper.showDayNotification(main, false);
      main.requestBatteryExemption();
   }

   /**
    * Search opens ActivitySearch, whose result (the day tapped) comes back to ActivityMain under
    * request 1; Settings opens ActivitySetting. Both get the shown calendar.
    */
   @Override
   public final boolean onMenuItemClick(MenuItem item) {
      ActivityMain main = this.main;
      int id = item.getItemId();
      if (id == R.id.M_SEARCH) {
         Intent intent = new Intent(main.getApplicationContext(), ActivitySearch.class);
         intent.putExtra("calendar_id", main.calendarId);
         main.startActivityForResult(intent, 1);
         main.overridePendingTransition(0, 0);
         return true;
      } else if (id == R.id.M_SETTING) {
         Intent intent = new Intent(main.getApplicationContext(), ActivitySetting.class);
         intent.putExtra("calendar_id", main.calendarId);
         main.startActivity(intent);
         main.overridePendingTransition(0, 0);
         return true;
      }
      // Other items are left unhandled by returning false.
      return false;
   }
}
