package app.listeners;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import java.util.Map;
import java.util.Set;

import app.almanac.NotificationHelper;
import net.zaldatec.encircle_calendar_neo.R;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;

/**
 * Handles the result of a multiple-permission request: a map from permission name to a granted
 * flag.
 */
public final class PermissionResultCallback implements ActivityResultCallback, i.s0_2.a_2 {
   public final ActivityMain main;

   public PermissionResultCallback(ActivityMain main) {
      this.main = main;
   }

   @Override
   public final void onActivityResult(Object result) {
      Map grants = (Map) result;
      ActivityMain main = this.main;

      for (Map.Entry entry : (Set<Map.Entry>) grants.entrySet()) {
         // One denial is enough to show the error and finish the activity.
         if (!((Boolean) entry.getValue()).booleanValue()) {
            Toast.makeText(main.getApplicationContext(), R.string.msg_error_missing_permissions_notification, 1).show();
            // When no rationale should be shown, the app's system settings page is opened so the
            // permission can be granted there.
            if (!main.shouldShowRequestPermissionRationale((String) entry.getKey())) {
               try {
                  Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + main.getPackageName()));
                  // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK.
                  intent.setFlags(268468224);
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

      // Reached only when every entry is granted, which includes an empty map.
      NotificationHelper.showDayNotification(main, false);
      main.startApp();
   }
}
