/*
 * A long press clears the copied circle: the device vibrates, copiedCircle becomes null and the
 * fragment's paste button is hidden.
 */
package app.listeners;

import android.view.View;

import app.almanac.ScheduleUtils;
import net.zaldatec.encircle_calendar_neo.ui.ActivityMain;

public final class FragmentLongClickListener implements View.OnLongClickListener {
   public final ActivityMain.MainFragment fragment;
   public final ActivityMain main;

   public FragmentLongClickListener(ActivityMain.MainFragment fragment, ActivityMain main) {
      this.fragment = fragment;
      this.main = main;
   }

   @Override
   public final boolean onLongClick(View view) {
      ActivityMain main = this.main;
      ScheduleUtils.vibrate(main.getApplicationContext());
      // Set to null, not reset, so code that reads copiedCircle afterwards must allow for null.
      main.copiedCircle = null;
      fragment.pasteButton.setVisibility(View.GONE);
      // Returning true consumes the long press, so no ordinary click follows it.
      return true;
   }
}
